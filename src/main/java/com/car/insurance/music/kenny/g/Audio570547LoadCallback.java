/*
 * Routes a metadata load for one item back to Audio570547. onLoaded passes the captured item and
 * the metadata to showTrackInfo, and onError shows nothing.
 */
package com.car.insurance.music.kenny.g;

final class Audio570547LoadCallback implements MetadataLoader.LoadCallback
{
	final Audio570547 outer;
	final AudioItem item;
	
	Audio570547LoadCallback(Audio570547 audio, AudioItem item)
	{
		this.outer = audio;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(TrackMetadata m) {
		outer.showTrackInfo(item, m);
	}
	
	@Override
	public final void onError(String error, int errorType) {
		// Only error types -3 and -1 are kept in lastBadHtml; others are ignored.
		if (errorType == -3 || errorType == -1)
			outer.lastBadHtml = error;
	}
}
