/*
 * Shows dialog 2 for an Audio570737 item from its own title and description alone, resetting the
 * view and stopping the refresh animation first.
 */
package com.car.insurance.music.kenny.g;

/**
 * Like Audio570737TrackInfoCallback with no track info. Here stopRefreshAnimation runs before the track fields are set
 * rather than after.
 */
final class Audio570737FallbackRunnable implements Runnable {
	
	final Audio570737 owner;
	final AudioItem item;
	
	Audio570737FallbackRunnable(Audio570737 owner, AudioItem item) 
	{
          this.owner = owner;
          this.item = item;
     }

	@Override
	public final void run() 
	{
		owner.removeDialog(3);
		owner.resetTrackInfoView();
		owner.stopRefreshAnimation();

		owner.trackInfoTitle = item.title;

		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Runs only after every one of the six fields has been assigned.
		owner.refreshTrackInfoFields();

		owner.showingTrackInfo = true;

		owner.showDialog(2);
	}
}
