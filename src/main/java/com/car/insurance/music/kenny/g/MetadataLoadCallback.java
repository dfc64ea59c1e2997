package com.car.insurance.music.kenny.g;

/**
 * Passes a track's loaded metadata to the Audio570554 instance, together with the item it was
 * requested for.
 */
final class MetadataLoadCallback implements MetadataLoader.LoadCallback {
    final Audio570554 audio;
    final AudioItem item;

    MetadataLoadCallback(final Audio570554 audio, final AudioItem item){
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(final TrackMetadata metadata){
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(final String message, final int errorCode){
        // Only these error codes keep the message for later display
        if (errorCode == -3 || errorCode == -1) {
            // Any other code is ignored, and lastBadHtml keeps its earlier value.
            audio.lastBadHtml = message;
        }
    }
}
