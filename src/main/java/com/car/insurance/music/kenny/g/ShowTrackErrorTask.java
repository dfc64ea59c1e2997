/*
 * A Runnable that removes dialog 3 on the activity and shows the unable_to_get_track_info string
 * as a long toast.
 */
package com.car.insurance.music.kenny.g;

import android.widget.Toast;

final class ShowTrackErrorTask implements Runnable {
	final Audio570724 activity;
	ShowTrackErrorTask(Audio570724 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast toast = Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
