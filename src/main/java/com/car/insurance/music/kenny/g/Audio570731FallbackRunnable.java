package com.car.insurance.music.kenny.g;

final class Audio570731FallbackRunnable implements Runnable {
    final Audio570731 this$0;
    final AudioItem val$audioItem;
    
    Audio570731FallbackRunnable(Audio570731 audio570731, AudioItem item) {
		this$0=audio570731;
        val$audioItem = item;
    }

    @Override
    public final void run() {
        // Fills the same fields as the track-info callback, but artist, album and year are always
        // empty, and stopRefreshAnimation runs before the fields are set.
        this$0.removeDialog(3);
        this$0.resetTrackInfoView();
        this$0.stopRefreshAnimation();
        this$0.trackInfoTitle = val$audioItem.title;
    	this$0.trackInfoArtist = "";
    	this$0.trackInfoAlbum = "";
    	this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$audioItem.description;
        this$0.refreshTrackInfoFields();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
