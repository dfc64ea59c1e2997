/*
 * A static holder with one volatile Context shared across threads, plus a check that compares the
 * current external storage state with MEDIA_MOUNTED.
 */
package com.car.insurance.music.kenny.g;

import android.content.Context;
import android.os.Environment;

/**
 * External storage state, and the application Context that the cache classes without a Context
 * of their own (NetworkState, AudioCacheMap) use. AudioCacheService.onCreate
 * sets appContext.
 */
public class StorageHelper {

    /**
     * Volatile so that a value written on one thread is seen by background threads that read it
     * later.
     */
    static volatile Context appContext;

    /**
     * True when external storage is mounted read-write.
     */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
