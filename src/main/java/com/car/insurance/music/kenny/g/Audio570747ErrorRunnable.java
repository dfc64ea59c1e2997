/*
 * Error path for an Audio570747 screen. It closes dialog 3 and shows a long toast, with no track
 * field changed.
 */
package com.car.insurance.music.kenny.g;

import android.widget.Toast;

final class Audio570747ErrorRunnable implements Runnable {
	Audio570747ErrorRunnable(Audio570747 par1) {
		outer = par1;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Dialog 3 is removed before the toast appears. A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

	private final Audio570747 outer;
}
