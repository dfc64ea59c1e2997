package com.car.insurance.music.kenny.g;

import android.widget.Toast;

final class Audio570555ErrorRunnable  implements Runnable {

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // The last argument, 1, is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio570555 this$0;

    Audio570555ErrorRunnable(Audio570555 audioplayer)
    {
        this$0 = audioplayer;
    }
}
