/*
 * Deletes file paths on an AsyncTask worker and hands one combined result to an optional callback.
 */
package com.car.insurance.music.kenny.g;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread. onComplete runs on the main thread with true when
 * every file was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onComplete(boolean success);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        // The loop goes on after a failure, so every path is tried. A path that does not exist
        // also counts as a failure, since File.delete returns false for it. An empty list of paths
        // gives true.
        for (String path : paths) {
            if (!new File(path).delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // callback may be null, in which case the result is dropped.
        if (callback != null) {
            callback.onComplete(success);
        }
    }
}
