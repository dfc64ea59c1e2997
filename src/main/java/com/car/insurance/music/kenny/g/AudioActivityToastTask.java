/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained; as a Runnable,
 * it runs on whatever thread the caller posts it to.
 */
package com.car.insurance.music.kenny.g;

import android.widget.Toast;

final class AudioActivityToastTask implements Runnable {
    final Audio570539 activity;

    AudioActivityToastTask(Audio570539 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
