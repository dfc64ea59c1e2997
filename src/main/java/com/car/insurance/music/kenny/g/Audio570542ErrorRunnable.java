/*
 * Signals a failed track-info lookup on Audio570542 by showing unable_to_get_track_info; no info
 * field changes and dialog 2 does not open.
 */
package com.car.insurance.music.kenny.g;

import android.widget.Toast;

final class Audio570542ErrorRunnable implements Runnable
{
	final Audio570542 activity;
	
	Audio570542ErrorRunnable(Audio570542 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void run()
	{
		// Dialog 3 is removed first, then a long toast reports the failure.
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
