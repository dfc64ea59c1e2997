/*
 * A load callback that passes the loaded metadata, with its item, to the activity's loadTrackInfo.
 */
package com.car.insurance.music.kenny.g;

final class TrackLoadListener implements TrackInfoLoader.LoadCallback {
	final Audio570724 activity;
	final AudioItem item;
	TrackLoadListener(Audio570724 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackMetadata metadata) {
		activity.loadTrackInfo(item, metadata);
	}

	@Override
	public final void onResponse(String html, int responseCode) {
		// Only response codes -3 and -1 keep the html in lastBadHtml; other codes are ignored.
		if (responseCode == -3 || responseCode == -1) {
			activity.lastBadHtml = html;
		}
	}
}
