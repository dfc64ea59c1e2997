/*
 * Handles a finished track-info lookup for one item on an Audio570551 screen. It swaps dialog 3
 * for dialog 2 after copying the item's title and description, and the fetched artist, album and
 * year, into the owner's trackInfo fields.
 */
package com.car.insurance.music.kenny.g;

final class Audio570551TrackInfoCallback implements TrackInfoCallback {
    final Audio570551 owner;
    final AudioItem item;

    Audio570551TrackInfoCallback(Audio570551 audio570551, AudioItem audioitem) {
        owner = audio570551;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is closed before dialog 2 is shown.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result still opens dialog 2, with artist, album and year blank rather than null.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is blanked on every call, so a value left from an earlier track is
        // not carried into dialog 2.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.hideTrackInfoProgress();
        owner.showDialog(2);
    }
}
