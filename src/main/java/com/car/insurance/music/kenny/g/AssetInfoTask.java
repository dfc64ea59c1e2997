/*
 * Parses tags from an asset track in place. doInBackground reads through the descriptor's channel,
 * limited to its start offset and length, and onPostExecute hands the result, or null after an
 * IOException, to the callback. The descriptor is closed on every path, so the caller must not use
 * it after starting the task.
 */
package com.car.insurance.music.kenny.g;

import android.content.res.AssetFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the tags of an asset track. The asset is given as the AssetFileDescriptor of its byte
 * range inside the apk; the task reads the tags there itself (Id3Reader), then closes the
 * descriptor. The callback gets a TrackInfo, or null when the tags cannot be read.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        try {
            // The stream only lends its channel; the descriptor stays owned by, and is closed
            // through, the AssetFileDescriptor.
            FileInputStream in = new FileInputStream(descriptor.getFileDescriptor());
            // The offset and length are needed because the descriptor's file spans more than this
            // one track; reading from 0 would parse the wrong bytes.
            return Id3Reader.read(in.getChannel(), descriptor.getStartOffset(), descriptor.getLength());
        } catch (IOException e) {
            return null;
        } finally {
            try {
                descriptor.close();
            } catch (IOException e) {
                // Nothing more to release.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
