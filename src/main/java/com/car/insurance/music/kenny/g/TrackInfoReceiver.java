package com.car.insurance.music.kenny.g;

/**
 * Callback for receiving track info.
 * 
 */
final class TrackInfoReceiver implements TrackInfoCallback
{
	final Audio570745 activity;
	final AudioItem item;
	
	/**
	 * Constructor.
	 * 
	 * @param theActivity
	 *            the activity. Must not be <code>null</code>.
	 * @param theItem
	 *            the {@link AudioItem} to update. Must not be <code>null</code>.
	 */
	TrackInfoReceiver(final Audio570745 theActivity, final AudioItem theItem)
	{
		this.activity = theActivity;
		this.item = theItem;
	}

	@Override
	public final void onTrackInfoReceived(final TrackInfo info)
	{
		// Dialog 3 is removed before dialog 2 is shown at the end.
		activity.removeDialog(3);

		activity.hideStreamLink();
		activity.trackInfoTitle = item.title;

		// A null info still shows the dialog. Artist, album and year are blanked so values from an
		// earlier track do not remain.
		if (info != null)
		{
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		Audio570745.showTrackInfoButton(activity);
		activity.showingTrackInfo = true;
		Audio570745.enableSleepTimer(activity);

		activity.showDialog(2);
	}
}
