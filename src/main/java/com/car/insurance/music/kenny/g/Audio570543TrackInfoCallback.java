package com.car.insurance.music.kenny.g;

final class Audio570543TrackInfoCallback implements TrackInfoCallback
{
	final Audio570543 this$0;
	
	final AudioItem val$item;
	
	Audio570543TrackInfoCallback(Audio570543 this$0, AudioItem audioItem)
	{
		this.this$0 = this$0;
		this.val$item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before any field is set, and dialog 2 opens only after
		// showingTrackInfo is true.
		this.this$0.removeDialog(3);
		this.this$0.resetTrackInfoView();
		this.this$0.trackInfoTitle = this.val$item.title;
		// A null result still opens the info dialog, with artist, album and year blanked instead
		// of left over from an earlier track.
		if (trackInfo != null)
		{
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.refreshTrackInfoFields();
		this.this$0.showingTrackInfo = true;
		this.this$0.stopRefreshAnimation();
		this.this$0.showDialog(2);
	}
}
