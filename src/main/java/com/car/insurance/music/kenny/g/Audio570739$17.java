package com.car.insurance.music.kenny.g;

final class Audio570739$17 implements TrackInfoCallback  {

	final Audio570739 outer;
	final AudioItem audioItem;

	Audio570739$17(Audio570739 outer, AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onInfoLoaded(TrackInfo info) {
		// 3 is the loading dialog, 2 the selected item dialog
		outer.removeDialog(3);
		outer.onAudioItemLoadingFinished();
		outer.selectedTitle = audioItem.title;
		// A null info still selects the item, with artist, album and genre blank.
		if (info != null) {
			outer.selectedArtist = info.artist;
			outer.selectedAlbum = info.album;
			outer.selectedGenre = info.genre;
		} else {
			outer.selectedArtist = "";
			outer.selectedAlbum = "";
			outer.selectedGenre = "";
		}
		// The comment is always blank on this path.
		outer.selectedComment = "";
		outer.selectedPath = audioItem.path;
		outer.updateSelectedAudioItem();
		outer.itemSelected = true;
		outer.onAudioItemSelected();
		// The dialog is shown last, after every selected field and the itemSelected flag are set.
		outer.showDialog(2);
	}

}
