/*
 * Finishes a track-info request on an Audio570555 screen. It clears the pending request, copies
 * the item and metadata into the activity's track fields, stops the spinner and shows dialog 2.
 */
package com.car.insurance.music.kenny.g;

/**
 * Fills the track-info fields from the item and fetched metadata, then shows dialog 2 in place of
 * dialog 3.
 */
final class Audio570555TrackInfoCallback  implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        // pendingTask and pendingItem are cleared before any field is set, the same order as in
        // Audio570555FallbackRunnable.
        activity.pendingTask = null;
        activity.pendingItem = null;
        activity.trackTitle = item.title;
        // Null metadata blanks artist, album and year; title and description always come from the
        // item.
        if (trackinfo != null)
        {
            activity.trackArtist = trackinfo.artist;
            activity.trackAlbum = trackinfo.album;
            activity.trackYear = trackinfo.year;
        } else
        {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        // Shoutcast is cleared on both branches, not only when metadata is missing.
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        // Resetting the scroll offset to 0 keeps a previous item's position from carrying over
        // into this dialog.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.stopRefreshSpinner();
        activity.showDialog(2);
    }

    final AudioItem item;
    final Audio570555 activity;

    Audio570555TrackInfoCallback(Audio570555 audioplayer, AudioItem audioitem)
    {
        activity = audioplayer;
        item = audioitem;
    }
}
