/*
 * Closes dialog 3 on the activity and shows a long toast saying the track info could not be
 * fetched.
 */
package com.car.insurance.music.kenny.g;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio570735 activity;
	
	TrackInfoErrorRunnable(Audio570735 activity) {
		this.activity = activity;
	}
		
	@Override
	public final void run() {
		
		activity.removeDialog(3);
		
		android.widget.Toast.makeText(activity, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
	}
}
