package com.car.insurance.music.kenny.g;

/**
 * Same fields as the completion listener but without metadata: all but title and description are
 * blanked before dialog 2 is shown.
 */
final class Audio570555FallbackRunnable  implements Runnable {

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.pendingTask = null;
        this$0.pendingItem = null;
        this$0.stopRefreshSpinner();
        this$0.trackTitle = item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final AudioItem item;
    final Audio570555 this$0;

    Audio570555FallbackRunnable(Audio570555 audioplayer, AudioItem audioitem)
    {
        this$0 = audioplayer;
        item = audioitem;
    }
}
