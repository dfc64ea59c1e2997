package com.car.insurance.music.kenny.g;

final class Audio570731LoadCallback implements MetadataLoader.LoadCallback {
    final Audio570731 this$0;
    final AudioItem val$audioItem;
    
    Audio570731LoadCallback(Audio570731 audio570731, AudioItem item) {
		this$0=audio570731;
        val$audioItem = item;
    }

    @Override
    public final void onLoaded(TrackMetadata feedListener) {
    	this$0.showTrackInfo(val$audioItem, feedListener);
    }

    @Override
    public final void onError(String str, int val) {
        // Only error codes -3 and -1 store the text in lastBadHtml; other codes are ignored.
        if (val == -3 || val == -1)
        {
        	this$0.lastBadHtml = str;
        }
    }

}
