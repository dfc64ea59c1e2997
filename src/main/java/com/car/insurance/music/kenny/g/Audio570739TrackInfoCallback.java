package com.car.insurance.music.kenny.g;

final class Audio570739TrackInfoCallback implements TrackInfoCallback  {

	final Audio570739 outer;
	final AudioItem audioItem;

	Audio570739TrackInfoCallback(Audio570739 outer, AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// 3 is the loading dialog, 2 the selected item dialog
		outer.removeDialog(3);
		outer.resetTrackInfoView();
		outer.trackInfoTitle = audioItem.title;
		// A null info still selects the item, with artist, album and year blank.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The comment is always blank on this path.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;
		outer.refreshTrackInfoFields();
		outer.showingTrackInfo = true;
		outer.stopRefreshAnimation();
		// The dialog is shown last, after every selected field and the showingTrackInfo flag are set.
		outer.showDialog(2);
	}

}
