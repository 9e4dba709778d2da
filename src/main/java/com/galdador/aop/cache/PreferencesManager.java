/*
 * Static helpers that store boolean flags in the app's default SharedPreferences. Each call
 * fetches the preferences afresh, and putBoolean uses apply, so the disk write is asynchronous
 * while later reads in this process already see it.
 */
package com.galdador.aop.cache;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Per-app flags of the SDK, kept in the calling app's default SharedPreferences.
 */
public final class PreferencesManager {

    private PreferencesManager() {
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }
}
