/*
 * A Runnable that removes dialog 3, then fills the activity's track-info fields from the item
 * alone, blanking artist, album, year and shoutcast, and then shows dialog 2.
 */
package com.car.insurance.music.kenny.g;

final class ResetTrackInfoTask implements Runnable {
	final Audio570724 activity;
	final AudioItem item;
	ResetTrackInfoTask(Audio570724 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.restoreOrientation();
		activity.waitForFragmentManager();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTextFields();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
