/*
 * Shows dialog 2 for an Audio570731 item using only the item's own title and description, for the
 * case where no fetched metadata is applied.
 */
package com.car.insurance.music.kenny.g;

final class Audio570731FallbackRunnable implements Runnable {
    final Audio570731 activity;
    final AudioItem audioItem;
    
    Audio570731FallbackRunnable(Audio570731 audio570731, AudioItem item) {
		activity=audio570731;
        audioItem = item;
    }

    @Override
    public final void run() {
        // Fills the same fields as the track-info callback, but artist, album and year are always
        // empty, and stopRefreshAnimation runs before the fields are set.
        activity.removeDialog(3);
        activity.resetTrackInfoView();
        activity.stopRefreshAnimation();
        activity.trackInfoTitle = audioItem.title;
    	activity.trackInfoArtist = "";
    	activity.trackInfoAlbum = "";
    	activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        // Called only after all six fields are assigned, as in the track-info callback.
        activity.refreshTrackInfoFields();
        // The flag is set before showDialog(2), so it is already true when the dialog is created.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
