/*
 * Adds only a type parameter over LocalBinder, passing the service straight to its constructor.
 */
package com.car.insurance.music.kenny.g;

import android.app.Service;

/**
 * Binder for one service of type T.
 */
public class ServiceBinder<T extends Service> extends LocalBinder {

    public ServiceBinder(T service) {
        super(service);
    }
}
