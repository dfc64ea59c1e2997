/*
 * Repeats a caller's Runnable on the main looper: start posts a loop that reposts itself, and stop
 * clears the flag and removes any pending post.
 */
package com.car.insurance.music.kenny.g;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop(), e.g. to blink the
 * elapsed time while paused.
 */
public class BlinkController {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    /**
     * The tick runs before the repost, so ticks are 500 ms apart plus the time the tick itself
     * takes.
     */
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Starts ticking; does nothing when already started.
     */
    public void start() {
        if (!running) {
            running = true;
            // post rather than postDelayed, so the first tick comes at once on start.
            handler.post(loop);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
