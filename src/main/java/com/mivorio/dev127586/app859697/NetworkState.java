/*
 * Answers two yes/no questions from static state. One is whether the device has a connected
 * network, using the Context stored by setContext. The other is whether external storage is
 * mounted. Only isAvailable depends on the stored context.
 */
package com.mivorio.dev127586.app859697;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Static checks of the network and the storage the cache uses. The network check needs the
 * application context, which AudioCacheService hands over in onCreate.
 */
public final class NetworkState {
    private static Context context;

    private NetworkState() {
    }

    static void setContext(Context context) {
        // The application context is stored instead of the caller's, so an Activity or Service
        // passed in is not kept alive by this static field.
        NetworkState.context = context.getApplicationContext();
    }

    /**
     * True when a network is connected; false before any context was set.
     */
    public static boolean isAvailable() {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and having no active network both count as unavailable.
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * True when the shared (external) storage the cached files live on is mounted writable.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
