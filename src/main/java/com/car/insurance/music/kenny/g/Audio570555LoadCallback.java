/*
 * Binds one AudioItem to a metadata load for an Audio570555 screen and hands that item and the
 * loaded TrackMetadata to onTrackInfoLoaded.
 */
package com.car.insurance.music.kenny.g;

/**
 * Forwards a loaded playlist to the activity; errors are only recorded.
 */
final class Audio570555LoadCallback implements MetadataLoader.LoadCallback {  
    final AudioItem item;
    final Audio570555 activity;

    Audio570555LoadCallback(Audio570555 audioplayer, AudioItem audioitem) {
        activity = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onLoaded(TrackMetadata loadedplaylist) {
        // The item captured at construction travels with the result, pairing it with the item it
        // was requested for.
        activity.onTrackInfoLoaded(item, loadedplaylist);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the text in lastBadHtml; other codes are ignored.
        if (i == -3 || i == -1) {
            activity.lastBadHtml = s;
        }
    }
}
