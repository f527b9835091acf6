/*
 * isConnected returns false until context is set, when no ConnectivityManager is available, or
 * when there is no active network. Otherwise it reports whether the active network is connected.
 */
package com.valtevan.lullabies;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a network connection. AudioCacheService gives it the application context
 * when it is created.
 */
final class NetworkChecker {
    /**
     * Static and shared by all callers; null until assigned.
     */
    static Context context;

    private NetworkChecker() {
    }

    static boolean isConnected() {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }
}
