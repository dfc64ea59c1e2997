/*
 * Removes dialog 3 from the given Audio570740 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.car.insurance.music.kenny.g;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audio570740 audio;
	
	TrackInfoErrorRunnable(Audio570740 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info,
					   Toast.LENGTH_LONG).show();
	}
}
