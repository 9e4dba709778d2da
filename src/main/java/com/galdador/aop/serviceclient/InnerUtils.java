/*
 * Static helpers for the service client: storage and package lookups, a screen-size test, and a
 * push of the device's network and sync state to CCD through the current CcdiClient instance.
 */
package com.galdador.aop.serviceclient;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.util.NetworkUtility;

/**
 * Static helpers of the service client.
 */
class InnerUtils {

    private static final String LOG_TAG = "InnerUtils";

    /** Bits of updateNetworkAndSyncSettings' flags: which states to send. */
    private static final int UPDATE_NETWORK_STATE = 1;
    private static final int UPDATE_BACKGROUND_DATA = 2;
    private static final int UPDATE_AUTO_SYNC = 4;

    private InnerUtils() {
    }

    /**
     * The root of the primary external storage, or null when it is not mounted.
     */
    static String getExternalStorageDirectory(Context context) {
        // Only the read-write mounted state passes, so a read-only mount also yields null.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    static boolean isTablet(Context context) {
        // Masks out the size bits of screenLayout; large and xlarge layouts count as tablets,
        // normal and small do not.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The versionName of an installed package, or null when the package is null or not installed.
     */
    static String getPackageVersionName(Context context, String packageName) {
        if (packageName == null) {
            return null;
        }
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            L.w(LOG_TAG, "package not found: " + packageName);
            return null;
        }
    }

    /**
     * Tells CCD, through the current CcdiClient, the device's present state for each bit set in
     * flags: 1 whether only the mobile network is available, 2 the system's background-data
     * setting, 4 the system's master auto-sync switch. CCD is reached through the SDK's own binding
     * whether or not the portal is used, so usePortal does not change the requests. Failures are
     * only logged.
     */
    @SuppressWarnings("deprecation")
    static void updateNetworkAndSyncSettings(Context context, boolean usePortal, int flags) {
        // Uses whatever client is current; with none, nothing is sent and the call returns after a
        // warning.
        CcdiClient client = CcdiClient.getInstance();
        if (client == null) {
            L.w(LOG_TAG, "updateNetworkAndSyncSettings() no CcdiClient");
            return;
        }
        // One try covers all three updates, so an exception from an earlier update skips the later
        // ones and the success log.
        try {
            // Each bit is tested on its own, e.g. flags 5 sends the network state and auto-sync
            // but not background data.
            if ((flags & UPDATE_NETWORK_STATE) != 0) {
                client.updateMobileNetworkState(new NetworkUtility(context).is3GConnected());
            }
            if ((flags & UPDATE_BACKGROUND_DATA) != 0) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // A missing ConnectivityManager is reported as background data allowed.
                client.updateBackgroudDataSyncSettings(cm == null || cm.getBackgroundDataSetting());
            }
            if ((flags & UPDATE_AUTO_SYNC) != 0) {
                client.updateAutoSyncSettings(ContentResolver.getMasterSyncAutomatically());
            }
            L.i(LOG_TAG, "updateNetworkAndSyncSettings() flags = " + flags + ", usePortal = " + usePortal);
        } catch (AcerCloudException e) {
            L.e(LOG_TAG, "updateNetworkAndSyncSettings() " + e.getMessage());
        }
    }
}
