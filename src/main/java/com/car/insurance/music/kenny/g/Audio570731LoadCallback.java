/*
 * Ties a metadata load to one Audio570731 item. A result goes to showTrackInfo together with that
 * item, and an error at most records its text.
 */
package com.car.insurance.music.kenny.g;

final class Audio570731LoadCallback implements MetadataLoader.LoadCallback {
    final Audio570731 activity;
    final AudioItem audioItem;
    
    Audio570731LoadCallback(Audio570731 audio570731, AudioItem item) {
		activity=audio570731;
        audioItem = item;
    }

    @Override
    public final void onLoaded(TrackMetadata feedListener) {
    	// The item given at construction is passed along, so the result arrives paired with its
    	// item.
    	activity.showTrackInfo(audioItem, feedListener);
    }

    @Override
    public final void onError(String str, int val) {
        // Only error codes -3 and -1 store the text in lastBadHtml; other codes are ignored.
        if (val == -3 || val == -1)
        {
        	activity.lastBadHtml = str;
        }
    }

}
