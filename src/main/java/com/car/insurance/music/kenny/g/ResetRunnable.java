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
	 * Same as TrackInfoHandler with no metadata, except that updateDisplayState runs before the
	 * fields are set and before infoReady becomes true.
	 */
	@Override
	public final void run()
	{
		this.audio.removeDialog(3);
		Audio570740.clearTrackInfo(this.audio);
		Audio570740.updateDisplayState(this.audio);
		this.audio.trackTitle  = this.item.title;
		this.audio.trackArtist  = "";
		this.audio.trackAlbum   = "";
		this.audio.trackGenre   = "";
		this.audio.trackComment = "";
		this.audio.itemDetail = this.item.detail;
		Audio570740.refreshTrackView(this.audio);
		this.audio.infoReady = true;
		this.audio.showDialog(2);
	}
}
