/*
 * Reads the active network once per call through a ConnectivityManager fetched when the object is
 * built, and reduces it to yes/no answers: connected, connected on Wi-Fi, connected on mobile, or
 * connected behind a captive portal. Every check starts from getActiveNetworkInfo, which returns
 * null when the service is missing, and a null there makes the check answer false.
 */
package com.galdador.aop.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Answers questions about the active network, as ConnectivityManager reports it at the moment of
 * each call.
 */
public class NetworkUtility {

    private final ConnectivityManager mConnectivityManager;

    public NetworkUtility(Context context) {
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private NetworkInfo getActiveNetworkInfo() {
        return (mConnectivityManager == null) ? null : mConnectivityManager.getActiveNetworkInfo();
    }

    public boolean isNetworkConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean isWifiConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * True when the active connection is a mobile (cellular) one, i.e. only the mobile network is
     * available.
     */
    public boolean is3GConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * True when the active network is connected but sits behind a captive portal (a hotel or
     * airport login page), so the cloud cannot be reached until the user signs in to it.
     */
    public boolean isWalledGardenConnection() {
        // isNetworkConnected is tested first, so mConnectivityManager is used below only when it
        // is non-null; getActiveNetwork exists only from API 23, so older systems always get false
        // here.
        if (!isNetworkConnected() || Build.VERSION.SDK_INT < 23) {
            return false;
        }
        NetworkCapabilities caps = mConnectivityManager.getNetworkCapabilities(mConnectivityManager.getActiveNetwork());
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);
    }
}
