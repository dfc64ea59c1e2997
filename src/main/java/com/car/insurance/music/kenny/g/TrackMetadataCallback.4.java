/*
 * Receives metadata load results for one item: a success hands the item and metadata to the owner.
 */
package com.car.insurance.music.kenny.g;

final class TrackMetadataCallback implements MetadataLoader.LoadCallback {
    final Audio570742 owner;
    final AudioItem item;

    TrackMetadataCallback(Audio570742 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata trackMetadata) {
        Audio570742.access$2900(owner, item, trackMetadata);
    }

    @Override
    public final void onError(String metadataUrl, int responseCode) {
        // Only codes -3 and -1 record the URL in lastBadHtml; other error codes are ignored.
        if (responseCode == -3
                || responseCode == -1) {
            owner.lastBadHtml = metadataUrl;
        }
    }
}
