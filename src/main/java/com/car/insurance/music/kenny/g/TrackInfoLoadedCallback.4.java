/*
 * When track info arrives, closes dialog 3, fills the activity's track fields from the item and
 * the loaded info, refreshes the views, stops the spinner and shows dialog 2. A null TrackInfo
 * leaves artist, album and year empty, so the dialog still opens with the item's title and
 * description.
 */
package com.car.insurance.music.kenny.g;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio570735 activity;
	final AudioItem item;
	
	TrackInfoLoadedCallback(Audio570735 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
		
	@Override
	public final void onTrackInfoLoaded(TrackInfo ti) {
		
		activity.removeDialog(3);
		
		activity.clearTrackInfo();
		
		activity.trackInfoTitle = item.title;
		if (ti != null) {
			activity.trackInfoArtist = ti.artist;
			activity.trackInfoAlbum = ti.album;
			activity.trackInfoYear = ti.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		
		activity.showingTrackInfo = true;
		
		activity.stopRefreshSpinner();
		
		activity.showDialog(2);
	}
}
