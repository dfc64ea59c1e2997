/*
 * Removes dialog 3 from its owner and shows a long toast saying track info could not be fetched.
 */
package com.car.insurance.music.kenny.g;

import android.widget.Toast;

final class Audio570549ShowError implements Runnable{
	final Audio570549 owner;
	Audio570549ShowError(Audio570549 audio) {
		owner = audio;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
