/*
 * Gives clients of a local service a weak handle to it, so holding the binder does not keep the
 * service alive.
 */
package com.car.insurance.music.kenny.g;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's local services. Clients reach the service through serviceRef.
 */
public class LocalBinder extends Binder {

    /**
     * get() returns null once the service has been collected, so callers must check for null.
     */
    public final WeakReference serviceRef;

    public LocalBinder(Object service) {
        serviceRef = new WeakReference<>(service);
    }
}
