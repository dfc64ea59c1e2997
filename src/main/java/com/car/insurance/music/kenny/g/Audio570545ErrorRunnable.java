/*
 * Signals a failed track-info lookup on Audio570545 by showing unable_to_get_track_info without
 * touching the info fields.
 */
package com.car.insurance.music.kenny.g;

import android.widget.Toast;

final class Audio570545ErrorRunnable implements Runnable
{
 final Audio570545 audio;

 Audio570545ErrorRunnable(Audio570545 audio)
 {
    this.audio = audio;
 }

 @Override
 public final void run()
 {
    // Dialog 3 is removed, and no info dialog is shown afterwards.
    audio.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
 }
}
