package com.car.insurance.music.kenny.g;

final class TrackInfoHandler implements TrackInfoCallback
{
	final Audio570740 audio;
	final AudioItem item;
	
	TrackInfoHandler(Audio570740 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Dialog 3 is removed first. Null metadata leaves artist, album and year empty rather than
	 * stale. showingTrackInfo is set before stopRefreshAnimation, and dialog 2 is shown last.
	 */
	@Override
	public final void onTrackInfo(TrackInfo metadata)
	{
		this.audio.removeDialog(3);
		this.audio.resetTrackInfoView();
		this.audio.trackInfoTitle = this.item.title;
		if(metadata != null)
		{
			this.audio.trackInfoArtist  = metadata.artist;
			this.audio.trackInfoAlbum   = metadata.album;
			this.audio.trackInfoYear   = metadata.year;
		}
		else
		{
			this.audio.trackInfoArtist  = "";
			this.audio.trackInfoAlbum   = "";
			this.audio.trackInfoYear   = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;

		this.audio.refreshTrackInfoFields();
		this.audio.showingTrackInfo = true;
		this.audio.stopRefreshAnimation();
		this.audio.showDialog(2);
	}
}
