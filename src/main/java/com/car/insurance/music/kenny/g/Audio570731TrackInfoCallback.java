package com.car.insurance.music.kenny.g;

final class Audio570731TrackInfoCallback implements TrackInfoCallback {
    final Audio570731 this$0;
    final AudioItem val$audioItem;
    
    Audio570731TrackInfoCallback(Audio570731 audio570731, AudioItem item) {
		this$0=audio570731;
        val$audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        this$0.resetTrackInfoView();
        this$0.trackInfoTitle = val$audioItem.title;
        // With no track info, artist, album and year become empty strings rather than null.
        if (trackInfo != null) {
        	this$0.trackInfoArtist = trackInfo.artist;
        	this$0.trackInfoAlbum = trackInfo.album;
        	this$0.trackInfoYear = trackInfo.year;
        } else {
        	this$0.trackInfoArtist = "";
        	this$0.trackInfoAlbum = "";
        	this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$audioItem.description;
        this$0.refreshTrackInfoFields();
        // Set only after every field is filled, and before dialog 2 is shown.
        this$0.showingTrackInfo = true;
        this$0.stopRefreshAnimation();
        this$0.showDialog(2);
    }
}
