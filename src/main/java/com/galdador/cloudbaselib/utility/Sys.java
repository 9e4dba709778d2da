/*
 * Stateless helpers grouped by concern. They map package names to app types, title strings and
 * title ids, and read the CCD account from AccountManager. They also check network and power mode
 * before syncing, keep storage paths and flags in the default SharedPreferences, measure and clear
 * cache folders, and build small dialogs and spinners. Paired getters and setters meet in the same
 * store through prefs.
 */
package com.galdador.cloudbaselib.utility;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.text.format.Formatter;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.ui.SoftwareUpdateActivity;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.aop.util.CcdSdkDefines;
import com.galdador.aop.util.NetworkUtility;
import com.galdador.cloudbaselib.R;
import com.galdador.cloudbaselib.ui.NetworkErrorDialog;
import com.galdador.cloudbaselib.ui.PowerModeNoSyncDialog;
import com.galdador.cloudbaselib.ui.QuestionDialog;

import java.io.File;

/**
 * Static helpers shared by the cloudbaselib screens and the apps built on it.
 * App types: 0 music, 1 video, 2 photo, 3 Remote Files, 4 docs, -1 unknown.
 */
public final class Sys {

    private static final String TAG = "Sys";

    /** The type of the Android accounts the CCD service keeps for a signed-in user. */
    public static final String ACCOUNT_TYPE = "com.galdador.accounts.ACERCLOUD";

    /**
     * Keys in the app's default SharedPreferences, which any other code using that store with the
     * same names also sees.
     */
    private static final String PREF_MOBILE_NETWORK_SYNCING = "pref_use_mobile_network";
    private static final String PREF_PASSCODE_LOCK = "passcode_lock_enable";
    private static final String PREF_DOWNLOAD_STORAGE_LOCATION = "download_storage_location";
    private static final String PREF_EXTERNAL_MOUNT_POINT = "external_mount_point";
    private static final String PREF_PICSTREAM_PATH = "picstream_path";

    private Sys() {
    }

    /**
     * Every preference helper in this class goes through this method, so reads and writes always
     * meet in the same store.
     */
    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    // ------------------------------------------------------------------ app identity

    public static int getAppType(String packageName) {
        // Exact package-name matches only. Any other name, including null (equals is called on the
        // literal), returns -1.
        if ("com.galdador.c5music".equals(packageName)) {
            return 0;
        } else if ("com.galdador.c5video".equals(packageName)) {
            return 1;
        } else if ("com.galdador.c5photo".equals(packageName)) {
            return 2;
        } else if ("com.galdador.remotefiles".equals(packageName)) {
            return 3;
        } else if ("com.ixdeVan".equals(packageName)) {
            return 4;
        }
        return -1;
    }

    public static int getAcerCloudAppType(ApplicationInfo info) {
        // A null info gives -1 without calling getAppType.
        return info == null ? -1 : getAppType(info.packageName);
    }

    /** The media apps: music, video and photo. */
    public static boolean isMVP(int appType) {
        // True for 0, 1 and 2; false for 3, 4 and -1.
        return appType >= 0 && appType <= 2;
    }

    public static boolean isPhotoApp(Context context) {
        return 2 == getAppType(context.getPackageName());
    }

    /** The title id of an app package, from SoftwareUpdateActivity's table. */
    public static String getTitleIdByPackageName(String packageName) {
        return SoftwareUpdateActivity.getTitleIdByPackage(packageName);
    }

    /** The app's title string; unknown types get the docs title. */
    public static int getAppTitleResId(int appType) {
        switch (appType) {
        case 0:
            return R.string.app_title_acer_music;
        case 1:
            return R.string.app_title_acer_video;
        case 2:
            return R.string.app_title_acer_photo;
        case 3:
            return R.string.app_title_acer_remotefiles;
        default:
            // Both 4 and -1 land in this default branch.
            return R.string.app_title_acer_docs;
        }
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns an empty string when the package cannot be found.
            return "";
        }
    }

    public static boolean isTablet(Context context) {
        // Masks out the size bits of screenLayout. LARGE and XLARGE count as tablets; SMALL,
        // NORMAL and UNDEFINED do not.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** True for an app installed under /system/priv-app. */
    public static boolean IsAppInSystemPrivApp(Context context, String packageName) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            // Both tests must pass. A system app installed under /system/app has the flag but
            // fails the path prefix.
            return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0 && info.sourceDir != null
                    && info.sourceDir.startsWith("/system/priv-app");
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // ------------------------------------------------------------------ account

    /** The accounts of the CCD account type; an empty array when there is none. */
    public static Account[] getAcerCloudAccounts(Context context) {
        return AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
    }

    public static boolean isSignedInAcerCloud(Context context) {
        Account[] accounts = getAcerCloudAccounts(context);
        return accounts != null && accounts.length > 0;
    }

    /** The signed-in account's name, or null when nobody is signed in. */
    public static String getAcerCloudId(Context context) {
        Account[] accounts = getAcerCloudAccounts(context);
        // With several accounts, the first one AccountManager returns is used.
        return (accounts != null && accounts.length > 0) ? accounts[0].name : null;
    }

    /** Starts adding an account of the CCD type, which opens the sign-in of the app's authenticator. */
    public static void signInAcerCloud(Context context) {
        // The activity is passed only when the context is one. Without an activity, AccountManager
        // does not launch the sign-in screen itself, and the callback here is null.
        AccountManager.get(context).addAccount(ACCOUNT_TYPE, null, null, null,
                context instanceof Activity ? (Activity) context : null, null, null);
    }

    public static boolean isPasscodeLockEnable(Context context) {
        return prefs(context).getBoolean(PREF_PASSCODE_LOCK, false);
    }

    /** A long of the store shared with the CCD service (GlobalPreferencesManager). */
    public static long getCloudPCInfoInGlobalSP(Context context, String key, long defValue) {
        return GlobalPreferencesManager.getLong(context, key, defValue);
    }

    // ------------------------------------------------------------------ sync state

    /** True when the CCD service reports a power mode other than normal, in which nothing syncs. */
    public static boolean isNoSyncMode(Context context, CcdiClient client) {
        // A null client counts as normal mode, so syncing is allowed.
        if (client == null) {
            return false;
        }
        try {
            // Any positive power mode counts as no-sync; 0 counts as normal.
            return client.getPowerMode() > 0;
        } catch (AcerCloudException e) {
            L.w(TAG, "isNoSyncMode() " + e.getMessage());
            // A failed power-mode query is treated as normal mode, so syncing is allowed.
            return false;
        }
    }

    /**
     * True when there is a network and the CCD service is not in a no-sync power mode. Otherwise,
     * when called with an Activity, it tells the user why in a dialog, and returns false.
     */
    public static boolean isSyncMode(Context context) {
        QuestionDialog dialog = null;
        boolean syncMode = true;
        // The network is checked first. With no network the power mode is never queried, and the
        // network dialog is the one shown.
        if (!new NetworkUtility(context).isNetworkConnected()) {
            syncMode = false;
            if (context instanceof Activity) {
                dialog = new NetworkErrorDialog(context);
                dialog.setDialogTitle(R.string.title_no_network);
                dialog.setDialogMessage(R.string.message_no_network);
                dialog.setDialogLeftBtnText(0);
                dialog.setDialogRightBtnText(R.string.settings);
            }
        } else if (isNoSyncMode(context, CcdiClient.getInstance())) {
            syncMode = false;
            if (context instanceof Activity) {
                dialog = new PowerModeNoSyncDialog(context);
                dialog.setDialogTitle(R.string.title_power_mode_no_sync);
                dialog.setDialogMessage(R.string.message_power_mode_no_sync);
                dialog.setDialogLeftBtnText(0);
                ((PowerModeNoSyncDialog) dialog).setDialogMiddleBtnText(R.string.settings);
                dialog.setDialogRightBtnText(R.string.wifi_settings);
            }
        }
        // dialog is non-null only when context is an Activity, so the cast always holds. A
        // finishing activity gets no dialog, but false is still returned.
        if (dialog != null && !((Activity) context).isFinishing()) {
            dialog.show();
        }
        return syncMode;
    }

    public static boolean hasMobileNetworkSyncing(Context context) {
        // Tells a stored value apart from a never-set one, since the getter returns false in both
        // cases.
        return prefs(context).contains(PREF_MOBILE_NETWORK_SYNCING);
    }

    public static void setMobileNetworkSyncing(Context context, boolean enable) {
        prefs(context).edit().putBoolean(PREF_MOBILE_NETWORK_SYNCING, enable).apply();
    }

    public static boolean getMobileNetworkSyncing(Context context) {
        return prefs(context).getBoolean(PREF_MOBILE_NETWORK_SYNCING, false);
    }

    /** Tells the CCD service, through an SDK client of its own, whether to sync over the mobile network. */
    public static void doSetupMobileNetworkSyncValueViaService(Context context, final boolean enable) {
        // Uses a separate client of its own, with the title id taken from the package name, rather
        // than CcdiClient.getInstance.
        final CcdiClient client = new CcdiClient(context.getApplicationContext(),
                getTitleIdByPackageName(context.getPackageName()));
        try {
            client.initSDK(new CcdiClient.OnSDKInitListener() {
                @Override
                public void onResult(int initCode) {
                    // The update runs on a new thread whatever initCode is, so the call is made
                    // off the init callback's thread.
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                int err = client.updateUseMobileNetwork(enable);
                                L.i(TAG, "updateUseMobileNetwork(" + enable + ") = " + err);
                                client.deInitSDK();
                            } catch (AcerCloudException e) {
                                L.e(TAG, "updateUseMobileNetwork() " + e.getMessage());
                            }
                        }
                    }.start();
                }
            }, false);
        } catch (AcerCloudException e) {
            L.e(TAG, "doSetupMobileNetworkSyncValueViaService() " + e.getMessage());
        }
    }

    // ------------------------------------------------------------------ storage

    /**
     * The root of a mounted removable storage (SD card), or null when there is none.
     */
    public static String getExternalStorageDirectory(Context context) {
        // Index 0 is the primary storage and later entries are secondary volumes. Entries can be
        // null for volumes that are not available, so the loop starts at 1 and skips nulls.
        File[] dirs = context.getExternalFilesDirs(null);
        for (int i = 1; dirs != null && i < dirs.length; i++) {
            File dir = dirs[i];
            if (dir != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir))) {
                String path = dir.getAbsolutePath();
                int idx = path.indexOf("/Android/data/");
                // The first mounted secondary volume wins, trimmed back to its root. For example,
                // "/storage/1234-5678/Android/data/pkg/files" becomes "/storage/1234-5678".
                return idx > 0 ? path.substring(0, idx) : path;
            }
        }
        return null;
    }

    public static void setExternalMountPoint(Context context, String path) {
        prefs(context).edit().putString(PREF_EXTERNAL_MOUNT_POINT, path).apply();
    }

    /** Where the media apps keep downloaded (pinned) files; never null. */
    public static String getDownloadStorageLocation(Context context) {
        return prefs(context).getString(PREF_DOWNLOAD_STORAGE_LOCATION, CcdSdkDefines.ACER_DOWNLOAD_PATH);
    }

    public static void setDownloadStorageLocation(Context context, String path) {
        prefs(context).edit().putString(PREF_DOWNLOAD_STORAGE_LOCATION, path).apply();
    }

    public static void setPicStreamPathToExternalStorage(Context context, String storageRoot) {
        // Stores the Pictures folder under the given root. For example, "/storage/X" is stored as
        // "/storage/X/Pictures".
        prefs(context).edit().putString(PREF_PICSTREAM_PATH,
                new File(storageRoot, Environment.DIRECTORY_PICTURES).getAbsolutePath()).apply();
    }

    /** Puts PicStream back under the primary storage; reset=false keeps a path already set. */
    public static void setPicStreamPathToInternalStorage(Context context, boolean reset) {
        // With reset true the path is always overwritten. With reset false it is written only when
        // no path is stored, so an earlier external path survives.
        if (reset || !prefs(context).contains(PREF_PICSTREAM_PATH)) {
            prefs(context).edit().putString(PREF_PICSTREAM_PATH, Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath()).apply();
        }
    }

    /** Free bytes on the storage the app downloads to (external storage when mounted). */
    public static long getSDFreeSpace() {
        // Uses the data partition when external storage is not mounted.
        File dir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? Environment.getExternalStorageDirectory() : Environment.getDataDirectory();
        // Walks up to the nearest existing folder because getUsableSpace reports 0 for a path that
        // does not exist. If no ancestor exists, the result is 0.
        while (dir != null && !dir.exists()) {
            dir = dir.getParentFile();
        }
        return dir == null ? 0 : dir.getUsableSpace();
    }

    /** The folder the app keeps downloaded files in: its external files folder, else its files folder. */
    private static File getCacheFolder(Context context) {
        File dir = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable, and the internal
        // files folder is used instead.
        return dir != null ? dir : context.getFilesDir();
    }

    /**
     * Adds up file lengths recursively. A null or missing file counts as 0, and so does a folder
     * whose listFiles returns null.
     */
    private static long getFolderSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFolderSize(child);
            }
        }
        return size;
    }

    private static void deleteContents(File dir) {
        // Deletes only the contents; the folder itself stays.
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            // Subfolders are emptied first because File.delete fails on a folder that is not
            // empty.
            if (child.isDirectory()) {
                deleteContents(child);
            }
            if (!child.delete()) {
                L.w(TAG, "cannot delete " + child.getAbsolutePath());
            }
        }
    }

    /** The size of the downloaded files and the app's cache folder. */
    public static long getRemoteFilesCacheSize(Context context) {
        // Sums the same two folders that clearRemoteFilesCache empties, so the size shown matches
        // what clearing frees.
        return getFolderSize(getCacheFolder(context)) + getFolderSize(context.getCacheDir());
    }

    /** Deletes the downloaded files and the app's cache folder contents. */
    public static void clearRemoteFilesCache(Context context) {
        deleteContents(getCacheFolder(context));
        deleteContents(context.getCacheDir());
        L.i(TAG, "clearRemoteFilesCache() done");
    }

    public static long getPhotoCacheSize(Context context) {
        // The photo cache is measured with the same folders as the Remote Files cache.
        return getRemoteFilesCacheSize(context);
    }

    /** Clears the cache and announces it with the broadcast the settings page waits for. */
    public static void clearPhotoCache(Context context) {
        clearRemoteFilesCache(context);
        Intent intent = new Intent("com.galdador.mvp.action.ACTION_CLEARCACHE_PHOTO_COMPLETE");
        // setPackage limits delivery to receivers inside this app.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    public static String getSizeString(Context context, long size) {
        // Formats the byte count as a human-readable size with units for the context's locale.
        return Formatter.formatFileSize(context, size);
    }

    // ------------------------------------------------------------------ database

    /**
     * LIKE has no ESCAPE clause in the callers, so a '%' typed by the user is made a one-character
     * wildcard ('_') instead of matching any text. Values are passed as SQL parameters.
     */
    public static String replaceSqlSpecialChar(String text) {
        // Example: "50%off" becomes "50_off". Null passes through unchanged.
        return text == null ? null : text.replace('%', '_');
    }

    /** Ends a transaction; a failure to end it is logged instead of thrown. */
    public static void dbEndTransactionWithProtection(SQLiteDatabase db) {
        try {
            // Does nothing for a null database or when no transaction is open.
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
        } catch (Exception e) {
            L.e(TAG, "endTransaction failed", e);
        }
    }

    // ------------------------------------------------------------------ UI

    public static Dialog showProgressDialog(Context context, String title, String message, boolean cancelable) {
        // The dialog is built but not shown; callers call show() themselves, as AccountFragment
        // does.
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        dialog.setCancelable(cancelable);
        return dialog;
    }

    /** Shows and runs, or stops and hides, a spinner ImageView whose drawable is an animation-list. */
    public static void showProgressbar(ImageView view, boolean show) {
        if (view == null) {
            return;
        }
        Drawable d = view.getDrawable();
        // With a drawable that is not an AnimationDrawable, only the visibility changes.
        AnimationDrawable anim = (d instanceof AnimationDrawable) ? (AnimationDrawable) d : null;
        if (show) {
            view.setVisibility(View.VISIBLE);
            if (anim != null) {
                anim.start();
            }
        } else {
            if (anim != null) {
                anim.stop();
            }
            view.setVisibility(View.GONE);
        }
    }

    /** The same for the spinner viewId inside a menu item's action view. */
    public static void showProgressbar(MenuItem item, int viewId, boolean show) {
        if (item == null) {
            return;
        }
        View actionView = MenuItemCompat.getActionView(item);
        if (actionView != null) {
            // The view found at viewId must be an ImageView, or the cast fails. A menu item
            // without an action view is ignored.
            showProgressbar((ImageView) actionView.findViewById(viewId), show);
        }
    }

    /** A confirm-only question dialog; the listener (may be null) runs on its button. */
    public static QuestionDialog showQuestionDialog(Context context, int titleResId, int messageResId,
            int buttonResId, View.OnClickListener listener) {
        QuestionDialog dialog = new QuestionDialog(context, true);
        dialog.setDialogTitle(titleResId);
        dialog.setDialogMessage(messageResId);
        dialog.setDialogLeftBtnText(buttonResId);
        dialog.setLeftBtnClickListener(listener);
        dialog.show();
        return dialog;
    }

    /** Opens the SDK's software update screen for this app. */
    public static void launchCcdCheckUpdateActivity(Context context) {
        Intent intent = new Intent();
        // setClassName with a Context resolves the class inside this app's own package, so the
        // activity has to be declared in this app.
        intent.setClassName(context, "com.galdador.aop.ui.SoftwareUpdateActivity");
        intent.putExtra("com.galdador.ccd.extra.UPDATE_PACKAGENAME", context.getPackageName());
        intent.putExtra("com.galdador.aop.extra.EXTRA_APP_TITLE_ID", getTitleIdByPackageName(context.getPackageName()));
        if (!(context instanceof Activity)) {
            // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
