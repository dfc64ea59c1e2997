/*
 * Turns a millisecond count into a clock string by whole-second division; for example, 3725000 ms
 * is 3725 s, which gives 1 hour, 2 minutes and 5 seconds, so "1:02:05".
 */
package com.car.insurance.music.kenny.g;

import java.util.Locale;

/**
 * Formats a track position or duration.
 */
public class TimeFormatter {

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on. A negative time (unknown length)
     * shows as "0:00".
     */
    public static String format(int ms) {
        // Clamping before dividing also maps values under 1000 ms to zero seconds; the truncating
        // division drops the remaining milliseconds.
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device locale is.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
