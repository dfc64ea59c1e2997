package com.car.insurance.music.kenny.g;

import android.widget.Toast;

/**
 * A task to run on the UI thread that shows a toast message when no track info is available.
 * 
 */
final class ToastOnFailure implements Runnable
{
	final Audio570745 activity;
	
	/**
	 * Constructor.
	 * 
	 * @param theActivity
	 *            the activity. Must not be <code>null</code>.
	 */
	ToastOnFailure(final Audio570745 theActivity)
	{
		activity = theActivity;
	}
	
	@Override
	public final void run()
	{
		// Dialog 3 is removed before the toast. Unlike the other tasks, no dialog is shown
		// afterwards.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
