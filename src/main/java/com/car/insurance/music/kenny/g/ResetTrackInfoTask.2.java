package com.car.insurance.music.kenny.g;

/**
 * A task to run on the UI thread that shows the track info with empty details when no further track information is available.
 * 
 */
final class ResetTrackInfoTask implements Runnable
{
	final Audio570745 activity;
	final AudioItem item;
	
	/**
	 * Constructor.
	 * 
	 * @param theActivity
	 *            the activity. Must not be <code>null</code>.
	 * @param theItem
	 *            the current {@link AudioItem}. Must not be <code>null</code>.
	 */
	ResetTrackInfoTask(final Audio570745 theActivity, final AudioItem theItem)
	{
		this.activity = theActivity;
		this.item = theItem;
	}
	
	@Override
	public final void run()
	{
		// These are the same steps as a null TrackInfo in TrackInfoReceiver, except that the sleep
		// timer is enabled before the fields are set. All fields are filled before showDialog(2).
		activity.removeDialog(3);
		activity.hideStreamLink();
		Audio570745.enableSleepTimer(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio570745.showTrackInfoButton(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
