/*
 * Handles a failed lookup for Audio570551; the activity's track-info fields and showingTrackInfo
 * are left as they were.
 */
package com.car.insurance.music.kenny.g;

import android.widget.Toast;

final class Audio570551ErrorRunnable implements Runnable {
    final Audio570551 owner;

    Audio570551ErrorRunnable(Audio570551 audio570551) {
        owner = audio570551;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed, and only a long toast follows; dialog 2 does not open.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
