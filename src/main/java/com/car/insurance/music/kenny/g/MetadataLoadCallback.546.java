/*
 * Passes loaded metadata for one AudioItem to the owner's showTrackInfo, and stores the error HTML
 * in the owner's lastBadHtml only for status -3 or -1.
 */
package com.car.insurance.music.kenny.g;

final class MetadataLoadCallback implements TrackMetadataLoader.LoadCallback {

	final Audio570546	owner;
	final AudioItem	item;

	MetadataLoadCallback(Audio570546 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackMetadata tm) {
		owner.showTrackInfo(item, tm);
	}

	@Override
	public final void onError(String html, int status) {
		if ((status == -3) || (status == -1)) owner.lastBadHtml = html;
	}

}
