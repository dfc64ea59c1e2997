/*
 * Opens Audio570551's info dialog from the item alone: title and description come from the item,
 * and artist, album, year and shoutcast are blanked. resetTrackInfo runs before the writes and
 * refreshTrackInfoViews after them. showingTrackInfo is set before dialog 2 is shown.
 */
package com.car.insurance.music.kenny.g;

final class Audio570551FallbackRunnable implements Runnable {
    final Audio570551 owner;
    final AudioItem item;

    Audio570551FallbackRunnable(Audio570551 audio570551, AudioItem audioitem) {
        owner = audio570551;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Matches the null-result path in Audio570551TrackInfoCallback, except progress is hidden before the
        // views refresh instead of after.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.hideTrackInfoProgress();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
