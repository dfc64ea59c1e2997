/*
 * Shows dialog 2 for an Audio570747 item without fetched metadata. It resets the view and stops
 * the animation, then fills the fields from the item.
 */
package com.car.insurance.music.kenny.g;

final class Audio570747FallbackRunnable implements Runnable {
	Audio570747FallbackRunnable(Audio570747 par1, AudioItem par2) {
		outer = par1;
		item = par2;
	}

	@Override
	public final void run() {
		// This fallback shows only the item's own title and description, with every other field
		// blank.
		outer.removeDialog(3);
		outer.resetTrackInfoView();
		// stopRefreshAnimation runs before the fields are assigned, the same order as in the other
		// fallback runnables.
		outer.stopRefreshAnimation();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoFields();
		// The flag is set before showDialog(2) runs.
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	private final Audio570747        outer;
	private final AudioItem item;
}
