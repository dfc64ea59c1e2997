package com.car.insurance.music.kenny.g;

/** Fills the TrackInfo with default values and displays it to the user. */
final class Audio570741FallbackInfoRunnable implements Runnable {
	final Audio570741 outer;
	final AudioItem item;

	Audio570741FallbackInfoRunnable(Audio570741 _outer_, AudioItem _item_) {
		outer = _outer_;
		item = _item_;
	}

	@Override
	public final void run() {
		// dismiss the progress dialog (id 3)
		outer.removeDialog(3);

		// Populate fields with empty values, keeping the item's title and description
		outer.clearTrackInfo();
		// Unlike Audio570741TrackInfoCallback, refreshTrackInfo runs here before the fields are
		// filled and before showingTrackInfo is set.
		outer.refreshTrackInfo();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.applyTrackInfo();
		outer.showingTrackInfo = true;
		// show the track info dialog (id 2)
		outer.showDialog(2);
	}
}
