/*
 * Runnable that removes the activity's dialog 3 and shows a long toast from the
 * unable_to_get_track_info string.
 */
package com.car.insurance.music.kenny.g;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio570550 outer;
    
    TrackInfoErrorRunnable(Audio570550 audio) {
        outer = audio;
    }
    
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
