/*
 * Opens Audio570545's info dialog using only the item's title and description. Dialog 3 is closed,
 * and resetTrackInfoView and stopRefreshAnimation run before any field write.
 * refreshTrackInfoFields runs after all six writes, and showingTrackInfo is set just before dialog
 * 2 opens.
 */
package com.car.insurance.music.kenny.g;

final class Audio570545FallbackRunnable implements Runnable
{
 final Audio570545 audio;
 final AudioItem    item;

 Audio570545FallbackRunnable(Audio570545 audio, AudioItem item)
 {
    this.audio = audio;
    this.item = item;
 }

 @Override
 public final void run()
 {
    audio.removeDialog(3);
    audio.resetTrackInfoView();
    audio.stopRefreshAnimation();
    audio.trackInfoTitle = item.title;
    // Fills the same fields as the null-info branch of Audio570545TrackInfoCallback, so both paths show dialog 2
    // with blank artist, album, year and comment.
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.refreshTrackInfoFields();
    audio.showingTrackInfo = true;
    audio.showDialog(2);
 }
}
