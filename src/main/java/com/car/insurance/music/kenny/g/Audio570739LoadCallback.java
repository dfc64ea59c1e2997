/*
 * Ties a metadata load to one Audio570739 item: a result is handed to showTrackInfo with that
 * item, and an error may record its text.
 */
package com.car.insurance.music.kenny.g;

final class Audio570739LoadCallback implements MetadataLoader.LoadCallback  {

	final Audio570739 outer;
	final AudioItem audioItem;

	Audio570739LoadCallback(Audio570739 outer, AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onLoaded(TrackMetadata metadata) {
		// The stored item is passed with the metadata so the two arrive together.
		outer.showTrackInfo(audioItem, metadata);
	}

	@Override
	public final void onError(String errorMessage, int errorCode) {
		// Only error codes -3 and -1 record the message; every other error code is ignored.
		if (errorCode == -3 || errorCode == -1) {
			outer.lastBadHtml = errorMessage;
		}
	}

}
