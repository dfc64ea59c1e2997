/*
 * Closes dialog 3, stops the spinner and fills the activity's track fields from the item's title
 * and description alone, with artist, album, year and shoutcast left blank. It then refreshes the
 * views and shows dialog 2.
 */
package com.car.insurance.music.kenny.g;

final class ClearTrackInfoRunnable implements Runnable {
	final Audio570735 activity;
	final AudioItem item;
	
	ClearTrackInfoRunnable(Audio570735 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		
		activity.clearTrackInfo();
		activity.stopRefreshSpinner();
		
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
