package com.car.insurance.music.kenny.g;

final class Audio570545$18 implements Runnable
{
 final Audio570545 audio;
 final AudioItem    item;

 Audio570545$18(Audio570545 audio, AudioItem item)
 {
    this.audio = audio;
    this.item = item;
 }

 @Override
 public final void run()
 {
    audio.removeDialog(3);
    Audio570545.access$4500(audio);
    Audio570545.access$4700(audio);
    audio.trackTitle = item.title;
    // Fills the same fields as the null-info branch of Audio570545$17, so both paths show dialog 2
    // with blank artist, album, year and comment.
    audio.trackArtist = "";
    audio.trackAlbum = "";
    audio.trackYear = "";
    audio.trackComment = "";
    audio.trackDescription = item.description;
    Audio570545.access$4300(audio);
    audio.trackInfoShown = true;
    audio.showDialog(2);
 }
}
