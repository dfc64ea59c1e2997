/*
 * Opens Audio570542's info dialog from the item alone: title and description come from the item,
 * and artist, album, year and shoutcast are blanked. Dialog 3 is closed, access$4500 and
 * access$4700 are called before the writes, and access$4300 after them.
 */
package com.car.insurance.music.kenny.g;

final class Audio570542FallbackRunnable implements Runnable
{
	final Audio570542 activity;
	
	final AudioItem item;
	
	Audio570542FallbackRunnable(Audio570542 activity, AudioItem audioItem)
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
		Audio570542.access$4500(this.activity);
		Audio570542.access$4700(this.activity);
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		// Runs only after all six fields are written, so it sees this item's values.
		Audio570542.access$4300(this.activity);
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
