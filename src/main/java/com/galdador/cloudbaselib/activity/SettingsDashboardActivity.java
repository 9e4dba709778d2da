/*
 * Hosts the settings screens, one fragment at a time, in either a single-panel layout or a
 * dual-panel layout with a category list beside the content. Which layout is in use is decided by
 * whether the inflated layout contains the category list. Both list clicks and the start extra go
 * through showItem, which swaps the fragment and records the current index. Back and up navigation
 * then use the start index and the current index to choose between returning to the general
 * settings and closing. For some app types, a storage handler is created whose receiver is
 * registered in onStart and unregistered in onStop.
 */
package com.galdador.cloudbaselib.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galdador.aop.debug.L;
import com.galdador.aop.ui.FeedbackFragment;
import com.galdador.aop.ui.HelpFragment;
import com.galdador.cloudbaselib.R;
import com.galdador.cloudbaselib.component.downloader.DownloadStorageHandler;
import com.galdador.cloudbaselib.fragment.AccountFragment;
import com.galdador.cloudbaselib.fragment.PremiumFrag;
import com.galdador.cloudbaselib.fragment.SettingsFragment;
import com.galdador.cloudbaselib.utility.Sys;

public class SettingsDashboardActivity extends PasscodeBaseActivity {
    private final String TAG = SettingsDashboardActivity.class.getSimpleName();

    /**
     * Set once in onCreate from whether the layout has a category list, and never changed
     * afterwards.
     */
    private boolean mUsingDualPanel = false;

    private CategoryItemAdapter mAdapter;
    private ListView mCategoryList;
    /**
     * Holds the fragment last committed by showItem, so the storage dialog listener and
     * onActivityResult can reach the visible page.
     */
    private Fragment mSettingItem = null;
    /**
     * Index the screen opened with, read from the intent; onBackPressed uses it to close at once
     * for help and premium entries.
     */
    private int mStartFragment;
    private int mCurrentFragment;
    private String mTitleId;
    private int mAppType;

    private DownloadStorageHandler mDownloadStorageHandler;

    /**
     * These indexes double as positions in the category list, so the category array must keep this
     * order.
     */
    public final static int ACCOUNT_FRAGMENT = 0;
    public final static int SETTING_FRAGMENT = 1;
    public final static int HELP_FRAGMENT = 2;
    public final static int FEEDBACK_FRAGMENT = 3;
    public final static int PREMIUM_FRAGMENT = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settingdashboard_activity);

        mCategoryList = (ListView) findViewById(R.id.category_list); // Only dual panel will have category list
        // A null list means the single-panel layout, where the action bar title shows the current
        // page instead.
        mUsingDualPanel = mCategoryList != null;
        mAppType = Sys.getAppType(getPackageName());

        mTitleId = Sys.getTitleIdByPackageName(getApplicationInfo().packageName);

        // Only these app types get a storage handler, so onStart, onStop and onResume must
        // null-check it.
        if(Sys.isMVP((mAppType))) {
            mDownloadStorageHandler = new DownloadStorageHandler(this, new Handler());
            mDownloadStorageHandler.setDialogDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // The cast holds because showItem sets mCurrentFragment to SETTING_FRAGMENT
                    // only after installing a SettingsFragment.
                    if(mCurrentFragment == SETTING_FRAGMENT && mSettingItem != null) {
                        ((SettingsFragment) mSettingItem).checkStoreFilesOnSdItemEnabled(null);
                    }
                }
            });
        }

        final ActionBar ab = this.getSupportActionBar();
        // The up arrow arrives in onOptionsItemSelected as android.R.id.home and is routed to
        // onBackPressed.
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(R.string.settings);

        // start fragment
        Bundle b = getIntent().getExtras();
        if(null != b) {
            // A missing extra falls back to the general settings page, the same as having no
            // extras at all.
            mStartFragment = b.getInt("com.galdador.cloudbaselib.extra.SETTINGS_DASHBOARD_START_FRAGMENT", SETTING_FRAGMENT);
        } else {
            mStartFragment = SETTING_FRAGMENT;
        }

        if(mUsingDualPanel) {
            String [] categoryArray;

            // App types 2 and 3 get a fifth premium entry at position 4, so PREMIUM_FRAGMENT is
            // reachable from the list only for them.
            if(mAppType != 2 && mAppType != 3) {
                categoryArray = new String [] {
                    getResources().getString(R.string.acer_account),
                    getResources().getString(R.string.general),
                    getResources().getString(R.string.settings_category_help),
                    getResources().getString(R.string.feedback_title)
                };
            } else {
                categoryArray = new String [] {
                    getResources().getString(R.string.acer_account),
                    getResources().getString(R.string.general),
                    getResources().getString(R.string.settings_category_help),
                    getResources().getString(R.string.feedback_title),
                    getResources().getString(R.string.premium_title).replace("%appName%", getString(Sys.getAppTitleResId(mAppType)))};
            }

            // Using dual panel, start list ui
            mAdapter = new CategoryItemAdapter(this, R.layout.setting_category_item, R.id.category_item_title, categoryArray);
            mCategoryList.setAdapter(mAdapter);
            mCategoryList.setOnItemClickListener(mOnCategoryItemClickListener);
        }

        // Runs after the adapter is set, because showItem marks the selected row through mAdapter
        // in dual-panel mode.
        showItem(mStartFragment);

        Log.d(TAG, "using Dual Panel " + mUsingDualPanel);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Pairs with the unregister in onStop, so the receiver is only active while the activity
        // is visible.
        if(mDownloadStorageHandler != null)
            mDownloadStorageHandler.registerMediaStateReceiver();
    }

    @Override
    protected void onStop() {
        if(mDownloadStorageHandler != null)
            mDownloadStorageHandler.unregisterMediaStateReceiver();

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every resume, so signing out elsewhere closes the dashboard when the user
        // returns.
        if(!Sys.isSignedInAcerCloud(this))
            finish();
        else if(mDownloadStorageHandler != null)
            mDownloadStorageHandler.checkExternalStorageChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // The result of super is still returned after the back logic runs.
            onBackPressed();
            break;
        default:
            break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "back pressed");
        // Example: opened with HELP_FRAGMENT (2) in single panel, back closes at once instead of
        // showing general settings; opened with SETTING_FRAGMENT and now on ACCOUNT_FRAGMENT in
        // single panel, back returns to settings.
        if(mStartFragment == HELP_FRAGMENT || mStartFragment == PREMIUM_FRAGMENT) {
            finish();
        } else if(!mUsingDualPanel && SETTING_FRAGMENT != mCurrentFragment) {
            showItem(SETTING_FRAGMENT);
        } else {
            finish();
        }
    }

    public boolean isUsingDualPanel() {
        return mUsingDualPanel;
    }

    /**
     * Builds a new fragment for the index, replaces the content container with it, and then
     * updates either the list highlight or the action bar title.
     */
    public void showItem(int index) {
        String subTitle =  getString(R.string.settings);

        switch(index)
        {
        case ACCOUNT_FRAGMENT:
            mSettingItem = new AccountFragment();
            subTitle = getString(R.string.acer_account);
            break;

        case SETTING_FRAGMENT:
            mSettingItem = new SettingsFragment();
            subTitle = getString(R.string.settings);
            break;

        case HELP_FRAGMENT:
            mSettingItem = HelpFragment.getFragment(mTitleId);
            subTitle = getString(R.string.settings_category_help);
            break;

        case FEEDBACK_FRAGMENT:
            mSettingItem = FeedbackFragment.getFragment(mTitleId);
            subTitle = getString(R.string.feedback_title);
            break;

        case PREMIUM_FRAGMENT:
            mSettingItem = PremiumFrag.getFragment(mTitleId);
            subTitle = getString(R.string.premium_title).replace("%appName%", getString(Sys.getAppTitleResId(mAppType)));
            break;
        }

        // Logged rather than committed when no fragment is held, for example when a getFragment
        // call returns null.
        if(mSettingItem == null)
            L.e(TAG, "mSettingItem is null, index=" + index);
        else {
            // Insert the fragment by replacing any existing fragment
            FragmentManager fragmentMgr = getSupportFragmentManager();
            FragmentTransaction ft = fragmentMgr.beginTransaction();
            ft.replace(R.id.setting_item_content, mSettingItem);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            // Unlike commit, this does not throw if the activity state has already been saved, at
            // the cost of the change possibly being lost on restore.
            ft.commitAllowingStateLoss();

            // Updated only after a successful commit, so back navigation and the dismiss listener
            // see the page actually shown.
            mCurrentFragment = index;

            if(mUsingDualPanel) {
                mAdapter.setSelectedItem(index);
                // Forces getView to run again for visible rows, so the highlight moves to the new
                // position.
                mCategoryList.invalidateViews();
            } else {
                final ActionBar ab = this.getSupportActionBar();
                ab.setTitle(subTitle);
            }
        }
    }

    private AdapterView.OnItemClickListener mOnCategoryItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent,	View view, int pos, long id) {
            // Re-clicking the current page is ignored, which avoids rebuilding its fragment.
            if(mCurrentFragment != pos) {
                showItem(pos);
                view.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_listview_press_bg));
                if(pos == FEEDBACK_FRAGMENT)
                    Sys.isSyncMode(SettingsDashboardActivity.this);
            }
        }
    };

    /**
     * Adapter for the dual-panel category list; it styles the row at mSelectedPos differently,
     * depending on app type.
     */
    private class CategoryItemAdapter extends ArrayAdapter<String> {
        private int mItemLayout;
        private int mTextViewID;
        /**
         * Starts at 0 until setSelectedItem is called; onCreate's showItem sets it before the list
         * is drawn.
         */
        private int mSelectedPos;

        public CategoryItemAdapter(Context context, int resource, int textViewResourceId, String[] itemArray) {
            super(context, resource, textViewResourceId, itemArray);
            mItemLayout = resource;
            mTextViewID = textViewResourceId;
        }

        public void setSelectedItem(int pos) {
            mSelectedPos = pos;
            Log.d(TAG, "selected item:" + pos);
        }

        @Override
        public View getView(int pos, View v, ViewGroup parent) {
            // Reuses recycled rows, so every branch below must reset both background and text
            // colour.
            if (v == null) {
                LayoutInflater vi;
                vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(mItemLayout, null);
            }

            String p = getItem(pos);

            TextView title = (TextView) v.findViewById(mTextViewID);

            title.setText(p);

            Resources res = getContext().getResources();
            if(pos == mSelectedPos) {
                // View selected
                if(mAppType == 3) {
                    v.setBackgroundColor(res.getColor(R.color.setting_category_background_selection));
                    title.setTextColor(res.getColor(R.color.setting_category_text_selection));
                } else if(mAppType == 2) {
                    v.setBackgroundColor(res.getColor(R.color.setting_category_photo_background_selection));
                    title.setTextColor(res.getColor(R.color.setting_category_text_selection));
                } else {
                    v.setBackgroundDrawable(res.getDrawable(R.drawable.ic_listview_press_bg));
                }
            } else {
                // View not selected
                v.setBackgroundColor(res.getColor(R.color.setting_category_background_normal));
                if(mAppType == 3 || mAppType == 2)
                    title.setTextColor(res.getColorStateList(R.drawable.sel_settings_category_text));
            }

            return v;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwards results to the visible fragment, since it may have started the request.
        if(mSettingItem != null)
            mSettingItem.onActivityResult(requestCode, resultCode, data);
    }

}
