/*
 * Relays the result of one item's metadata load to Audio570758. Success calls showTrackInfo with
 * the same item this callback was created for. A failure with status -3 or -1 keeps the URL in
 * lastErrorHtml, and any other failure is dropped.
 */
package com.car.insurance.music.kenny.g;

/**
 * Receives the loaded stream info of an item and shows it.
 */
final class Audio570758LoadCallback implements MetadataLoader.LoadCallback {
    private final Audio570758 activity;
    private final AudioItem item;

    Audio570758LoadCallback(Audio570758 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
	public final void onLoaded(TrackMetadata trackMetadata) {
    	activity.showTrackInfo(item, trackMetadata);
	}

    @Override
	public final void onError(String htmlUrl, int statusCode) {
    	// Only status codes -3 and -1 record the URL. Every other failure is ignored.
    	if (statusCode == -3 || statusCode == -1) {
			activity.lastErrorHtml = htmlUrl;
		}
	}
}
