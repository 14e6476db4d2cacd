/*
 * Answers whether the active network is connected, using a static context that must be set before
 * the first call.
 */
package com.zenvinia.quranpage30;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Whether the device is online. AudioCacheService hands it the application context in onCreate. */
final class NetworkUtils {
    /**
     * Stays null until AudioCacheService sets it, so isConnected may only be called after that.
     */
    static Context context;

    static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // No active network, or one that is still connecting, counts as offline.
        return network != null && network.isConnected();
    }
}
