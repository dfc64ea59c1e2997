/*
 * Routes the result of one item's metadata load back to its Audio570747 owner. A successful load
 * passes the item and its TrackMetadata to showTrackInfo. A failure can only record the source URL
 * in the owner's lastBadHtml field and never reaches the UI.
 */
package com.car.insurance.music.kenny.g;

/**
 * Callback for one item's metadata request. On success it passes that item on with the metadata.
 */
final class Audio570747LoadCallback implements MetadataLoader.LoadCallback {
	Audio570747LoadCallback(Audio570747 par1, AudioItem par2) {
		outer = par1;
		item = par2;
	}

	@Override
	public final void onLoaded(TrackMetadata md) {
		outer.showTrackInfo(item, md);
	}

	@Override
	public final void onError(String urlRetrievedFrom, int errorCode) {
		// Only codes -3 and -1 store the URL in lastBadHtml. Any other code has no effect.
		switch (errorCode) {
			case -3:
			case -1:
				outer.lastBadHtml = urlRetrievedFrom;
				break;

			default:
				break;
		}
	}

	private final Audio570747        outer;
	private final AudioItem item;
}
