/*
 * Shows the track info dialog (2) with only the item's own title and description, once the loading
 * dialog is removed, and sets artist, album, year and shoutcast to empty.
 */
package com.car.insurance.music.kenny.g;

final class TrackInfoFallbackRunnable implements Runnable {

	private final Audio570546	owner;
	private final AudioItem	item;

	TrackInfoFallbackRunnable(Audio570546 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.hideTrackInfoLoading();
		owner.updateTrackInfoState();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoViews();
		// Set before showDialog so the dialog is built in the track-info state.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
