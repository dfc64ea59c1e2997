/*
 * Runs on the IntentService worker thread, one intent at a time, and reports each outcome by local
 * broadcast. The CacheTracker of the load in progress sits in a volatile field so that onDestroy,
 * on the main thread, can cancel it. The merge flag is read but never acted on here; it is only
 * copied into the reply.
 */
package com.car.insurance.music.kenny.g;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads an audio cache file into a new map, registers the map with
 * AudioCacheService under the file name, then broadcasts LOADED. The other outcomes are
 * FILE_NOT_FOUND, CANCELLED and ERROR. Every reply carries FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public final static String BROADCAST_LOADED = "com.car.insurance.music.kenny.g.AudioCacheLoader.broadcast.LOADED";
    public final static String BROADCAST_FILE_NOT_FOUND = "com.car.insurance.music.kenny.g.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public final static String BROADCAST_CANCELLED = "com.car.insurance.music.kenny.g.AudioCacheLoader.broadcast.CANCELLED";
    public final static String BROADCAST_ERROR = "com.car.insurance.music.kenny.g.AudioCacheLoader.broadcast.ERROR";

    public final static String EXTRA_FILENAME = "com.car.insurance.music.kenny.g.extra.FILENAME";
    public final static String EXTRA_MERGE_AND_DELETE = "com.car.insurance.music.kenny.g.extra.MERGE_AND_DELETE";

    /**
     * Non-null only while onHandleIntent is loading. It is volatile because onDestroy reads it
     * from another thread.
     */
    private volatile CacheTask cacheTask;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        // Stops a load still running on the worker thread when the service goes away.
        CacheTask task = cacheTask;
        if (task != null) {
            task.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored, and no broadcast is sent for it.
        if (intent == null) return;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        String result;

        // The map is fresh and only reaches registerMap after a complete, uncancelled load, so a
        // cancelled or failed load drops its map.
        AudioCacheMap map = new AudioCacheMap();
        CacheTask task = new CacheTracker();
        cacheTask = task;
        try {
            map.load(this, filename, task);
            // load returns early on cancel instead of throwing, so cancellation can only be
            // detected by checking the task afterwards.
            if (task.isCancelled()) {
                result = BROADCAST_CANCELLED;
            } else {
                // Registered before LOADED goes out: the service's handler looks it up.
                AudioCacheService.registerMap(filename, map);
                result = BROADCAST_LOADED;
            }
        } catch (FileNotFoundException e) {
            result = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            result = BROADCAST_ERROR;
        }
        cacheTask = null;

        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
