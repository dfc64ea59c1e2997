/*
 * Error path of an Audio570737 screen. The toast replaces dialog 3, and no track field or
 * showingTrackInfo flag is touched.
 */
package com.car.insurance.music.kenny.g;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast when track info is unavailable.
 */
final class Audio570737ErrorRunnable implements Runnable
{
	final Audio570737 owner;

	Audio570737ErrorRunnable(Audio570737 owner) 
	{
          this.owner = owner;
     }

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner,
				       R.string.unable_to_get_track_info,
				       Toast.LENGTH_LONG).show();
	}
}
