/*
 * Provides two stateless checks on the device: whether external storage is mounted for writing,
 * and whether any non-loopback network interface is up.
 */
package com.zenvinia.quranpage30;

import android.os.Environment;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class ConnectionUtils {
    /** External storage, where downloads are kept, is mounted for reading and writing. */
    public static boolean isStorageAvailable() {
        // Only MEDIA_MOUNTED passes; read-only media (MEDIA_MOUNTED_READ_ONLY) and removed or
        // shared storage all return false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Some network interface other than loopback is up. */
    public static boolean isNetworkAvailable() {
        try {
            // An interface that is up need not reach the internet: Wi-Fi that is joined but has no
            // route still counts as available.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) return true;
            }
        } catch (SocketException e) {
            // no interface can be read: treated as offline
        }
        return false;
    }
}
