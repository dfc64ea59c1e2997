/*
 * Error path for an Audio570739 screen. It removes dialog 3 and shows a long toast without
 * touching the track fields or showingTrackInfo.
 */
package com.car.insurance.music.kenny.g;

import android.widget.Toast;

/**
 * Dismisses the loading dialog and reports the failure; no item is selected.
 */
final class Audio570739ErrorRunnable implements Runnable  {

	final Audio570739 outer;

	Audio570739ErrorRunnable(Audio570739 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		// 3 is the loading dialog
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
