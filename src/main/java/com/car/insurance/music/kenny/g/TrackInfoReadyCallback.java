/*
 * Fills the track-info fields of Audio570554 from an item's title and description plus a
 * TrackInfo's artist, album and year, then closes dialog 3 and shows dialog 2.
 */
package com.car.insurance.music.kenny.g;

final class TrackInfoReadyCallback implements TrackInfoCallback {
    final Audio570554 audio;
    final AudioItem item;

    TrackInfoReadyCallback(final Audio570554 audio, final AudioItem item){
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo){
        audio.removeDialog(3);
        audio.resetTrackInfoView();
        audio.trackInfoTitle = item.title;
        // A null TrackInfo leaves artist, album and year empty, matching ShowTrackInfoRunnable.
        if(trackInfo != null){
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoFields();
        audio.showingTrackInfo = true;
        // Here the refresh animation stops after the fields are refreshed.
        audio.stopRefreshAnimation();
        audio.showDialog(2);
    }
}
