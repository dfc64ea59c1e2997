/*
 * Same error path for Audio570550: it closes dialog 3 on that owner, then shows a long toast with
 * the unable_to_get_track_info message.
 */
package com.car.insurance.music.kenny.g;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio570550 audio;

    TrackInfoErrorRunnable(final Audio570550 audio){
        this.audio = audio;
    }

    @Override
    public final void run(){
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
