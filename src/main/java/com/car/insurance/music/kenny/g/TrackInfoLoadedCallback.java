/*
 * Callback that closes the loading dialog and fills the owner's track-info fields from the
 * AudioItem plus the returned TrackInfo, then opens dialog 2.
 */
package com.car.insurance.music.kenny.g;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

	final Audio570546	owner;
	final AudioItem	item;

	TrackInfoLoadedCallback(Audio570546 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.hideTrackInfoLoading();
		owner.trackInfoTitle = item.title;
		// A null trackInfo gives empty artist, album and year; the title and description always
		// come from the item.
		if (null != trackInfo) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.updateTrackInfoState();
		owner.showDialog(2);
	}

}
