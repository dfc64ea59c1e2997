/*
 * Turns a track info result into dialog state on the activity: it closes dialog 3 and fills the
 * track info fields from the item and, when present, from the info. It then stops the refresh
 * animation and shows dialog 2.
 */
package com.car.insurance.music.kenny.g;

final class AudioActivityTrackCallback implements TrackInfoCallback {
    final Audio570539 activity;

    final AudioItem item;

    AudioActivityTrackCallback(Audio570539 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.resetTrackInfoView();
        activity.trackInfoTitle = item.title;

        // A null info clears artist, album and year rather than leaving the values from an earlier
        // track in the fields.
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
        activity.refreshTrackInfoFields();
        activity.showingTrackInfo = true;
        activity.stopRefreshAnimation();
        activity.showDialog(2);
    }
}
