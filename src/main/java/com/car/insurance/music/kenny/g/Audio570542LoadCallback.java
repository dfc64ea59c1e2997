/*
 * Routes a metadata load for one item back to Audio570542. On success the captured item and the
 * TrackMetadata go to access$2900.
 */
package com.car.insurance.music.kenny.g;

final class Audio570542LoadCallback implements MetadataLoader.LoadCallback
{
	final Audio570542 activity;
	
	final AudioItem item;
	
	Audio570542LoadCallback(Audio570542 activity, AudioItem audioItem)
	{
		this.activity = activity;
		this.item = audioItem;
	}
	
	@Override
	public final void onPlaylistLoaded(TrackMetadata metadata)
	{
		Audio570542.access$2900(this.activity, this.item, metadata);
	}
	
	/**
	 * Nothing is shown on failure; at most lastBadHtml changes.
	 */
	@Override
	public final void onLoadError(String html, int errorCode)
	{
		// Only error codes -3 and -1 keep the returned page text in lastBadHtml; any other code
		// leaves the previous value in place.
		if (errorCode == -3 || errorCode == -1)
			this.activity.lastBadHtml = html;
	}
}
