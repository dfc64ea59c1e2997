/*
 * Applies fetched track info for one Audio570731 item. It replaces dialog 3 with dialog 2 after
 * resetting the view and filling the six trackInfo fields from the item and the result.
 */
package com.car.insurance.music.kenny.g;

final class Audio570731TrackInfoCallback implements TrackInfoCallback {
    final Audio570731 activity;
    final AudioItem audioItem;
    
    Audio570731TrackInfoCallback(Audio570731 audio570731, AudioItem item) {
		activity=audio570731;
        audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.resetTrackInfoView();
        activity.trackInfoTitle = audioItem.title;
        // With no track info, artist, album and year become empty strings rather than null.
        if (trackInfo != null) {
        	activity.trackInfoArtist = trackInfo.artist;
        	activity.trackInfoAlbum = trackInfo.album;
        	activity.trackInfoYear = trackInfo.year;
        } else {
        	activity.trackInfoArtist = "";
        	activity.trackInfoAlbum = "";
        	activity.trackInfoYear = "";
        }
        // The shoutcast field is blank on both branches.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.refreshTrackInfoFields();
        // Set only after every field is filled, and before dialog 2 is shown.
        activity.showingTrackInfo = true;
        // stopRefreshAnimation runs after the fields are filled here, the reverse of the fallback
        // runnable's order.
        activity.stopRefreshAnimation();
        activity.showDialog(2);
    }
}
