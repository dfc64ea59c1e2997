/*
 * Shows the track info dialog using only the playlist item: it drops dialog 3, clears and prepares
 * the fields, then fills them and shows dialog 2.
 */
package com.car.insurance.music.kenny.g;

final class FallbackTrackInfoRunnable implements Runnable {

	final Audio570548 activity;

	final AudioItem item;

	FallbackTrackInfoRunnable(Audio570548 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {

		activity.removeDialog(3);				
		activity.clearPreviousTrackInfo();
		activity.prepareTrackInfoDialog();

		// Only title and description come from the item; the rest are set to empty strings.
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.refreshTrackInfoFields();

		activity.showingTrackInfo = true;

		activity.showDialog(2);
	}
}
