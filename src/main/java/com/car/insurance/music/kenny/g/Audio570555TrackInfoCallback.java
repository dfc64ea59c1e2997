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
        this$0.removeDialog(3);
        this$0.pendingTask = null;
        this$0.pendingItem = null;
        this$0.trackTitle = item.title;
        // Null metadata blanks artist, album and year; title and description always come from the
        // item.
        if (trackinfo != null)
        {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackYear = trackinfo.year;
        } else
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";
        this$0.trackDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.stopRefreshSpinner();
        this$0.showDialog(2);
    }

    final AudioItem item;
    final Audio570555 this$0;

    Audio570555TrackInfoCallback(Audio570555 audioplayer, AudioItem audioitem)
    {
        this$0 = audioplayer;
        item = audioitem;
    }
}
