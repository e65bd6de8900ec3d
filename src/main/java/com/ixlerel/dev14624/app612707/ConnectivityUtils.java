/*
 * Static checks that downloads rely on: whether the active network is connected, read through the
 * application context, and whether external storage is mounted.
 */
package com.ixlerel.dev14624.app612707;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Network and storage state, read through the application context.
 */
final class ConnectivityUtils {

    private ConnectivityUtils() {
    }

    private static NetworkInfo activeNetwork() {
        final Context context = AndromoApplication.getAppContext();
        // Before the application context is set there is no network to report, so isAllowed gives
        // false.
        if (context == null) return null;
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    // Whether a network is connected, so downloads may start.
    static boolean isAllowed() {
        final NetworkInfo network = activeNetwork();
        return network != null && network.isConnected();
    }

    static boolean isExternalStorageAvailable() {
        // Only a read-write mount counts; read-only or removed storage gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
