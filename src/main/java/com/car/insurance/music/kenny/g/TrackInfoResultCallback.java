/*
 * Handles the result of a track-info lookup for one item: dismisses dialog 3, takes the title and
 * description from the item and the artist, album and year from the result, then sets the showing
 * flag and opens dialog 2.
 */
package com.car.insurance.music.kenny.g;

final class TrackInfoResultCallback implements TrackInfoCallback {
    final Audio570742 owner;
    final AudioItem item;

    TrackInfoResultCallback(Audio570742 owner,
                            AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo info) {
        owner.removeDialog(3);
        Audio570742.access$4500(owner);

        owner.trackInfoTitle = item.title;
        // A null result still opens dialog 2, with artist, album and year set to empty strings so
        // only the item's own fields are filled.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio570742.access$4300(owner);
        owner.showingTrackInfo = true;
        Audio570742.access$4700(owner);
        owner.showDialog(2);
    }
}
