/*
 * A completion listener that copies artist, album and year from the TrackInfo into the activity,
 * or blanks them when info is null. Title and description always come from the item. It then
 * removes dialog 3, restores orientation and shows dialog 2.
 */
package com.car.insurance.music.kenny.g;

final class TrackInfoCallback implements CompletionListener {
	final Audio570724 activity;
	final AudioItem item;
	TrackInfoCallback(Audio570724 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onComplete(TrackInfo info) {
		activity.removeDialog(3);
		activity.restoreOrientation();
		activity.trackInfoTitle = item.title;
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTextFields();
		activity.showingTrackInfo = true;
		// Here the fragment manager is awaited after the fields are updated, just before
		// showDialog.
		activity.waitForFragmentManager();
		activity.showDialog(2);
	}
}
