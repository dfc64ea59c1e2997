/*
 * Runnable that removes dialog 3 from Audio570546 and shows the unable_to_get_track_info message
 * as a long toast.
 */
package com.car.insurance.music.kenny.g;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audio570546	owner;

	TrackInfoErrorRunnable(Audio570546 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}

}
