/*
 * Fills Audio570762's track info fields for one item once its TrackInfo arrives, then opens dialog
 * 2. The fields are public on the owner and are written in place, so the order of the owner calls
 * around them matters.
 */
package com.car.insurance.music.kenny.g;

final class Audio570762TrackInfoCallback implements TrackInfoCallback
{
    Audio570762TrackInfoCallback(Audio570762 audio, AudioItem audioitem)
    {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        // Dismisses dialog 3 before filling the fields and showing dialog 2.
        audio.removeDialog(3);
        Audio570762.access$4500(audio);
        Audio570762 audio1 = audio;
        String s = item.title;
        audio1.trackInfoTitle = s;
        // With no track info, artist, album and year are blanked so values from a previous track
        // don't show. The stream field is always blanked.
        if(trackinfo != null)
        {
            audio1 = audio;
            s = trackinfo.artist;
            audio1.trackInfoArtist = s;
            audio1 = audio;
            s = trackinfo.album;
            audio1.trackInfoAlbum = s;
            audio1 = audio;
            s = trackinfo.year;
            audio1.trackInfoYear = s;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        s = item.description;
        audio.trackInfoDescription = s;
        // access$4300 runs after every field has been written, and showingTrackInfo is set before
        // showDialog(2), so the flag is already true when the dialog opens.
        Audio570762.access$4300(audio);
        audio.showingTrackInfo = true;
        Audio570762.access$4700(audio);
        audio.showDialog(2);
    }

    final Audio570762 audio;
    final AudioItem item;
}
