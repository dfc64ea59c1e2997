/*
 * A contract for a cancellable cache job: one thread cancels and the worker polls.
 */
package com.car.insurance.music.kenny.g;

/**
 * A cache load or save that another thread may cancel. The worker polls isCancelled.
 */
public interface CacheTask {

    void cancel();

    boolean isCancelled();
}
