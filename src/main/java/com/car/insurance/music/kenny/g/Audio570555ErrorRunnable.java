/*
 * Runs when track info cannot be fetched on an Audio570555 screen. It drops dialog 3 and shows an
 * error toast, leaving the track fields and showingTrackInfo untouched.
 */
package com.car.insurance.music.kenny.g;

import android.widget.Toast;

final class Audio570555ErrorRunnable  implements Runnable {

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // The last argument, 1, is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio570555 activity;

    Audio570555ErrorRunnable(Audio570555 audioplayer)
    {
        activity = audioplayer;
    }
}
