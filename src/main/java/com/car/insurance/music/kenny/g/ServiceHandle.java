/*
 * Declares no methods itself; it only groups the nested StatusListener callback with its key and
 * CacheItem state.
 */
package com.car.insurance.music.kenny.g;

/**
 * Marks a service that clients hold while bound. StatusListener hears cache status changes.
 */
public interface ServiceHandle {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
