package com.car.insurance.music.kenny.g;

/**
 * Shows the track info dialog once the track info is loaded.
 */
final class TrackInfoCallback implements TrackInfoListener {
    private final Audio570758 activity;
    private final AudioItem item;

    TrackInfoCallback(Audio570758 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		
		// Track info is loaded. Stop displaying the progress dialog.
		activity.removeDialog(3);

		// Reset the strings
		activity.resetTrackInfo();
		activity.trackInfoTitle = item.title;
		
		// Title and description always come from the item. With null track info, artist, album and
		// year stay blank.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		activity.refreshTrackInfoViews();
        
		activity.showingTrackInfo = true;
		
		activity.prepareTrackInfoDialog();
        // The dialog is shown only after the fields and views are refreshed, so it displays the
        // new values.
        activity.showDialog(2);
	}

}
