/*
 * Answers through ConnectivityManager, looked up again on every call from the stored application
 * context; keeping the application context rather than the caller's avoids holding an activity,
 * and before init the lookup throws NullPointerException.
 */
package com.ixlerel.dev529291.app899475;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the device is online and whether downloads may run now. It keeps the
 * application context it is given by init, which the app calls before any of its parts asks.
 */
public class NetworkUtils {
    private static Context context;

    public static void init(Context context) {
        NetworkUtils.context = context.getApplicationContext();
    }

    private static ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isConnected() {
        final NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when connected through a network that is not metered, so downloads do not use
     * cellular data.
     */
    public static boolean isDownloadAllowed() {
        // Short-circuits, so isActiveNetworkMetered is only asked once a connection exists.
        return isConnected() && !getConnectivityManager().isActiveNetworkMetered();
    }
}
