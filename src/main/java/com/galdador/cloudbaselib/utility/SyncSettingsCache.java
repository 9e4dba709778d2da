/*
 * Reads a private SharedPreferences file that holds only the camera-roll switch. Call
 * hasCameraRollSwitchKey first, because getCameraRollSwitch returns false both for a stored false
 * and for a missing key. Nothing in this class writes the file.
 */
package com.galdador.cloudbaselib.utility;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A local copy of the CCD sync settings that the PicStream control service keeps, so a settings
 * row can show a state without asking the service. Without a cached key the caller asks the
 * service instead.
 */
public final class SyncSettingsCache {

    private static final String PREFERENCES_NAME = "com.galdador.cloudbaselib.sync_settings_cache";
    private static final String KEY_CAMERA_ROLL_SWITCH = "camera_roll_switch";

    private SyncSettingsCache() {
    }

    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static boolean hasCameraRollSwitchKey(Context context) {
        return get(context).contains(KEY_CAMERA_ROLL_SWITCH);
    }

    public static boolean getCameraRollSwitch(Context context) {
        // A missing key reads as false, the same as a stored false.
        return get(context).getBoolean(KEY_CAMERA_ROLL_SWITCH, false);
    }
}
