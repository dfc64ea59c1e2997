/*
 * Routes a metadata load for one item back to Audio570543. onLoaded passes the captured item and
 * the TrackMetadata to showTrackInfo, and onError shows nothing and at most updates lastBadHtml.
 */
package com.car.insurance.music.kenny.g;

final class Audio570543LoadCallback implements MetadataLoader.LoadCallback
{
	final Audio570543 activity;
	
	final AudioItem item;
	
	Audio570543LoadCallback(Audio570543 activity, AudioItem audioItem)
	{
		this.activity = activity;
		this.item = audioItem;
	}
	
	@Override
	public final void onLoaded(TrackMetadata metadata)
	{
		this.activity.showTrackInfo(this.item, metadata);
	}
	
	@Override
	public final void onError(String html, int errorCode)
	{
		// Only error codes -3 and -1 keep the returned page text in lastBadHtml; any other code
		// leaves the previous value in place.
		if (errorCode == -3 || errorCode == -1)
			this.activity.lastBadHtml = html;
	}
}
