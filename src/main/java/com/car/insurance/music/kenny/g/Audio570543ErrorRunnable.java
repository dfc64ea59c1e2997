package com.car.insurance.music.kenny.g;

import android.widget.Toast;

final class Audio570543ErrorRunnable implements Runnable
{
	final Audio570543 this$0;
	
	Audio570543ErrorRunnable(Audio570543 this$0)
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
