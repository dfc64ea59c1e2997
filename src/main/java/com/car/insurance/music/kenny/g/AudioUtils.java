/*
 * Turns the app's label into text: getAccentColor yields its string resource id and getAppLabel
 * gives back the words.
 */
package com.car.insurance.music.kenny.g;

import android.content.Context;

/**
 * The label shared tracks are announced with when nothing is playing.
 */
public class AudioUtils {

    /**
     * The label key: the string resource id of the app's label, 0 when the label is plain text.
     */
    public static int getAccentColor(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The text for a key from getAccentColor.
     */
    public static String getAppLabel(Context context, int key) {
        // A positive key is a resource id and is read as a string; 0 falls back to the package
        // manager's label.
        if (key > 0) {
            return context.getString(key);
        }
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
