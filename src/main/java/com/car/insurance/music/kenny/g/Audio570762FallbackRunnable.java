/*
 * Runnable that shows Audio570762's track info dialog for one AudioItem without any TrackInfo. It
 * writes the owner's public trackInfo fields directly and wraps those writes in the owner's
 * access$4500, access$4700 and access$4300 calls.
 */
package com.car.insurance.music.kenny.g;

final class Audio570762FallbackRunnable implements Runnable
{
    Audio570762FallbackRunnable(Audio570762 audio, AudioItem audioitem)
    {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Fallback without track info: dismisses dialog 3, blanks the artist, album, year and
        // stream fields, then opens dialog 2 with the item's title and description.
        audio.removeDialog(3);
        // access$4500 and access$4700 both run before any field is assigned.
        Audio570762.access$4500(audio);
        Audio570762.access$4700(audio);
        Audio570762 audio1 = audio;
        String s = item.title;
        audio1.trackInfoTitle = s;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        s = item.description;
        audio.trackInfoDescription = s;
        // access$4300 runs only after every field, description included, has been written, so it
        // sees this item's values.
        Audio570762.access$4300(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio570762 audio;
    final AudioItem item;
}
