/*
 * Passes loaded metadata, together with its item, to the activity's track-info dialog. On error it
 * opens no dialog and may only record the returned HTML on the activity.
 */
package com.car.insurance.music.kenny.g;

final class TrackMetadataCallback implements MetadataLoader.LoadCallback {
	final Audio570735 activity;
	final AudioItem item;
	
	TrackMetadataCallback(Audio570735 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(TrackMetadata tm) {
		
		activity.showTrackInfoDialog(item, tm);
	}
	
	@Override
	public final void onError(String html, int loadStatus) {
		// Only these two error codes keep the returned page
		if (loadStatus == -3 || loadStatus == -1) {
			activity.lastBadHtml = html;
		}
	}
}
