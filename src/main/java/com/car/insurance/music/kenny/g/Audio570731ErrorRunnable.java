/*
 * Reports a failed track-info lookup on an Audio570731 screen. Unlike the fallback runnable, it
 * sets no track fields and leaves showingTrackInfo unchanged.
 */
package com.car.insurance.music.kenny.g;

import android.widget.Toast;

final class Audio570731ErrorRunnable implements Runnable {
    final Audio570731 activity;
    
    Audio570731ErrorRunnable(Audio570731 audio570731) {
		activity=audio570731;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and a long toast is shown in place of dialog 2.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
