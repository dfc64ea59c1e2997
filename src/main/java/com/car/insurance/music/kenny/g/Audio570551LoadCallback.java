/*
 * Routes a TrackMetadataLoader result for one item back to Audio570551. On success the captured
 * item and the TrackMetadata go to onTrackInfoReady, and onFailure shows nothing.
 */
package com.car.insurance.music.kenny.g;

final class Audio570551LoadCallback implements TrackMetadataLoader.LoadCallback {
    final Audio570551 owner;
    final AudioItem item;

    Audio570551LoadCallback(Audio570551 audio570551, AudioItem audioitem) {
        this.owner = audio570551;
        this.item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata) {
        owner.onTrackInfoReady(this.item, trackmetadata);
    }

    @Override
    public final void onFailure(String s, int i) {
        // Only failure codes -3 and -1 keep the message in lastBadHtml; other codes are ignored.
        if (i == -3 || i == -1)
            owner.lastBadHtml = s;
    }
}
