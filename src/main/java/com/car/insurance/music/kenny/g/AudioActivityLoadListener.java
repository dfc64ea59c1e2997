/*
 * Metadata load callback tied to one activity and one item: a successful load shows the item's
 * track info, and an error message is kept in lastBadHtml only for error codes -3 and -1.
 */
package com.car.insurance.music.kenny.g;

final class AudioActivityLoadListener implements MetadataLoader.LoadCallback {
    final Audio570539 activity;

    final AudioItem item;

    AudioActivityLoadListener(Audio570539 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata loadedMetadata) {
        activity.showTrackInfo(item, loadedMetadata);
    }

    @Override
    public final void onError(String errMsg, int errCode) {
        if (errCode == -3 || errCode == -1) {
            this.activity.lastBadHtml = errMsg;
        }
    }
}
