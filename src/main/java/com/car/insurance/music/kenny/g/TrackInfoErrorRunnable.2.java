/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.car.insurance.music.kenny.g;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audio570548 activity;

	TrackInfoErrorRunnable(Audio570548 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// TODO be more specific with the error
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
