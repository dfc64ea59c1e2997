/*
 * Passes metadata results for one audio item to Audio570740. Loaded metadata goes to
 * showTrackInfo, and error codes -3 or -1 store the error text in lastBadHtml.
 */
package com.car.insurance.music.kenny.g;

final class ItemPlaylistCallback implements MetadataLoader.LoadCallback
{
	final Audio570740 audio;
	final AudioItem item;
	
    ItemPlaylistCallback(Audio570740 audio, AudioItem item)
    {
    	this.audio = audio;
    	this.item = item;
    }
	
	@Override
    public final void onLoaded(TrackMetadata result)
    {
		this.audio.showTrackInfo(this.item, result);
    }
    
    @Override
    public final void onError(String error, int errorCode)
    {
		if(errorCode == -3 || errorCode == -1)
		{
			audio.lastBadHtml = error;
		}
    }
}
