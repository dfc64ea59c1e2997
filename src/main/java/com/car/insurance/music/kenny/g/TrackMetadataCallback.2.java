/*
 * Metadata callback bound to one AudioItem: loaded metadata goes straight to showTrackInfo, while
 * an error only stores the response HTML in lastBadHtml, and otherwise does nothing.
 */
package com.car.insurance.music.kenny.g;

final class TrackMetadataCallback implements MetadataLoader.LoadCallback
{
	final Audio570550 outer;
    final AudioItem item;
    
    TrackMetadataCallback(Audio570550 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }
    
    @Override
    public final void onMetadataLoaded(TrackMetadata metadata)
    {
    	outer.showTrackInfo(item, metadata);
    }
    
    @Override
    public final void onLoadError(String html, int errorCode)
    {
    	// Only error codes -3 and -1 keep the response text
    	if (errorCode == -3 || errorCode == -1)
    	{
    		outer.lastBadHtml = html;
    	}
    }
}
