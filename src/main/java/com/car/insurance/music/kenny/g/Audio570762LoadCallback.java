/*
 * Relays one item's metadata load to Audio570762. Success passes the owner, the item and the
 * TrackMetadata to access$2900. Error codes -1 and -3 store the text in lastBadHtml, and every
 * other code is dropped.
 */
package com.car.insurance.music.kenny.g;

final class Audio570762LoadCallback implements MetadataLoader.LoadCallback
{
    Audio570762LoadCallback(Audio570762 audio, AudioItem audioitem)
    {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void onLoaded(TrackMetadata trackmetadata)
    {
        Audio570762.access$2900(audio, item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Keep the response text for these error codes.
        if(i == -1 || i == -3)
            audio.lastBadHtml = s;
    }

    final Audio570762 audio;
    final AudioItem item;
}
