/*
 * Shows dialog 2 for an Audio570739 item when no track info is applied. The view is reset and the
 * animation stopped, then the fields are filled from the item and blanks.
 */
package com.car.insurance.music.kenny.g;

/**
 * Selects the item without track info: only the title and description are filled, and the other fields
 * are blank.
 */
final class Audio570739FallbackRunnable implements Runnable  {

	final Audio570739 outer;
	final AudioItem audioItem;

	Audio570739FallbackRunnable(Audio570739 outer, AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		// 3 is the loading dialog, 2 the selected item dialog
		outer.removeDialog(3);
		outer.resetTrackInfoView();
		// Here stopRefreshAnimation runs before the selected fields are set, unlike in the info
		// callback.
		outer.stopRefreshAnimation();
		outer.trackInfoTitle = audioItem.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;
		// Called only once all six fields hold their new values.
		outer.refreshTrackInfoFields();
		// The flag is true before showDialog(2) runs.
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}
