package com.car.insurance.music.kenny.g;

final class AudioActivityReloadTask implements Runnable {
    final Audio570539 activity;

    final AudioItem item;

    AudioActivityReloadTask(Audio570539 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // This is the same dialog switch as the track callback but with no track info: artist,
        // album, year and notes are cleared. The ready flag is set before dialog 2 is shown.
        activity.removeDialog(3);
        activity.resetTrackInfoView();
        activity.stopRefreshAnimation();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoFields();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
