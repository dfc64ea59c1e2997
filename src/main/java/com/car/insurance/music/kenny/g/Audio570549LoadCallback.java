/*
 * Passes metadata loaded for one AudioItem on to its Audio570549 owner; on error status -3 or -1
 * it only stores the failing url in owner.lastCheckedUrl, and other errors are ignored.
 */
package com.car.insurance.music.kenny.g;

final class Audio570549LoadCallback implements MetadataLoader.LoadCallback{
	final Audio570549 owner;
	final AudioItem audioItem;
	Audio570549LoadCallback(Audio570549 audio, AudioItem item) {
		owner = audio;
		audioItem = item;
	}
	@Override
	public final void onLoaded(TrackMetadata trackInfo) {
		owner.onTrackInfoReady(audioItem, trackInfo);
	}
	@Override
	public final void onError(String url, int errorStatus) {
    	if(errorStatus == -3 ||
    			errorStatus == -1){
    		//remember the url that failed with one of these errors
    		owner.lastCheckedUrl = url;
    	}
	}
}
