package com.car.insurance.music.kenny.g;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class FailedTrackInfoRunnable implements Runnable {
	private final Audio570758 activity;
	private final AudioItem item;

	FailedTrackInfoRunnable(Audio570758 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void run() {
		// Stop displaying the progress dialog.
		activity.removeDialog(3);

		activity.resetTrackInfo();
		// Here the dialog is prepared before the fields are set. Only refreshTrackInfoViews, which
		// runs afterwards, shows the item's title and description.
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
	}
}
