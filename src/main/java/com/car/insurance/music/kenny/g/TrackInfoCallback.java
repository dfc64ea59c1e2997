package com.car.insurance.music.kenny.g;

/**
 * Receives the result of a file lookup (AssetInfoTask, ArtworkLoadTask) on the main thread.
 */
public interface TrackInfoCallback {

    /**
     * @param info the tags of the file, or null when they could not be read
     */
    void onTrackInfo(TrackInfo info);
}
