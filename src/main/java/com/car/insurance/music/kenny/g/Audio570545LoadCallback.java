/*
 * Routes a metadata load for one item back to Audio570545. onLoaded passes the captured item and
 * the TrackMetadata to showTrackInfo, and onError shows nothing.
 */
package com.car.insurance.music.kenny.g;

final class Audio570545LoadCallback implements MetadataLoader.LoadCallback
{
 final Audio570545 audio;
 final AudioItem    item;

 Audio570545LoadCallback(Audio570545 audio, AudioItem item)
 {
    this.audio = audio;
    this.item = item;
 }

 @Override
 public final void onLoaded(TrackMetadata metadata)
 {
    audio.showTrackInfo(item, metadata);
 }

 @Override
 public final void onError(String message, int code)
 {
    // Only codes -3 and -1 record the message. Other error codes are ignored.
    if ((code == -3) || (code == -1)) audio.lastBadHtml = message;
 }
}
