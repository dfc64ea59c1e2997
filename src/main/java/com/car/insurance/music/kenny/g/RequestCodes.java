/*
 * An atomic counter starting at 1 hands out increasing ints, so concurrent callers get distinct
 * codes until the int wraps.
 */
package com.car.insurance.music.kenny.g;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, unique within the process.
 */
public class RequestCodes {

    private static final AtomicInteger NEXT = new AtomicInteger(1);

    public static int next() {
        return NEXT.getAndIncrement();
    }
}
