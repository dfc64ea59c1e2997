package com.car.insurance.music.kenny.g;

import android.widget.Toast;

final class Audio570731ErrorRunnable implements Runnable {
    final Audio570731 this$0;
    
    Audio570731ErrorRunnable(Audio570731 audio570731) {
		this$0=audio570731;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and a long toast is shown in place of dialog 2.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
