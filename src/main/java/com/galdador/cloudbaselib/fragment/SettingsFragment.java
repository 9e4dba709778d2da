/*
 * Builds and runs a settings screen as a list of AuthorityItem rows. Which rows appear depends on
 * the app type read from the package name, on whether an account exists and on whether the host
 * activity uses a dual panel. onCreateView fills mAuthList once, first through
 * prepareAuthorityList and then through one of two settings builders, and SyncItemAdapter draws
 * that list. Clicks, broadcast receivers, worker threads and mHandler all change the same item
 * objects and then redraw the list. Worker threads pass UI work to mHandler by message id, and the
 * receivers registered in onStart are unregistered in onStop.
 */
package com.galdador.cloudbaselib.fragment;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galdador.aop.debug.L;
import com.galdador.aop.util.CcdSdkDefines;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.cloudbaselib.R;
import com.galdador.cloudbaselib.activity.SettingsDashboardActivity;
import com.galdador.cloudbaselib.component.database.CloudMediaManager;
import com.galdador.cloudbaselib.component.downloader.PinManager;
import com.galdador.cloudbaselib.component.ga.AnalyticsUtil;
import com.galdador.cloudbaselib.ui.MovingFilesDialog;
import com.galdador.cloudbaselib.ui.QuestionDialog;
import com.galdador.cloudbaselib.utility.SyncSettingsCache;
import com.galdador.cloudbaselib.utility.Sys;

import java.util.ArrayList;

/**
 * Must be hosted by SettingsDashboardActivity, because onCreateView and several click cases cast
 * the activity to that class.
 */
public class SettingsFragment extends Fragment {
	/** List item data structure */
	private class AuthorityItem {
		/** Construct function */
		public AuthorityItem() {
			// Defaults give an enabled, unchecked TYPE_AUTH row with no check box for setting rows
			// and no more icon, and each builder overrides only what it needs.
			this.enabled = true;
			this.type = TYPE_AUTH;
			this.waiting = false;
			this.checked = false;
			this.canCheck = false;
			this.showMoreIcon = false;
		}

		/** List item type: Title */
		public static final int TYPE_TITLE = 18;
		/** List item type: Sync authority */
		public static final int TYPE_AUTH = 19;
		/** List item type: Setting */
		public static final int TYPE_SETTING = 20;

		/** label of the item */
		public String label;
		/** Id of the item, setting item only */
		public int settingId;
		/** summary of the item */
		public String summary;
		/** identify of the item, sync item only */
		public String auth;
		/** user interface enabled status */
		public boolean enabled;
		/** type of the item */
		public int type;
		/** is waiting for event */
		public boolean waiting;
		/** is checked or not */
		public boolean checked;
		/** specify whether the item can be checked */
		public boolean canCheck;
		/** specify whether the more icon will be shown */
		public boolean showMoreIcon;
	}

	private final String TAG = "SettingsFragment";

	/**
	 * settingId values, matched in the click switch and by the lookup helpers. The PicStream row
	 * keeps the default settingId of 0, which equals SETTING_ACCOUNT, so the click handler
	 * branches on type before settingId and getPicStreamAuthItem finds that row by its label.
	 */
	private final int SETTING_ACCOUNT = 0;
	private final int SETTING_CHECK_UPDATE = 1;
	private final int SETTING_CLEARCACHE = 2;
	private final int SETTING_VERSION = 3;
	private final int SETTING_FEEDBACK = 4;

	private final int SETTING_MOBILE_SYNC = 5;
	private final int SETTING_DOCS_SYNC = 6;
	private final int SETTING_CHANGE_DOWNLOAD_LOCATION = 7;
	private final int SETTING_HELP = 8;
	private final int SETTING_PASSCODE_LOCK = 9;
	private final int SETTING_PREMIUM = 10;
	
	private Activity mAttachedActivity;
	private ListView mListView;
	private SyncItemAdapter mAdapter;
	private Button mButtonDone;
	private ArrayList<AuthorityItem> mAuthList;

	/** Enable/Disable PicStream Sync Option, true = show PicStream Sync Option */
	private boolean mEnablePicStreamOption;

	/**
	 * App type from Sys.getAppType. getAppTitle maps 0 to 4 to the music, video, photo, remote
	 * files and docs titles, and most branches in this class compare against these literals.
	 */
	private int mAppType;
	/**
	 * When true, the builders leave out the account, premium, help and feedback rows.
	 */
	private boolean mUsingDualPanel;

	/**
	 * Device id read from global preferences, or -1 when absent. The store-on-SD row is added only
	 * when this id is set, and checkHasFilesToMove queries the media table for this id.
	 */
	private long mPsnId = -1;
	private Account mAccount;
	/**
	 * Only the first account is used. mHasAccount gates the account summary, the PicStream row,
	 * the mobile network row and the PicStream receiver.
	 */
	private Account[] mAccountList;
	private boolean mHasAccount = false;

	/** Enable/Disable Clear Cache Option, true = show Clear Cache Option */
	private boolean mEnableClearCache = false;

	/** Enable/Disable Docs Sync Option, true = show Docs Sync Option */
	private boolean mEnableDocsSyncOption = false;

	/**
	 * Each receiver field is null while unregistered. The register methods test for null, so a
	 * repeated onStart does not register twice, and the unregister paths set the field back to
	 * null.
	 */
	private PicStreamServiceReceiver mReceiver = null;
	private MountPointChangingReceiver mMountPointChangingReceiver = null;
	private CloudServiceReceiver mCloudServiceReceiver = null;
	private SharedPreferences mSharedPreferences = null;
        /**
         * Kept so showProgressDialog can reuse a dialog that is still showing instead of opening a
         * second one.
         */
        private Dialog mProgressDialog;
	/**
	 * Thread handles are kept so clearCache starts a new task only when the previous one is no
	 * longer alive.
	 */
	private Thread mClearCacheTask = null;
	private Thread mUpdateDocsTask = null;

	/* Message ID for mHandler */
	final private int MESSAGE_CLEARCACHE_COMPLETE = 1;
	/**
	 * what codes for mHandler. They are posted from worker threads so that redraws and dialogs run
	 * on the thread that created the Handler.
	 */
	final private int MESSAGE_INVALIDATE_LISTVIEW = 2;
	final private int MESSAGE_HIDE_PROGRESS_DIALOG = 3;
	final private int MESSAGE_SHOW_MIGRATE_FILE_DIALOG = 4;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Order matters here: mAppType, the account and mPsnId must be set before the list
		// builders run, and the list must exist before setupUI hands it to the adapter.
		View rootView = inflater.inflate(R.layout.settings_fragment, container,
				false);
		mAttachedActivity = getActivity();
		mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(mAttachedActivity
						.getApplicationContext());

		// Throws ClassCastException if any other activity hosts this fragment.
		mUsingDualPanel = ((SettingsDashboardActivity) mAttachedActivity)
				.isUsingDualPanel();
		mAppType = Sys.getAppType(mAttachedActivity.getPackageName());
		// Example: type 2 enables the PicStream and cache rows, type 3 enables only the cache row,
		// type 4 enables the cache and docs sync rows below, and types 0 and 1 enable neither.
		mEnablePicStreamOption = 2 == mAppType;
		mEnableClearCache = (3 == mAppType) || (2 == mAppType);

		// Sync Docs
		if (4 == mAppType) {
			mEnableClearCache = true;
			mEnableDocsSyncOption = true;
		}

		mAccountList = Sys.getAcerCloudAccounts(mAttachedActivity);
		// With no account list, or an empty one, mAccount stays null and mHasAccount stays false.
		if (mAccountList != null && mAccountList.length > 0) {
			mAccount = mAccountList[0];
			mHasAccount = mAccount != null;
		}
		
        mPsnId = GlobalPreferencesManager.getLong(getActivity(),
                "cloud_pc_device_id",
                -1L);

		createNewList();
		prepareAuthorityList();
		
		
        // Type 2 uses a separate builder that reads the mobile network state while building and
        // puts feedback before the update and version rows.
        if(2 == mAppType){
            prepareSettingsListForPhoto();
        }else{
            prepareSettingsList();
        }
		setupUI(rootView);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refresh the state of the store-files-on-SD item.
		checkStoreFilesOnSdItemEnabled(null);
		// Refresh the passcode lock state, it may have been changed elsewhere
		checkIsPasscodeLockEnabled();
	}

	@Override
	public void onStart() {
		super.onStart();

		final boolean isPhotoApp = Sys.isPhotoApp(getActivity());
		
		// Register PicStreamServiceReceiver
		if (null == mReceiver && mEnablePicStreamOption && mHasAccount) {
			// The receiver is created only when the PicStream row exists, since every action it
			// handles updates that row.
			mReceiver = new PicStreamServiceReceiver();
			IntentFilter receiverFilter = new IntentFilter();
			receiverFilter
					.addAction("com.galdador.ccd.broadcast.RESULT_FAILED");
			receiverFilter
					.addAction("com.galdador.ccd.broadcast.RESULT_RUNNING");
			receiverFilter
					.addAction("com.galdador.ccd.broadcast.RESULT_SUCCESSFUL");
			receiverFilter
					.addAction("com.galdador.ccd.broadcast.STATE_IDLE");
			receiverFilter
					.addAction("com.galdador.ccd.broadcast.STATE_RUNNING");
			receiverFilter
					.addAction("com.galdador.ccd.broadcast.RESULT_SUBSCRIBED");
			if (isPhotoApp) {
				// for photo app only, to listen if PicStream interface is ready
				receiverFilter
						.addAction("com.galdador.ccd.BROADCAST_MESSAGE_PICSTREAM_PERFORMSYNC_DONE");
			}
			// Registered on the activity, so onStop must unregister it through the same activity.
			mAttachedActivity.registerReceiver(mReceiver, receiverFilter);
		}
		// Register receiver for handler MountPoint Change
		registerMountPointChangingReceiver();
		registerCloudServiceReceiver();
		if (isPhotoApp) {
			// trigger a sync with the PicStream service
			Intent intent = new Intent("com.galdador.ccd.PicStreamControlService");
			intent.setPackage("com.galdador.ccd");
			intent.putExtra("com.galdador.ccd.extra.WHAT_ACTION", 1);
			mAttachedActivity.startService(intent);
		}

		// The row may have changed while the page was stopped and no receiver was listening, so
		// its state is recomputed on each start.
		final AuthorityItem authItem = getPicStreamAuthItem();
		if (authItem != null) {
			updatePicStreamChecked(authItem);
			mListView.invalidateViews();
		}

		// The mobile network check box is filled here for the non-photo builder, which does not
		// read that state while building.
		checkIsUseMobileNetworkEnabled();
	}

	@Override
	public void onStop() {
		// Mirrors onStart. Each unregister sets its field to null, so the next onStart registers
		// afresh.
		unregisterMountPointChangingReceiver();
		unregisterCloudServiceReceiver();
		// Un-Register PicStreamServiceReceiver
		if (null != mReceiver && mEnablePicStreamOption) {
			mAttachedActivity.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Always leaves a new empty list. Clearing the old list first also empties it for anything
	 * still holding that reference.
	 */
	private void createNewList() {
		if (mAuthList != null) {
			mAuthList.clear();
		}
		mAuthList = new ArrayList<AuthorityItem>();
	}

	/**
	 * Adds the rows shown above the settings rows. Account and premium appear only in single-panel
	 * mode, premium only for types 2 and 3, and PicStream only when that option is on and an
	 * account exists.
	 */
	private void prepareAuthorityList() {
		// settings item
		if (!mUsingDualPanel) {
			AuthorityItem item = new AuthorityItem();
			item.settingId = SETTING_ACCOUNT;
			item.type = AuthorityItem.TYPE_SETTING;
			item.label = getString(R.string.acer_account);
			// With an account, the summary formats the account name into the resource string;
			// without one, it shows the login prompt.
			item.summary = mHasAccount ? String.format(
					getString(R.string.settings_category_account_summary),
					mAccount.name) : getString(R.string.acer_cloud_login);
			item.showMoreIcon = true;
			mAuthList.add(item);
		}

		if (!mUsingDualPanel && (mAppType == 2 || mAppType == 3)) {
			AuthorityItem item = new AuthorityItem();
			item.settingId = SETTING_PREMIUM;
			item.type = AuthorityItem.TYPE_SETTING;
			// Replaces the literal %appName% placeholder with the title resource for this app
			// type.
			item.label = getString(R.string.premium_title).replace("%appName%",
					getString(Sys.getAppTitleResId(mAppType)));
			if(mAppType == 2){
				item.summary = getString(R.string.share_full_resolution_photos);
			}else if( mAppType == 3){
				item.summary = getString(R.string.premiun_description_zip) + ", "
						+ getString(R.string.premiun_description_pdf);
			}
			item.showMoreIcon = true;
			mAuthList.add(item);
		}

		// pic stream sync:
		if (mEnablePicStreamOption && mHasAccount) {
			AuthorityItem item = new AuthorityItem();
			item.type = AuthorityItem.TYPE_AUTH;

			item.label = getString(R.string.setting_auto_archive);
			// This authority string is the key that isSynced, the click handler and getView
			// compare against.
			item.auth = "com.galdador.android.camerarollstream";
			item.waiting = false;

			item.summary = getString(R.string.pref_sync_picstream_summary);
			item.showMoreIcon = false;

			// Computed before the row is added, so the first draw already shows the cached state.
			updatePicStreamChecked(item);
			mAuthList.add(item);
		}
	}

	/**
	 * Derives the row state from three inputs: whether the account auto-syncs the authority,
	 * whether a cached camera roll switch exists, and that cached value. Example: synced with no
	 * cached key gives waiting and a state request whose answer comes back through
	 * PicStreamServiceReceiver; synced with a cached true gives checked; not synced gives
	 * unchecked whatever the cache holds.
	 */
	private void updatePicStreamChecked(AuthorityItem item) {
		// Reset first so that every case except synced and subscribed leaves the row unchecked,
		// and only an unknown state leaves it waiting.
		item.checked = false;
		item.waiting = false;
		// isSynced uses mAccount, which is non-null on this path because the PicStream row is
		// built only when mHasAccount is true.
		final boolean synced = isSynced(item.auth);
		final boolean hasPicStreamKey = SyncSettingsCache
				.hasCameraRollSwitchKey(mAttachedActivity);
		final boolean subscribed = SyncSettingsCache
				.getCameraRollSwitch(mAttachedActivity);
		Log.i(TAG, "synced = " + synced + " , hasPicStreamKey = "
				+ hasPicStreamKey + " , subscribed = " + subscribed);
		if (synced && !hasPicStreamKey) {
			// ask the PicStream service for the current state
			item.waiting = true;
			Intent intent = new Intent("com.galdador.ccd.PicStreamControlService");
			intent.setPackage("com.galdador.ccd");
			intent.putExtra("com.galdador.ccd.extra.WHAT_ACTION", 8);
			mAttachedActivity.startService(intent);
		} else if (synced && subscribed) {
			item.checked = true;
		}
	}

	/**
	 * Rechecks whether the store-on-SD row can be used and whether downloads currently live on the
	 * SD card, and does nothing when that row was not built. ejectedPath names a volume being
	 * removed, so it counts as absent. The Sys lookups run on a new thread, and only the redraw is
	 * posted to mHandler.
	 */
	public void checkStoreFilesOnSdItemEnabled(final String ejectedPath) {
		final AuthorityItem item = getStoreFilesOnSdItem();
		if (item != null) {
			new Thread() {
				@Override
				public void run() {
					String extPath = Sys
							.getExternalStorageDirectory(mAttachedActivity);

					L.i(TAG,
							"checkStoreFilesOnSdItemEnabled: extPath = "
									+ extPath + ", ejectedPath: " + ejectedPath);
					// enable this item if a sd card is existed
					item.enabled = extPath == null ? false
							: ejectedPath == null ? true : !extPath
									.equals(ejectedPath);
					// switch to the corresponding state when it is enabled
					if (item.enabled) {
						String savedLocation = Sys
								.getDownloadStorageLocation(mAttachedActivity);
						L.i(TAG, "savedLocation: " + savedLocation
								+ ", extPath: " + extPath);
						// Checked when the saved download location starts with the SD path; for
						// example, /storage/sdcard1/pin under extPath /storage/sdcard1 is checked.
						item.checked = savedLocation.indexOf(extPath) == 0;
					} else {
						item.checked = false;
					}

					// refresh ui
					if (mHandler != null) {
						mHandler.sendEmptyMessage(MESSAGE_INVALIDATE_LISTVIEW);
					}
				}
			}.start();
		}
	}

	/**
	 * When no stored value exists yet, false is stored first, so the row and all later reads start
	 * from off.
	 */
	private void updateMobileNetworkChecked(AuthorityItem item) {
		if (Sys.hasMobileNetworkSyncing(mAttachedActivity) == false) {
			Sys.setMobileNetworkSyncing(mAttachedActivity, false);
		}
		item.checked = Sys.getMobileNetworkSyncing(mAttachedActivity);
	}

	/**
	 * Builds the settings rows for every type except 2, in this order: mobile network, passcode,
	 * docs sync, update, store on SD, cache, version, then help and feedback in single-panel mode.
	 */
	private void prepareSettingsList() {
		final TelephonyManager tm = (TelephonyManager) mAttachedActivity
				.getSystemService(Context.TELEPHONY_SERVICE);
		// The mobile network row needs both an account and a device id from the telephony service.
		// A missing service or a null device id leaves the row out.
		final boolean hasImei = (mHasAccount && tm != null && tm.getDeviceId() != null);

		if (hasImei) {
		    AuthorityItem item = new AuthorityItem();
            item.type = AuthorityItem.TYPE_SETTING;
            item.label = getString(R.string.pref_use_mobile_network);
            item.settingId = SETTING_MOBILE_SYNC;
			item.summary = getString(R.string.pref_use_mobile_network_summery);
			item.showMoreIcon = false;
			// The check box is enabled for types 0 to 4, but its checked state is not read here;
			// checkIsUseMobileNetworkEnabled fills it in during onStart.
			if (mAppType == 3 || mAppType == 2 || mAppType == 4 || mAppType == 1 || mAppType == 0) {
				item.canCheck = true;
			}
			mAuthList.add(item);
		}
		
		// The passcode lock row exists only for type 3, and onResume re-reads its state.
		if (3 == mAppType) {
			AuthorityItem item = new AuthorityItem();
			item.type = AuthorityItem.TYPE_SETTING;
			item.settingId = SETTING_PASSCODE_LOCK;
			item.label = getString(R.string.settings_passcode_use_passcode);
			item.summary = getString(R.string.settings_passcode_use_passcode_summary);
			item.canCheck = true;
			item.checked = Sys.isPasscodeLockEnable(mAttachedActivity);
			item.showMoreIcon = false;
			mAuthList.add(item);
		}

		// Sync back settings item
		if (mEnableDocsSyncOption) {
			AuthorityItem item = new AuthorityItem();
			item.type = AuthorityItem.TYPE_AUTH;

			item.settingId = SETTING_DOCS_SYNC;
			item.auth = "com.ixdeVan";
			// Docs sync defaults to on when the preference has never been written.
			item.checked = mSharedPreferences.getBoolean(
					"preference_sync_docs_edit", true);
			item.waiting = false;

			item.label = getString(R.string.settings_sync_back, getString(Sys
					.getAppTitleResId(mAppType)));
			item.summary = getString(R.string.settings_sync_back_description);
			item.showMoreIcon = false;
			mAuthList.add(item);
		}

		// update item
		AuthorityItem item = new AuthorityItem();
		item.type = AuthorityItem.TYPE_SETTING;
		item.settingId = SETTING_CHECK_UPDATE;
		item.label = getString(R.string.pref_software_update);
		item.summary = getString(R.string.pref_software_update_summary);

		item.showMoreIcon = true;
		item.showMoreIcon = false;
		mAuthList.add(item);

		// The store-on-SD row requires an isMVP type, an account and a known device id.
		// checkStoreFilesOnSdItemEnabled sets its enabled and checked state later.
		if (Sys.isMVP(mAppType) && mHasAccount && (mPsnId != -1)) {
			item = new AuthorityItem();
			item.type = AuthorityItem.TYPE_SETTING;
			item.settingId = SETTING_CHANGE_DOWNLOAD_LOCATION;
			item.label = getString(R.string.pref_store_file_on_sd);
			item.summary = getString(R.string.pref_store_file_on_sd_summary);
			item.canCheck = true;
			item.showMoreIcon = false;
			mAuthList.add(item);
		}

		// Add cache item into the list
		if (mEnableClearCache) {
			item = new AuthorityItem();
			item.type = AuthorityItem.TYPE_SETTING;
			item.settingId = SETTING_CLEARCACHE;
			item.label = getString(R.string.pref_clear_cache);
			long curSize;
			// The size source matches the cache that ClearCacheTask empties for this type.
			if (mAppType == 2) {
				curSize = Sys.getPhotoCacheSize(mAttachedActivity);
			} else {
				curSize = Sys.getRemoteFilesCacheSize(mAttachedActivity);
			}
			item.summary = getString(R.string.pref_clear_cache_summary, Sys
					.getSizeString(mAttachedActivity, curSize));
			mAuthList.add(item);
		}

		// version item
		item = new AuthorityItem();
		item.type = AuthorityItem.TYPE_SETTING;
		item.settingId = SETTING_VERSION;
		item.label = getString(R.string.app_version);
		item.summary = Sys.getVersionName(mAttachedActivity);
		item.showMoreIcon = false;
		mAuthList.add(item);

		// Both builders skip the help row for type 2.
		if (!mUsingDualPanel) {
			// Help
			if (2 != mAppType) {
				item = new AuthorityItem();
				item.type = AuthorityItem.TYPE_SETTING;
				item.settingId = SETTING_HELP;
				item.label = getString(R.string.settings_category_help);
				item.summary = getString(
						R.string.settings_category_help_summary,
						getString(Sys.getAppTitleResId(mAppType)));
				item.showMoreIcon = true;
				mAuthList.add(item);
			}
                        // feedback item
			item = new AuthorityItem();
			item.type = AuthorityItem.TYPE_SETTING;
			item.settingId = SETTING_FEEDBACK;
			item.label = getString(R.string.feedback_title);
			// Falls back to an empty string so the summary never shows the word null.
			String appTitle = getAppTitle();
			if (appTitle == null) {
				appTitle = "";
			}
			item.summary = getString(
					R.string.settings_category_sendfeedback_summary, appTitle);
			item.showMoreIcon = true;
			mAuthList.add(item);
		}
		
	}
	
    /**
     * Builder for type 2. Unlike prepareSettingsList, it reads the mobile network state while
     * building and places feedback before update and version. Its passcode and docs rows never
     * appear, since those flags are set only for types 3 and 4.
     */
    private void prepareSettingsListForPhoto(){

        final TelephonyManager tm = (TelephonyManager) mAttachedActivity
                .getSystemService(Context.TELEPHONY_SERVICE);
        final boolean hasImei = (mHasAccount && tm != null && tm.getDeviceId() != null);

        if (hasImei) {
            AuthorityItem item = new AuthorityItem();
            item.type = AuthorityItem.TYPE_SETTING;
            item.label = getString(R.string.pref_use_mobile_network);
            item.settingId = SETTING_MOBILE_SYNC;
            item.summary = getString(R.string.pref_use_mobile_network_summery);
            item.showMoreIcon = false;
			if (mAppType == 3 || mAppType == 2) {
				item.canCheck = true;
				updateMobileNetworkChecked(item);
			}
            mAuthList.add(item);
        }
        
        if (3 == mAppType) {
            AuthorityItem item = new AuthorityItem();
            item.type = AuthorityItem.TYPE_SETTING;
            item.settingId = SETTING_PASSCODE_LOCK;
            item.label = getString(R.string.settings_passcode_use_passcode);
            item.summary = getString(R.string.settings_passcode_use_passcode_summary);
            item.canCheck = true;
            item.checked = Sys.isPasscodeLockEnable(mAttachedActivity);
            item.showMoreIcon = false;
            mAuthList.add(item);
        }

        // Sync back settings item
        if (mEnableDocsSyncOption) {
            AuthorityItem item = new AuthorityItem();
            item.type = AuthorityItem.TYPE_AUTH;

            item.settingId = SETTING_DOCS_SYNC;
            item.auth = "com.ixdeVan";
            item.checked = mSharedPreferences.getBoolean(
                    "preference_sync_docs_edit", true);
            item.waiting = false;
            item.label = getString(R.string.settings_sync_back);
            item.summary = getString(R.string.settings_sync_back_description);
            item.showMoreIcon = false;
            mAuthList.add(item);
        }

        if (Sys.isMVP(mAppType) && mHasAccount && (mPsnId != -1)) {
            AuthorityItem item = new AuthorityItem();
            item.type = AuthorityItem.TYPE_SETTING;
            item.settingId = SETTING_CHANGE_DOWNLOAD_LOCATION;
            item.label = getString(R.string.pref_store_file_on_sd);
            item.summary = getString(R.string.pref_store_file_on_sd_summary);
            item.canCheck = true;
            item.showMoreIcon = false;
            mAuthList.add(item);
        }
        
        // Add cache item into the list
        if (mEnableClearCache) {
            AuthorityItem  item = new AuthorityItem();
            item.type = AuthorityItem.TYPE_SETTING;
            item.settingId = SETTING_CLEARCACHE;
            item.label = getString(R.string.pref_clear_cache);
            long curSize;
            if (mAppType == 2) {
                curSize = Sys.getPhotoCacheSize(mAttachedActivity);
            } else {
                curSize = Sys.getRemoteFilesCacheSize(mAttachedActivity);
            }
            item.summary = getString(R.string.pref_clear_cache_summary, Sys
                    .getSizeString(mAttachedActivity, curSize));
            mAuthList.add(item);
        }

        if (!mUsingDualPanel) {
            // Help
            if (2 != mAppType) {
                AuthorityItem item = new AuthorityItem();
                item.type = AuthorityItem.TYPE_SETTING;
                item.settingId = SETTING_HELP;
                item.label = getString(R.string.settings_category_help);
                item.summary = getString(
                        R.string.settings_category_help_summary,
                        getString(Sys.getAppTitleResId(mAppType)));
                item.showMoreIcon = true;
                mAuthList.add(item);
            }
            // feedback item
            AuthorityItem item = new AuthorityItem();
            item.type = AuthorityItem.TYPE_SETTING;
            item.settingId = SETTING_FEEDBACK;
            item.label = getString(R.string.feedback_title);
            String appTitle = getAppTitle();
            if (appTitle == null) {
                appTitle = "";
            }
            item.summary = getString(
                    R.string.settings_category_sendfeedback_summary, appTitle);
            item.showMoreIcon = true;
            mAuthList.add(item);
        }

        // update item
        AuthorityItem item = new AuthorityItem();
        item.type = AuthorityItem.TYPE_SETTING;
        item.settingId = SETTING_CHECK_UPDATE;
        item.label = getString(R.string.pref_software_update);
        item.summary = getString(R.string.pref_software_update_summary);
        item.showMoreIcon = true;
        item.showMoreIcon = false;
        mAuthList.add(item);

        // version item
        item = new AuthorityItem();
        item.type = AuthorityItem.TYPE_SETTING;
        item.settingId = SETTING_VERSION;
        item.label = getString(R.string.app_version);
        item.summary = Sys.getVersionName(mAttachedActivity);
        item.showMoreIcon = false;
        mAuthList.add(item);
    
    }

	/**
	 * Maps the type to its title resource. Any type outside 0 to 4 falls back to the application's
	 * own label resource.
	 */
	private String getAppTitle() {
		String title = null;
		switch (mAppType) {
		case 0:
			title = getString(R.string.app_title_acer_music);
			break;
		case 1:
			title = getString(R.string.app_title_acer_video);
			break;
		case 2:
			title = getString(R.string.app_title_acer_photo);
			break;
		case 3:
			title = getString(R.string.app_title_acer_remotefiles);
			break;
		case 4:
			title = getString(R.string.app_title_acer_docs);
			break;
		}
		if (title == null && mAttachedActivity.getApplicationInfo() != null) {
			title = getString(mAttachedActivity.getApplicationInfo().labelRes);
		}
		return title;
	}

	/**
	 * Must run after the list is built. The adapter reads mAuthList directly, so later changes
	 * only need a redraw or notifyDataSetChanged.
	 */
	private void setupUI(View ContainerView) {
		mListView = (ListView) ContainerView.findViewById(R.id.listview);
		mAdapter = new SyncItemAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(mListViewClickListener);
	}

	/**
	 * Query the content providers for the status of syncing <br>
	 * Note: Do not put UI manipulation code here.
	 * 
	 * @param auth
	 *            of the syncing target
	 * @return true if the syncing target with auth is automatically sync,
	 *         otherwise false
	 */
	private boolean isSynced(String auth) {
		// Asks the platform ContentResolver whether automatic sync is on for this account and
		// authority.
		return ContentResolver.getSyncAutomatically(mAccount, auth);
	}

	/**
	 * Reuses a dialog that is already showing and only updates whether it can be cancelled, so
	 * quick repeated clicks never stack dialogs. Otherwise it builds a new dialog titled with the
	 * application name.
	 */
	private void showProgressDialog(boolean cancelable) {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.setCancelable(cancelable);;
                } else {
                    mProgressDialog = Sys.showProgressDialog(getActivity(),
                            getApplicationName(),
                            getActivity().getString(R.string.progress_msg),
                            cancelable);
                    mProgressDialog.show();
                }	
	}

	/**
	 * Does nothing when no dialog is showing, so the storage thread's finally block can always
	 * post the hide message.
	 */
	private void dismissProgressDialog() {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
	}
	}

	/**
	 * Falls back to the platform alert title when the package lookup fails.
	 */
	private String getApplicationName() {
		final PackageManager packageManager = getActivity()
				.getPackageManager();
		ApplicationInfo applicationInfo = null;
		try {
			applicationInfo = packageManager.getApplicationInfo(getActivity()
					.getApplicationInfo().packageName, 0);
		} catch (final PackageManager.NameNotFoundException e) {
		}
		final String applicationName = (String) (applicationInfo != null ? packageManager
				.getApplicationLabel(applicationInfo) : getActivity()
				.getString(android.R.string.dialog_alert_title));
		return applicationName;
	}

	/**
	 * Returns true when at least one row in this device's media table has a local copy under
	 * rootPath, excluding rows with status 33. The path is passed as a LIKE argument with a
	 * trailing %, so /sdcard/pin becomes /sdcard/pin% and matches that prefix. A null rootPath
	 * returns false without querying.
	 */
	private boolean checkHasFilesToMove(String rootPath) {
		boolean hasFile = false;
		if (rootPath != null) {
			final Uri psnUri = CloudMediaManager.getMediaTableUri(mAttachedActivity, mPsnId);
			String selection = "status <> 33 AND local_copy_path LIKE ?";
			String[] selectionArgs = new String[] { rootPath + "%" };
			final Cursor cursor = mAttachedActivity.getContentResolver().query(
					psnUri, null, selection, selectionArgs, null);
			try {
				if (cursor != null && cursor.getCount() > 0) {
					hasFile = true;
				}
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}
		return hasFile;
	}

	/**
	 * Picks the cloud service action from the app type in the application info: types 2, 0 and 1
	 * map to the photo, music and video service actions, and any other type leaves the action
	 * null.
	 */
	private void requestServiceMoveFile(String srcPath, String dstPath) {
		final String service;
		final int type = Sys.getAcerCloudAppType(mAttachedActivity
				.getApplicationInfo());
		switch (type) {
		case 2:
			service = "com.galdador.c5photo.cloudservice";
			break;
		case 0:
			service = "com.galdador.c5music.cloudservice";
			break;
		case 1:
			service = "com.galdador.c5video.cloudservice";
			break;
		default:
			service = null;
			break;
		}

		// The intent is sent to this app's own package whether or not an action was set.
		final Intent intent = new Intent(service);
		intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_ACTION", 16);
		intent.putExtra(
				"com.galdador.mvp.extra.EXTRA_MOVE_SRC_DOWNLOAD_PATH", srcPath);
		intent.putExtra(
				"com.galdador.mvp.extra.EXTRA_MOVE_DEST_DOWNLOAD_PATH", dstPath);
		// the media app's own service
		intent.setPackage(mAttachedActivity.getPackageName());
		mAttachedActivity.startService(intent);
	}

	/**
	 * The done listener's onClick ignores its view argument, so the only effect is launching the
	 * update-check activity.
	 */
	private void goToCheckUpdates() {
		mDoneClickListener.onClick(mButtonDone);
	}

	private View.OnClickListener mDoneClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Sys.launchCcdCheckUpdateActivity(mAttachedActivity);
		}
	};

        /**
         * Dispatches on row type first, then on the auth string or settingId. Positions outside
         * the list and null rows are ignored.
         */
        private AdapterView.OnItemClickListener mListViewClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			if (mAuthList != null && position < mAuthList.size()) {
				AuthorityItem item = mAuthList.get(position);

				if (item == null) {
					return;
				}

				if (item.type == AuthorityItem.TYPE_AUTH) {
					if ("com.galdador.android.camerarollstream".equals(item.auth)) {
						// Pic Stream
						if (item.waiting) {
							return;
						}
						item.waiting = true;

						Intent intent = new Intent("com.galdador.ccd.PicStreamControlService");
						intent.setPackage("com.galdador.ccd");
						// The request sent depends on the current state: a checked row sends code
						// 4 with the disable analytics event, and an unchecked row sends code 2
						// with the enable event.
						if (item.checked) {
							intent.putExtra(
									"com.galdador.ccd.extra.WHAT_ACTION",
									4);
							AnalyticsUtil
									.getInstance()
									.sendEvent(
											"picstream_status",
											"disable",
											0L, true);
						} else {
							intent.putExtra(
									"com.galdador.ccd.extra.WHAT_ACTION",
									2);
							AnalyticsUtil
									.getInstance()
									.sendEvent(
											"picstream_status",
											"enable",
											0L, true);
						}
						mAttachedActivity.startService(intent);
					} else if (item.auth.equals("com.ixdeVan")) {
						// Sync Docs
						item.checked = !item.checked;
						mSharedPreferences.edit()
								.putBoolean("preference_sync_docs_edit",
										item.checked).commit();
					}
					mAdapter.notifyDataSetChanged();
				} else if (item.type == AuthorityItem.TYPE_SETTING) {
					switch (item.settingId) {
					case SETTING_ACCOUNT:
						// In dual panel or with an account, the dashboard shows its account page;
						// otherwise sign-in starts and this activity finishes.
						if (mUsingDualPanel || mHasAccount) {
							((SettingsDashboardActivity) mAttachedActivity)
									.showItem(SettingsDashboardActivity.ACCOUNT_FRAGMENT);
						} else {
							Sys.signInAcerCloud(getActivity());
							mAttachedActivity.finish();
						}
						break;
					case SETTING_CHECK_UPDATE:
						// The update check and feedback only act when Sys reports sync mode.
						if (Sys.isSyncMode(mAttachedActivity)) {
							goToCheckUpdates();
						}
						break;
                    case SETTING_CLEARCACHE:
                        // enabled is false while a type 2 cache clear runs, so taps are ignored
                        // until CloudServiceReceiver enables the row again.
                        if (item.enabled) {
                            clearCache();
                        }
                        break;
                    case SETTING_VERSION:
                        break;
                    case SETTING_FEEDBACK:
                        if (Sys.isSyncMode(mAttachedActivity)) {
                            ((SettingsDashboardActivity) mAttachedActivity)
                                    .showItem(SettingsDashboardActivity.FEEDBACK_FRAGMENT);
                        }
                        break;
					case SETTING_MOBILE_SYNC:
                        // Covers app types 0 to 4. Any other type opens the settings screen in
                        // com.galdador.ccd instead of toggling locally.
                        if (mAppType == 3 || mAppType == 2
                                || mAppType == 4 || mAppType == 0 || mAppType == 1) {
                            // Flips the row, stores the value locally, pushes it to the service
                            // and then redraws.
                            item.checked = !item.checked;
                            Sys.setMobileNetworkSyncing(mAttachedActivity, item.checked);
                            Sys.doSetupMobileNetworkSyncValueViaService(mAttachedActivity, item.checked);
                            mAdapter.notifyDataSetChanged();
                        } else {
                            // we need launch ccd instead
                            Intent portalIntent = new Intent();
                            portalIntent.setClassName("com.galdador.ccd",
                                    "com.galdador.ccd.ui.SettingsDashboardActivity");
                            portalIntent.putExtra(
                                    "com.galdador.ccd.extra.EXTRA_KEY_SETTING_GENERAL_ONLY", true);
                            mAttachedActivity.startActivity(portalIntent);
                        }
						break;
					case SETTING_DOCS_SYNC:
						break;
					case SETTING_CHANGE_DOWNLOAD_LOCATION:
						// The row is disabled when no SD card is present, so taps do nothing then.
						if (item.enabled) {
							// From KitKat on, the move runs only when the device check passes and
							// the app is installed as a privileged system app; otherwise a
							// permission dialog is shown. Below KitKat the move always runs.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							    if(CcdSdkDefines.isAcerDevice() && Sys.IsAppInSystemPrivApp(mAttachedActivity,mAttachedActivity.getPackageName())){
							        // Acer device with the app pre-loaded
							        L.i(TAG , "SDK > KitKat ,Acer Device and app is pre-load");
	                                // Non-cancellable progress dialog; WhichStoreFilesOnThread
	                                // hides it from its finally block.
	                                showProgressDialog(false);
	                                new WhichStoreFilesOnThread(item).start();
							    } else {
                                    // writing to the SD card is not permitted here
                                    L.i(TAG , "SDK > KitKat ,non Acer Device or app is not pre-load");
                                    QuestionDialog permissionDeniedDialog = new QuestionDialog(mAttachedActivity,true);
                                    permissionDeniedDialog.setDialogTitle(android.R.string.dialog_alert_title);
                                    permissionDeniedDialog.setDialogMessage(R.string.setting_wirte_sdcard_permission_denied);
                                    permissionDeniedDialog.setDialogLeftBtnText(R.string.ok);
                                    permissionDeniedDialog.setCancelable(false);
                                    permissionDeniedDialog.show();
							    }
							} else {
							    L.i(TAG , "SDK < KitKat");
								// below KitKat
								showProgressDialog(false);
								new WhichStoreFilesOnThread(item).start();
							}
						}
						break;
					case SETTING_HELP:
						((SettingsDashboardActivity) mAttachedActivity)
								.showItem(SettingsDashboardActivity.HELP_FRAGMENT);
						break;
					case SETTING_PREMIUM:
						((SettingsDashboardActivity) mAttachedActivity)
								.showItem(SettingsDashboardActivity.PREMIUM_FRAGMENT);
						break;
					case SETTING_PASSCODE_LOCK:
						// Opens an activity in the remote files package by explicit class name.
						Intent intent = new Intent();
						intent.setClassName("com.galdador.remotefiles",
								"com.galdador.remotefiles.activity.PasscodeSetting");
						mAttachedActivity.startActivity(intent);
						break;
					}
				}
			}
		}
	};
        
        /**
         * Runs on the thread that created the fragment, so worker threads post here to touch views
         * and dialogs.
         */
        private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case MESSAGE_CLEARCACHE_COMPLETE:
				// the page may have been left while the cache was cleared
				if (!isAdded()) {
					break;
				}
				Toast.makeText(getActivity(), R.string.clear_cahce_message,
						Toast.LENGTH_SHORT).show();
				// Only ClearCacheTask posts this message, and only for types other than 2, so the
				// summary is recomputed from the remote files cache size.
				for (final AuthorityItem item : mAuthList) {
					if (item.settingId == SETTING_CLEARCACHE) {
						long curSize = Sys
								.getRemoteFilesCacheSize(mAttachedActivity);
						item.summary = getString(
								R.string.pref_clear_cache_summary, Sys
										.getSizeString(mAttachedActivity,
												curSize));
					}
				}
				mListView.invalidateViews();
				break;
			case MESSAGE_INVALIDATE_LISTVIEW:
				mListView.invalidateViews();
				break;
			case MESSAGE_HIDE_PROGRESS_DIALOG:
				dismissProgressDialog();
				break;
			case MESSAGE_SHOW_MIGRATE_FILE_DIALOG:
				// The holder carries the paths from WhichStoreFilesOnThread. The move request goes
				// out after the dialog is shown, or without it when the page was left meanwhile.
				final MigrateFileDialogHolder holder = (MigrateFileDialogHolder) msg.obj;
				if (isAdded()) {
					MovingFilesDialog dialog = new MovingFilesDialog(getActivity(),
							!holder.checked);
					dialog.setCancelable(false);
					dialog.show();
				}
				requestServiceMoveFile(holder.srcPath, holder.dstPath);
				break;
			}
		}
	};


	/**
	 * Redraws only when the stored lock state differs from the row, and stops at the first
	 * passcode row.
	 */
	private void checkIsPasscodeLockEnabled() {
		if (3 == mAppType && mAuthList != null) {
			for (final AuthorityItem item : mAuthList) {
				if (item.settingId == SETTING_PASSCODE_LOCK) {
					final boolean isLock = Sys.isPasscodeLockEnable(mAttachedActivity);

					if (isLock != item.checked) {
						item.checked = isLock;
						mListView.invalidateViews();
					}
					break;
				}
			}
		}
	}

	/**
	 * Uses the same account and device id test as the builders, so it only searches for the row
	 * when that row can exist.
	 */
	private void checkIsUseMobileNetworkEnabled() {
		final TelephonyManager tm = (TelephonyManager) mAttachedActivity
				.getSystemService(Context.TELEPHONY_SERVICE);
		final boolean hasImei = (mHasAccount && tm != null && tm.getDeviceId() != null);
		if (mAuthList != null && hasImei) {
			for (final AuthorityItem item : mAuthList) {
				if (item.settingId == SETTING_MOBILE_SYNC) {
					updateMobileNetworkChecked(item);
					mAdapter.notifyDataSetChanged();
					break;
				}
			}
		}
	}

	/**
	 * For type 2 no message is posted here; instead CloudServiceReceiver handles the photo cache
	 * completion broadcast and enables the row again.
	 */
	class ClearCacheTask extends Thread {
		public void run() {
			if (mAppType == 2) {
				Sys.clearPhotoCache(mAttachedActivity);
			} else {
				Sys.clearRemoteFilesCache(mAttachedActivity);
				Message msg = mHandler.obtainMessage(MESSAGE_CLEARCACHE_COMPLETE);
				mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Resets every row of the docs cache provider table to not downloaded, with an empty path and
	 * a zero time, because the update has no selection.
	 */
	class UpdateDocsTask extends Thread {
		public void run() {
			ContentValues values = new ContentValues();
			values.put("is_downloaded", 0);
			values.put("download_path", "");
			values.put("download_file_time", 0);

			Uri uri = Uri.parse("content://com.ixdeVan.provider.CacheProvider/docs");
			mAttachedActivity.getContentResolver().update(uri, values, null, null);
		}
	}

	/**
	 * At most one cache thread and one docs thread run at a time, and a tap while a thread is
	 * alive starts nothing new for it. For type 2 the row is disabled first, so getView greys it
	 * out until the completion broadcast.
	 */
	private void clearCache() {
		if (mClearCacheTask == null || !mClearCacheTask.isAlive()) {
			if (mAppType == 2) {
				AuthorityItem item = getClearCacheAuthItem();
				if (item != null) {
					item.enabled = false;
				}
			}
			mClearCacheTask = new ClearCacheTask();
			mClearCacheTask.start();
		}

		// The docs reset runs only when docs sync is offered, which happens only for type 4.
		if (mEnableDocsSyncOption
				&& (mUpdateDocsTask == null || !mUpdateDocsTask.isAlive())) {
			mUpdateDocsTask = new UpdateDocsTask();
			mUpdateDocsTask.start();
		}
	}

	private AuthorityItem getClearCacheAuthItem() {
		if (mAuthList != null) {
			for (final AuthorityItem item : mAuthList) {
				if (item != null && item.settingId == SETTING_CLEARCACHE) {
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * Matches by label, because the PicStream row has no settingId of its own.
	 */
	private AuthorityItem getPicStreamAuthItem() {
		if (mAuthList != null) {
			for (final AuthorityItem item : mAuthList) {
				if (item != null
						&& item.label
								.equals(getString(R.string.setting_auto_archive))) {
					return item;
				}
			}
		}
		return null;
	}

	private AuthorityItem getStoreFilesOnSdItem() {
		if (mAuthList != null) {
			for (final AuthorityItem item : mAuthList) {
				if (item != null
						&& item.settingId == SETTING_CHANGE_DOWNLOAD_LOCATION) {
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * Requires an isMVP type and the cache option; the null check keeps a second onStart from
	 * registering twice.
	 */
	private void registerCloudServiceReceiver() {
		if (Sys.isMVP(mAppType) && null == mCloudServiceReceiver && mEnableClearCache) {
			Log.i(TAG, "registerCloudServiceReceiver()");
			mCloudServiceReceiver = new CloudServiceReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.galdador.mvp.action.ACTION_CLEARCACHE_PHOTO_COMPLETE");
			mAttachedActivity.registerReceiver(mCloudServiceReceiver, filter);
		}
	}

	/**
	 * Uses the same conditions as registration, so it unregisters only a receiver that was
	 * registered.
	 */
	private void unregisterCloudServiceReceiver() {
		if (Sys.isMVP(mAppType) && mCloudServiceReceiver != null && mEnableClearCache) {
			Log.i(TAG, "unregisterCloudServiceReceiver()");
			mAttachedActivity.unregisterReceiver(mCloudServiceReceiver);
			mCloudServiceReceiver = null;
		}
	}

	/**
	 * Media mount and eject broadcasts carry a file URI for the volume, so the filter needs the
	 * file data scheme to match them.
	 */
	private void registerMountPointChangingReceiver() {
		if (Sys.isMVP(mAppType) && mMountPointChangingReceiver == null) {
			mMountPointChangingReceiver = new MountPointChangingReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_EJECT);
			filter.addDataScheme("file");
			getActivity().registerReceiver(mMountPointChangingReceiver, filter);
		}
	}

	private void unregisterMountPointChangingReceiver() {
		if (mMountPointChangingReceiver != null) {
			getActivity().unregisterReceiver(mMountPointChangingReceiver);
			mMountPointChangingReceiver = null;
		}
	}

	/**
	 * A receiver registered with registerReceiver runs on the main thread, so it updates the row
	 * and redraws directly.
	 */
	private class CloudServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				L.e(TAG, "[CloudServiceReceiver] error: intent is null.");
			}
			String action = intent.getAction();
			if (action == null) {
				L.e(TAG, "[CloudServiceReceiver] error: getAction is invalid.");
			}
			L.i(TAG, "[CloudServiceReceiver] action = " + action);
			if (action
					.equals("com.galdador.mvp.action.ACTION_CLEARCACHE_PHOTO_COMPLETE")) {
				// set the button enable
				AuthorityItem item = getClearCacheAuthItem();
				if (item != null) {
					L.i(TAG, "[CloudServiceReceiver] set AuthorityItem enable");
					item.enabled = true;
					item.summary = getString(
							R.string.pref_clear_cache_summary,
							Sys.getSizeString(
									mAttachedActivity,
									Sys.getPhotoCacheSize(mAttachedActivity)));
				}
			}
			mListView.invalidateViews();
		}
	}

	/**
	 * Maps each service broadcast to the row's waiting and checked flags, then redraws; when the
	 * row is missing, nothing is changed.
	 */
	private class PicStreamServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				L.e(TAG, "error: intent is null.");
			}
			String action = intent.getAction();
			if (action == null) {
				L.e(TAG, "error: getAction is invalid.");
			}
			L.i(TAG, "action = " + action);
			AuthorityItem item = getPicStreamAuthItem();
			if (item == null) {
				L.w(TAG,
						"error: cannot get the PicStream item, perhaps not yet ready");
			} else {
				if (action
						.equals("com.galdador.ccd.broadcast.RESULT_FAILED")) {
					item.waiting = false;
				} else if (action
						.equals("com.galdador.ccd.broadcast.RESULT_RUNNING")) {
					// A running result shows the row unchecked with the spinner until a final
					// result arrives.
					item.checked = false;
					item.waiting = true;
				} else if (action
						.equals("com.galdador.ccd.broadcast.RESULT_SUCCESSFUL")) {
					// RESULT_SUCCESSFUL keeps the current checked value when the extra is missing,
					// while RESULT_SUBSCRIBED defaults to unchecked.
					boolean subscribeResult = intent
							.getBooleanExtra(
									"com.galdador.ccd.extra.ACTION_RESULT",
									item.checked);
					item.checked = subscribeResult;
					item.waiting = false;
				} else if (action
						.equals("com.galdador.ccd.broadcast.STATE_IDLE")) {
					item.waiting = false;
				} else if (action
						.equals("com.galdador.ccd.broadcast.STATE_RUNNING")) {
					item.waiting = true;
				} else if (action
						.equals("com.galdador.ccd.broadcast.RESULT_SUBSCRIBED")) {
					item.waiting = false;
					item.checked = intent.getBooleanExtra(
							"com.galdador.ccd.extra.ACTION_RESULT", false);
					L.i(TAG, "result = " + item.checked);
				} else if (action
						.equals("com.galdador.ccd.BROADCAST_MESSAGE_PICSTREAM_PERFORMSYNC_DONE")) {
					// After the photo app's sync finishes, the state is recomputed from the sync
					// setting and the cache, as on start.
					updatePicStreamChecked(item);
				}
				mListView.invalidateViews();
			}
		}
	}

	/**
	 * On eject, the volume path from the intent data is passed on so the check treats that volume
	 * as absent; on mount, null is passed.
	 */
	private class MountPointChangingReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				Log.i(TAG, action);
				if (Intent.ACTION_MEDIA_MOUNTED.equals(action)
						|| Intent.ACTION_MEDIA_EJECT.equals(action)) {
					AuthorityItem item = getStoreFilesOnSdItem();
					if (item == null) {
						L.e(TAG, "download storage setting item is null.");
						return;
					} else {
						String ejectedPath = null;
						if (Intent.ACTION_MEDIA_EJECT.equals(action)) {
							ejectedPath = intent.getData().getPath();
						}
						checkStoreFilesOnSdItemEnabled(ejectedPath);
					}
				}
			}
		}
	}

	/**
	 * Carries the paths and the row's prior checked state from the storage thread to mHandler in
	 * Message.obj.
	 */
	private class MigrateFileDialogHolder {
		public MigrateFileDialogHolder(String srcPath, String dstPath,
				boolean checked) {
			this.srcPath = srcPath;
			this.dstPath = dstPath;
			this.checked = checked;
		}

		public String srcPath;
		public String dstPath;
		public boolean checked;
	}

	/**
	 * Switches the download location between the platform's primary external storage and the Sys
	 * external storage directory, based on the row's current checked state. It then saves the new
	 * pin root and rechecks the row. The finally block always posts the hide message, including on
	 * the early return.
	 */
	private class WhichStoreFilesOnThread extends Thread {
		public WhichStoreFilesOnThread(AuthorityItem item) {
			this.mItem = item;
		}

		@Override
		public void run() {
			try {
				String srcPath;
				String dstPath;
				// Unchecked means the move goes from primary storage to the Sys external storage
				// path; checked means the reverse.
				if (!mItem.checked) {
					// change to external storage
					srcPath = Environment.getExternalStorageDirectory()
							.getAbsolutePath();
					// check whether the external storage exist
					dstPath = Sys.getExternalStorageDirectory(mAttachedActivity);
					Sys.setExternalMountPoint(mAttachedActivity, dstPath);
					// A missing SD card ends the move, and the recheck then disables the row.
					if (dstPath == null) {
						L.w(TAG,
								"dstPath is null, external storage might be removed unexceptly, re-check item status.");
						checkStoreFilesOnSdItemEnabled(null);
						return;
					}
					Sys.setPicStreamPathToExternalStorage(mAttachedActivity,
							dstPath);
				} else {
					srcPath = Sys.getExternalStorageDirectory(mAttachedActivity);
					dstPath = Environment.getExternalStorageDirectory()
							.getAbsolutePath();
					Sys.setPicStreamPathToInternalStorage(mAttachedActivity, true);
				}
				// The files-to-move check uses the location saved before the switch, so it finds
				// files still under the old root.
				String rootPath = Sys.getDownloadStorageLocation(mAttachedActivity);
				if (checkHasFilesToMove(rootPath)) {
					MigrateFileDialogHolder holder = new MigrateFileDialogHolder(
							srcPath, dstPath, mItem.checked);
					mHandler.sendMessage(mHandler
							.obtainMessage(MESSAGE_SHOW_MIGRATE_FILE_DIALOG,
									holder));
				}
				// PinManager derives the new root from dstPath, the root is saved, and the recheck
				// then shows the row as checked when that root is on the SD card.
				rootPath = PinManager.generatePinRootPath(mAttachedActivity, dstPath);
				Sys.setDownloadStorageLocation(mAttachedActivity, rootPath);
				checkStoreFilesOnSdItemEnabled(null);
			} finally {
				mHandler.sendEmptyMessage(MESSAGE_HIDE_PROGRESS_DIALOG);
			}
		}

		private AuthorityItem mItem;
	}

	private class SyncItemAdapter extends BaseAdapter {

		private final LayoutInflater mInflater;
		private String mFormatString;

		public SyncItemAdapter() {
			mInflater = (LayoutInflater) mAttachedActivity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Format used by getView to wrap labels of TYPE_AUTH rows whose auth is not one of the
			// known strings.
			mFormatString = getString(R.string.label_sync_format);
		}

		public int getCount() {
			return mAuthList == null ? 0 : mAuthList.size();
		}

		public Object getItem(int position) {
			return mAuthList == null || position >= mAuthList.size() ? null
					: mAuthList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * A reused convertView may carry the previous row's visibility, so the check box, spinner
		 * and more icon are reset to gone before each row is drawn.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (mAuthList != null && position < mAuthList.size()) {
				if (convertView == null) {
					convertView = mInflater.inflate(
							R.layout.controlpanel_item, null);
				}
				final TextView name = (TextView) convertView
						.findViewById(R.id.text_name);
				final TextView description = (TextView) convertView
						.findViewById(R.id.text_description);
				final ImageView checkbox = (ImageView) convertView
						.findViewById(R.id.img_check_box);
				final ImageView progress = (ImageView) convertView
						.findViewById(R.id.progress_waiting);
				ImageView moreIcon = null;

				// The more icon is looked up only for types 2 and 3, and the later show step
				// repeats the same type test, so it only touches the icon after that lookup.
				if (mAppType == 3 || mAppType == 2) {
					moreIcon = (ImageView) convertView
							.findViewById(R.id.img_more_icon);
					moreIcon.setVisibility(View.GONE);
				}
				checkbox.setVisibility(View.GONE);
				progress.setVisibility(View.GONE);
				final AuthorityItem item = mAuthList.get(position);
				if (item == null) {
					name.setText("");
					description.setText("");
				} else {
					if ((mAppType == 3 || mAppType == 2) && item.showMoreIcon) {
						moreIcon.setVisibility(View.VISIBLE);
					}
					switch (item.type) {
					case AuthorityItem.TYPE_TITLE:
						break;
					case AuthorityItem.TYPE_AUTH:
						// Rows with known auth strings show their label as is, and any other auth
						// is wrapped in the sync label format.
						if (item.auth == null
								|| item.auth.equals("com.ixdeVan")
								|| item.auth
										.equals("com.galdador.android.camerarollstream")) {
							name.setText(item.label);
						} else {
							name.setText(String.format(mFormatString,
									item.label));
						}
						description.setText(item.summary);
						// Type 2 never shows the spinner, yet the row is still disabled while
						// waiting.
						if (mAppType != 2) {
							Sys.showProgressbar(progress, item.waiting);
						}
						checkbox.setVisibility(View.VISIBLE);
						if (item.checked) {
							checkbox.setImageResource(R.drawable.btn_check_on);
						} else {
							checkbox.setImageResource(R.drawable.btn_check_off);
						}
						convertView.setEnabled(!item.waiting);
						break;
					case AuthorityItem.TYPE_SETTING:
						name.setText(item.label);
						description.setText(item.summary);
						if (item.canCheck) {
							if (item.checked) {
								checkbox.setImageResource(R.drawable.btn_check_on);
							} else {
								checkbox.setImageResource(R.drawable.btn_check_off);
							}
							checkbox.setVisibility(View.VISIBLE);
						}
						// Setting rows follow their enabled flag, which is how the clear-cache and
						// store-on-SD rows grey out.
						convertView.setEnabled(item.enabled);
						break;
					}
				}
			}
			return convertView;
		}
	}
}
