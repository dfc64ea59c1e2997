package com.car.insurance.music.kenny.g;

/**
 * Gives the same display as TrackInfoReadyCallback with no track info. Here stopRefreshAnimation runs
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
        audio.resetTrackInfoView();
        audio.stopRefreshAnimation();
        // No track info available: show the item with empty metadata
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoFields();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
