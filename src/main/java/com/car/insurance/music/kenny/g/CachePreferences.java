package com.car.insurance.music.kenny.g;

/**
 * Whether the audio cache may keep files (external storage is mounted) and whether queued
 * downloads may start (a network is connected). No setting overrides them.
 */
public class CachePreferences {

    public static boolean isCacheEnabled() {
        return StorageHelper.isAvailable();
    }

    public static boolean isAutoQueueEnabled() {
        return NetworkState.isOnline();
    }
}
