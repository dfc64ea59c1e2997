/*
 * Forwards loaded metadata with the stored item to showTrackInfo on the activity.
 */
package com.car.insurance.music.kenny.g;

final class TrackMetadataCallback implements MetadataLoader.LoadCallback {

	final Audio570548 activity;

	final AudioItem item;

	TrackMetadataCallback(Audio570548 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onHtmlReceived(String html, int item) {
		// The int parameter hides the item field; only -3 and -1 store the html, replacing
		// lastBadHtml.
		if (item == -3 || item == -1) {
			activity.lastBadHtml = html;
		}
	}
}
