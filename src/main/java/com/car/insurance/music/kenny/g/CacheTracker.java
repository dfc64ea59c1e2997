/*
 * Implements CacheTask with one flag that only ever goes from false to true.
 */
package com.car.insurance.music.kenny.g;

/**
 * CacheTask with a flag set on one thread and read by the worker.
 */
public class CacheTracker implements CacheTask {

    /**
     * volatile, so a cancel from one thread shows at the worker's next poll without locking.
     */
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
