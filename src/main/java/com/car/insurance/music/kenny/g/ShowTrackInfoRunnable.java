package com.car.insurance.music.kenny.g;

/**
 * Gives the same display as TrackInfoReadyCallback with no track info. Here prepareAVSync runs
 * before the fields are set rather than after.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Audio570554 audio;
    final AudioItem item;

    ShowTrackInfoRunnable(final Audio570554 audio, final AudioItem item){
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run(){
        audio.removeDialog(3);
        audio.pauseAVSync();
        audio.prepareAVSync();
        // No track info available: show the item with empty metadata
        audio.trackTitle = item.title;
        audio.metadataTitle = "";
        audio.metadataArtist = "";
        audio.metadataDescription = "";
        audio.metadataComment = "";
        audio.trackAlbum = item.album;
        audio.updateTitle();
        audio.trackInfoShown = true;
        audio.showDialog(2);
    }
}
