/*
 * Signals a failed track-info lookup on Audio570547 by showing unable_to_get_track_info; the info
 * fields and dialog 2 are left alone.
 */
package com.car.insurance.music.kenny.g;

import android.widget.Toast;

final class Audio570547ErrorRunnable implements Runnable
{
	final Audio570547 outer;
	
	Audio570547ErrorRunnable(Audio570547 audio)
	{	
		this.outer = audio;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		// Dialog 3 is removed before the toast, as in the other paths.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
