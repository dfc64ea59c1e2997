/*
 * Reports connectivity by asking the system ConnectivityManager for the active network each time
 * it is called. Both public checks go through hasConnection, either with a specific network type
 * or with the ANY wildcard.
 */
package com.car.insurance.music.kenny.g;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The two gates the cache-sync tasks read: whether Wi-Fi is connected, and whether any network
 * is. Without the application Context (StorageHelper.appContext) no network counts as connected.
 */
public class NetworkState {

    /**
     * Wildcard for hasConnection. With it the type test is skipped, so any connected active
     * network counts.
     */
    private static final int ANY = -1;

    public static boolean isWifi() { return hasConnection(ConnectivityManager.TYPE_WIFI); }

    public static boolean isDownloadAllowed() { return hasConnection(ANY); }

    private static boolean hasConnection(int type) {
        Context context = StorageHelper.appContext;
        if (context == null) return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network both end as null info, which reads as not
        // connected.
        NetworkInfo info = (cm != null ? cm.getActiveNetworkInfo() : null);
        return info != null && info.isConnected() && (type == ANY || info.getType() == type);
    }
}
