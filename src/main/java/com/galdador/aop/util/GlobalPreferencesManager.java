/*
 * Wraps one private SharedPreferences file in static helpers, so callers pass a Context and a key
 * and never hold the preferences object; every helper reopens the same named file through get.
 */
package com.galdador.aop.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The preference store shared with the CCD service: values such as the cloud user id and the
 * queued external camera paths that both the SDK and the service read. It is one named
 * SharedPreferences file, so every caller in the process sees the same values.
 */
public final class GlobalPreferencesManager {

    private static final String PREFERENCES_NAME = "com.galdador.ccd.global_preferences";

    private GlobalPreferencesManager() {
    }

    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void remove(Context context, String key) {
        get(context).edit().remove(key).apply();
    }

    /**
     * apply() updates the in-memory values at once and writes to disk in the background, so a read
     * right after sees the new value.
     */
    public static void putString(Context context, String key, String value) {
        get(context).edit().putString(key, value).apply();
    }

    /**
     * Throws ClassCastException when the key holds a value of another type, such as one stored by
     * putString.
     */
    public static long getLong(Context context, String key, long defValue) {
        return get(context).getLong(key, defValue);
    }
}
