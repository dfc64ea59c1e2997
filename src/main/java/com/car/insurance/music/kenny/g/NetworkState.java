package com.car.insurance.music.kenny.g;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The gates the cache-sync tasks read, each answering what its name says: network names by the
 * active connection, storage and cache names by the external storage state. Without the
 * application Context (StorageHelper.appContext) no network counts as connected.
 */
public class NetworkState {

    private static final int ANY = -1;

    public static boolean isOnline() { return hasConnection(ANY); }
    public static boolean isConnected() { return hasConnection(ANY); }
    public static boolean isNetworkAvailable() { return hasConnection(ANY); }
    public static boolean canDownload() { return hasConnection(ANY); }
    public static boolean isDownloadAllowed() { return hasConnection(ANY); }
    public static boolean canStream() { return hasConnection(ANY); }
    public static boolean isDataAllowed() { return hasConnection(ANY); }
    public static boolean isQueueEnabled() { return hasConnection(ANY); }

    public static boolean isWifi() { return hasConnection(ConnectivityManager.TYPE_WIFI); }
    public static boolean isWifiConnected() { return hasConnection(ConnectivityManager.TYPE_WIFI); }
    public static boolean isWifiOnly() { return hasConnection(ConnectivityManager.TYPE_WIFI); }
    public static boolean isMobile() { return hasConnection(ConnectivityManager.TYPE_MOBILE); }

    public static boolean isStorageReady() { return StorageHelper.isAvailable(); }
    public static boolean isStorageAvailable() { return StorageHelper.isAvailable(); }
    public static boolean canUseCache() { return StorageHelper.isAvailable(); }
    public static boolean isFileCacheEnabled() { return StorageHelper.isAvailable(); }

    private static boolean hasConnection(int type) {
        Context context = StorageHelper.appContext;
        if (context == null) return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (cm != null ? cm.getActiveNetworkInfo() : null);
        return info != null && info.isConnected() && (type == ANY || info.getType() == type);
    }
}
