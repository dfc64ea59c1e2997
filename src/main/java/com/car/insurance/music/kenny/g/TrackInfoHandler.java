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
	 * Dialog 3 is removed first. Null metadata leaves artist, album and genre empty rather than
	 * stale. infoReady is set before updateDisplayState, and dialog 2 is shown last.
	 */
	@Override
	public final void onTrackInfo(TrackInfo metadata)
	{
		this.audio.removeDialog(3);
		Audio570740.clearTrackInfo(this.audio);
		this.audio.trackTitle = this.item.title;
		if(metadata != null)
		{
			this.audio.trackArtist  = metadata.artist;
			this.audio.trackAlbum   = metadata.album;
			this.audio.trackGenre   = metadata.genre;
		}
		else
		{
			this.audio.trackArtist  = "";
			this.audio.trackAlbum   = "";
			this.audio.trackGenre   = "";
		}
		this.audio.trackComment = "";
		this.audio.itemDetail = this.item.detail;

		Audio570740.refreshTrackView(this.audio);
		this.audio.infoReady = true;
		Audio570740.updateDisplayState(this.audio);
		this.audio.showDialog(2);
	}
}
