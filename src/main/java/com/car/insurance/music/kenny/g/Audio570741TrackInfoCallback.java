package com.car.insurance.music.kenny.g;

/** Fills the track info fields from the looked-up track info and shows the track info dialog. */
final class Audio570741TrackInfoCallback implements TrackInfoCallback {
	final Audio570741 outer;
	final AudioItem item;

	Audio570741TrackInfoCallback(Audio570741 _outer_, AudioItem _item_) {
		outer = _outer_;
		item = _item_;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// replace the progress dialog (id 3) with the track info
		outer.removeDialog(3);
		// Every field is assigned between clearTrackInfo and applyTrackInfo. Title and description
		// always come from the item, even when trackInfo is null.
		outer.clearTrackInfo();
		outer.trackInfoTitle = item.title;

		// if track info isn't found, populate fields with empty values
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		// no shoutcast value
		outer.trackInfoShoutcast = "";

		// description
		outer.trackInfoDescription = item.description;

		outer.applyTrackInfo();
		outer.showingTrackInfo = true;
		outer.refreshTrackInfo();
		// show the track info dialog (id 2)
		outer.showDialog(2);
	}
}
