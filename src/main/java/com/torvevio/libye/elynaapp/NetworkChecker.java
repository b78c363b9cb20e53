package com.torvevio.libye.elynaapp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the network can be used. init must run first (AudioCacheService.onCreate does).
 */
public class NetworkChecker {

    private static ConnectivityManager connectivityManager;

    static void init(Context context) {
        connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * True when there is an active, connected network.
     */
    public static boolean isAvailable() {
        NetworkInfo info = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * Downloads are allowed whenever the network is available.
     */
    public static boolean isDownloadAllowed() {
        return isAvailable();
    }
}
