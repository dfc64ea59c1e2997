/*
 * Opens the track-info dialog for an Audio570555 item from the item alone. It first clears
 * pendingTask and pendingItem and stops the spinner, then fills the fields and shows dialog 2.
 */
package com.car.insurance.music.kenny.g;

/**
 * Same fields as the completion listener but without metadata: all but title and description are
 * blanked before dialog 2 is shown.
 */
final class Audio570555FallbackRunnable  implements Runnable {

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.pendingTask = null;
        activity.pendingItem = null;
        activity.stopRefreshSpinner();
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        // The saved scroll offset goes back to 0 for each newly shown item.
        activity.trackInfoScrollY = 0;
        // Set before showDialog(2), so the flag is already true when the dialog is created.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final AudioItem item;
    final Audio570555 activity;

    Audio570555FallbackRunnable(Audio570555 audioplayer, AudioItem audioitem)
    {
        activity = audioplayer;
        item = audioitem;
    }
}
