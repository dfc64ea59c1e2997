/*
 * Fills and shows the track info dialog when track info arrives: it drops dialog 3, clears old
 * values, and copies title and description from the playlist item and artist, album and year from
 * the result.
 */
package com.car.insurance.music.kenny.g;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

	final Audio570548 activity;

	final AudioItem item;

	TrackInfoLoadedCallback(Audio570548 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		activity.removeDialog(3);				
		activity.clearPreviousTrackInfo();

		activity.trackInfoTitle = item.title;

		// A null result is allowed and leaves artist, album and year as empty strings.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		// TODO complete this from Shoutcast info if available
		activity.trackInfoShoutcast = "";

		// use description parsed from the playlist
		activity.trackInfoDescription = item.description;

		activity.refreshTrackInfoFields();

		activity.showingTrackInfo = true;

		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
