/*
 * Opens Audio570543's info dialog from the item alone. After closing dialog 3 it calls
 * resetTrackInfoView and stopRefreshAnimation, writes title and description from the item, and
 * calls refreshTrackInfoFields. Only then does it set showingTrackInfo and show dialog 2.
 */
package com.car.insurance.music.kenny.g;

final class Audio570543FallbackRunnable implements Runnable
{
	final Audio570543 activity;
	
	final AudioItem item;
	
	Audio570543FallbackRunnable(Audio570543 activity, AudioItem audioItem)
	{
		this.activity = activity;
		this.item = audioItem;
	}
	
	@Override
	public final void run()
	{
		// Every field except title and description is blanked, so dialog 2 shows only what the
		// item itself carries.
		this.activity.removeDialog(3);
		this.activity.resetTrackInfoView();
		this.activity.stopRefreshAnimation();
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		// Runs after all six field writes, so it sees this item's values.
		this.activity.refreshTrackInfoFields();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
