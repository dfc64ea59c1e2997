/*
 * Dismisses dialog 3 on the owner, then shows a long toast saying track info could not be fetched.
 */
package com.car.insurance.music.kenny.g;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio570742 owner;

    TrackInfoErrorTask(Audio570742 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
