/*
 * Copies fetched TrackInfo for one AudioItem into its Audio570549 owner, taking title and
 * description from the item and artist, album and year from the TrackInfo, then refreshes the
 * views and opens dialog 2.
 */
package com.car.insurance.music.kenny.g;

/**
 * Fills in the track info dialog once the track info has been fetched.
 */
final class Audio570549TrackInfoCallback implements TrackInfoCallback {
	final Audio570549 owner;
	final AudioItem audioItem;
	Audio570549TrackInfoCallback(Audio570549 audio, AudioItem item) {
		owner = audio;
		audioItem = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.hideTrackInfoLoading();
		owner.trackInfoTitle = audioItem.title;
		// A null TrackInfo still opens the dialog, with artist, album and year blanked rather than
		// left over from an earlier track.
		if(trackInfo != null){
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}else{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.stopRefreshAnimation();
		owner.showDialog(2);
	}
}
