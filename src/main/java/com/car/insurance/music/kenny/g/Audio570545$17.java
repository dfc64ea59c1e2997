package com.car.insurance.music.kenny.g;

final class Audio570545$17 implements TrackInfoCallback
{
 final Audio570545 audio;
 final AudioItem    item;

 Audio570545$17(Audio570545 audio, AudioItem item)
 {
    this.audio = audio;
    this.item = item;
 }

 @Override
 public final void onTrackInfo(TrackInfo info)
 {
    // Dialog 3 is removed before dialog 2 is shown.
    audio.removeDialog(3);
    Audio570545.access$4500(audio);
    audio.trackTitle = item.title;
    if (info != null)
    {
       audio.trackArtist = info.artist;
       audio.trackAlbum = info.album;
       audio.trackYear = info.year;
    }
    else
    {
       audio.trackArtist = "";
       audio.trackAlbum = "";
       audio.trackYear = "";
    }
    // The comment is always cleared, whether or not info arrived.
    audio.trackComment = "";
    audio.trackDescription = item.description;
    Audio570545.access$4300(audio);
    audio.trackInfoShown = true;
    Audio570545.access$4700(audio);
    audio.showDialog(2);
 }
}
