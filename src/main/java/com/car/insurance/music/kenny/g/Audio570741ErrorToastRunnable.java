package com.car.insurance.music.kenny.g;

import android.widget.Toast;

/** Dismisses the progress dialog and tells the user the track info could not be obtained. */
final class Audio570741ErrorToastRunnable implements Runnable {
	final Audio570741 outer;

	Audio570741ErrorToastRunnable(Audio570741 _outer_) {
		outer = _outer_;
	}

	@Override
	public final void run() {
		// Only dialog 3 is removed. The track info fields and showingTrackInfo are left unchanged.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
