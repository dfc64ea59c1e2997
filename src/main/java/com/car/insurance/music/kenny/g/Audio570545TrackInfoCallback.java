/*
 * Fills Audio570545's track-info fields for one item and opens dialog 2. Title and description
 * come from the item; artist, album and year come from the result, or are blanked when it is null.
 * resetTrackInfoView runs before the writes and refreshTrackInfoFields after them.
 */
package com.car.insurance.music.kenny.g;

final class Audio570545TrackInfoCallback implements TrackInfoCallback
{
 final Audio570545 audio;
 final AudioItem    item;

 Audio570545TrackInfoCallback(Audio570545 audio, AudioItem item)
 {
    this.audio = audio;
    this.item = item;
 }

 @Override
 public final void onTrackInfo(TrackInfo info)
 {
    // Dialog 3 is removed before dialog 2 is shown.
    audio.removeDialog(3);
    audio.resetTrackInfoView();
    audio.trackInfoTitle = item.title;
    if (info != null)
    {
       audio.trackInfoArtist = info.artist;
       audio.trackInfoAlbum = info.album;
       audio.trackInfoYear = info.year;
    }
    else
    {
       audio.trackInfoArtist = "";
       audio.trackInfoAlbum = "";
       audio.trackInfoYear = "";
    }
    // The comment is always cleared, whether or not info arrived.
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.refreshTrackInfoFields();
    audio.showingTrackInfo = true;
    // Runs only after showingTrackInfo is set, unlike the fallback path, where it precedes the
    // field writes.
    audio.stopRefreshAnimation();
    audio.showDialog(2);
 }
}
