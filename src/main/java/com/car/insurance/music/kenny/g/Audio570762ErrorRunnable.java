/*
 * Runnable for a failed track info fetch on Audio570762. It removes dialog 3 and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.car.insurance.music.kenny.g;

import android.widget.Toast;

final class Audio570762ErrorRunnable implements Runnable
{
    Audio570762ErrorRunnable(Audio570762 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio570762 audio;
}
