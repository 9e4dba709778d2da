/*
 * Static helpers for the SDK screens: a screen-size test, a network check that explains itself in
 * a dialog, a package check, and a debug switch that always reads off.
 */
package com.galdador.aop.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import com.galdador.aop.R;
import com.galdador.aop.debug.L;
import com.galdador.aop.util.NetworkUtility;

/**
 * Static helpers of the SDK screens (not to be confused with serviceclient.InnerUtils).
 */
class InnerUtil {

    private static final String LOG_TAG = "InnerUtil";

    private InnerUtil() {
    }

    static boolean isTablet(Context context) {
        // Same test as the service client's copy: large and xlarge layouts count as tablets.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * True when the device has a network connection to sync over. Otherwise it tells the user so
     * in a dialog and returns false.
     */
    static boolean isSyncMode(Activity activity) {
        if (new NetworkUtility(activity).isNetworkConnected()) {
            return true;
        }
        L.w(LOG_TAG, "no network connection, nothing can be synced");
        // The user is told here, so a caller that gets false has nothing left to show.
        new MessageDialog(activity).setDialogTitle(android.R.string.dialog_alert_title)
                .setDialogMessage(R.string.aop_no_network_sync).show();
        return false;
    }

    static boolean checkPackageExisted(Context context, String packageName) {
        // Any installed version counts; only NameNotFoundException means the package is absent.
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * A developer switch that forces installs from the update server. No such switch is set in
     * this build, so every mode reads off.
     */
    static boolean isDebugMode(int mode) {
        return false;
    }
}
