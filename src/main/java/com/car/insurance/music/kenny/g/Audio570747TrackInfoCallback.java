/*
 * Fills Audio570747's public track info fields for one item when its TrackInfo arrives, then opens
 * dialog 2. The callback writes straight into the owner's fields, so refreshTrackInfoFields has to
 * run after every field has been assigned.
 */
package com.car.insurance.music.kenny.g;

final class Audio570747TrackInfoCallback implements TrackInfoCallback {
	Audio570747TrackInfoCallback(Audio570747 par1, AudioItem par2) {
		outer = par1;
		item = par2;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown. A null trackInfo fills artist, album and
		// year with blanks rather than leaving old values.
		outer.removeDialog(3);
		outer.resetTrackInfoView();
		outer.trackInfoTitle = item.title;
		if(trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// trackInfoShoutcast is cleared whether or not trackInfo is null, so a stream value from
		// an earlier item never carries over to this one.
		outer.trackInfoShoutcast = "";
		// Title and description always come from the item, not from trackInfo.
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoFields();
		// The flag is set before showDialog(2).
		outer.showingTrackInfo = true;
		outer.stopRefreshAnimation();
		outer.showDialog(2);
	}

	private final Audio570747        outer;
	private final AudioItem item;
}
