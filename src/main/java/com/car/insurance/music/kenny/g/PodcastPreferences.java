/*
 * Reads the default shared preferences on every call, with no caching.
 */
package com.car.insurance.music.kenny.g;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's playback preferences.
 */
public class PodcastPreferences {

    private static final String PLAYER_TYPE = "PLAYER_TYPE";

    /**
     * How remote tracks are played; STREAM unless the preference says otherwise.
     */
    public static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException when the stored string names no constant, and
        // with STREAM the only constant, any other value fails.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
