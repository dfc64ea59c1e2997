/*
 * Shows track info built from the item alone: dismisses dialog 3, sets the title and description
 * from the item, and sets artist, album, year and shoutcast to empty strings, then sets the
 * showing flag and opens dialog 2.
 */
package com.car.insurance.music.kenny.g;

final class TrackInfoFallbackTask implements Runnable {
    final Audio570742 owner;
    final AudioItem item;

    TrackInfoFallbackTask(Audio570742 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio570742.access$4500(owner);
        Audio570742.access$4700(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio570742.access$4300(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
