package com.car.insurance.music.kenny.g;

import com.car.insurance.music.kenny.g.TrackMetadataLoader.LoadCallback;

/** Passes loaded track metadata for an item on and keeps the text of failed loads. */
final class Audio570741DownloadCallback implements LoadCallback {
	final Audio570741 outer;
	final AudioItem item;

	Audio570741DownloadCallback(Audio570741 _outer_, AudioItem _item_) {
		outer = _outer_;
		item = _item_;
	}

	@Override
	public final void onLoaded(TrackMetadata metadata) {
		outer.onTrackInfoLoaded(item, metadata);
	}

	/**
	 * Errors with any other status have no effect, and lastBadHtml keeps only the most recent kept
	 * text.
	 */
	@Override
	public final void onError(String text, int status) {
		// keep the text for these error statuses
		if (status == -3 || status == -1)
			outer.lastBadHtml = text;
	}
}
