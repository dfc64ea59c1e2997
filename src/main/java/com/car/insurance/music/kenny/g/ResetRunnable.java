package com.car.insurance.music.kenny.g;

final class ResetRunnable implements Runnable
{
	final Audio570740 audio;
	final AudioItem item;
	
	ResetRunnable(Audio570740 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	/**
	 * Same as TrackInfoHandler with no metadata, except that stopRefreshAnimation runs before the
	 * fields are set and before showingTrackInfo becomes true.
	 */
	@Override
	public final void run()
	{
		this.audio.removeDialog(3);
		this.audio.resetTrackInfoView();
		this.audio.stopRefreshAnimation();
		this.audio.trackInfoTitle  = this.item.title;
		this.audio.trackInfoArtist  = "";
		this.audio.trackInfoAlbum   = "";
		this.audio.trackInfoYear   = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.refreshTrackInfoFields();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
