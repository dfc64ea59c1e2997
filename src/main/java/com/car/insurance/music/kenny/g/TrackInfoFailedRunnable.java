package com.car.insurance.music.kenny.g;

/** Removes dialog 3 and reports that the track info could not be obtained. */
final class TrackInfoFailedRunnable
  implements Runnable
{
  final Audio570749 owner;

	TrackInfoFailedRunnable(Audio570749 audioActivity)
	{
		this.owner = audioActivity;	
	}

  @Override
  public final void run()
  {
			// Display a toast message for track info failure.
			owner.removeDialog(3);
			// On failure only dialog 3 is removed. The info dialog is not shown.
			android.widget.Toast.makeText(
				owner,
				R.string.unable_to_get_track_info,
				android.widget.Toast.LENGTH_LONG).show();
  }
}
