package com.car.insurance.music.kenny.g;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user that the track info could not be loaded.
 */
final class FailedTrackInfoCancelRunnable implements Runnable {
	private final Audio570758 activity;

	FailedTrackInfoCancelRunnable(Audio570758 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
        // Only the progress dialog is closed here. No track info dialog is shown.
        activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
