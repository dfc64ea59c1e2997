package com.car.insurance.music.kenny.g;

/**
 * Fills the track fields from trackInfo and then shows dialog 2 after removing dialog 3.
 */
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
        audio.pauseAVSync();
        audio.trackTitle = item.title;
        // A null trackInfo blanks the metadata instead of keeping values from the previous track.
        if(trackInfo != null){
            audio.metadataTitle = trackInfo.title;
            audio.metadataArtist = trackInfo.artist;
            audio.metadataDescription = trackInfo.description;
        } else {
            audio.metadataTitle = "";
            audio.metadataArtist = "";
            audio.metadataDescription = "";
        }
        // Cleared even when track info is present.
        audio.metadataComment = "";
        audio.trackAlbum = item.album;
        audio.updateTitle();
        audio.trackInfoShown = true;
        audio.prepareAVSync();
        audio.showDialog(2);
    }
}
