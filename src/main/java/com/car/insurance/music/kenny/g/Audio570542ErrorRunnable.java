package com.car.insurance.music.kenny.g;

import android.widget.Toast;

final class Audio570542ErrorRunnable implements Runnable
{
	final Audio570542 this$0;
	
	Audio570542ErrorRunnable(Audio570542 this$0)
	{
		this.this$0 = this$0;
	}
	
	@Override
	public final void run()
	{
		// Dialog 3 is removed first, then a long toast reports the failure.
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
