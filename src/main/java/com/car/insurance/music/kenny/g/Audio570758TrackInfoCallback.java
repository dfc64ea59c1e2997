/*
 * Copies one item's title and description, plus artist, album and year from the loaded TrackInfo,
 * into Audio570758's track info fields, then opens dialog 2. It also clears the activity's
 * pendingLoadTask and pendingItem, so the finished fetch is no longer held there.
 */
package com.car.insurance.music.kenny.g;

/**
 * Shows the track info dialog once the track info is loaded.
 */
final class Audio570758TrackInfoCallback implements TrackInfoCallback {
    private final Audio570758 activity;
    private final AudioItem item;

    Audio570758TrackInfoCallback(Audio570758 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		
		// Track info is loaded. Stop displaying the progress dialog.
		activity.removeDialog(3);

		// The fetch is over: clear the pending task and item
		activity.pendingLoadTask = null;
		activity.pendingItem = null;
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
		// The stream field is blanked on both branches, so a value left by an earlier item never
		// shows with this one.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		// New info opens scrolled to the top
		activity.trackInfoScrollY = 0;
        
		activity.showingTrackInfo = true;
		
        // The dialog is shown only after the fields are set, so it displays the new values.
        activity.showDialog(2);
	}

}
