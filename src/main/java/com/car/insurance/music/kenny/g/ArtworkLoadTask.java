/*
 * Fetches the track at urls[0] over HTTP in doInBackground, copies the body to a temporary file
 * and parses tags from the whole file with Id3Reader.read. onPostExecute then passes the result to
 * the callback. A non-200 status, cancellation or any IOException gives null. The finally block
 * always disconnects and deletes the temporary file.
 */
package com.car.insurance.music.kenny.g;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the tags of a remote track: it downloads the file to a temporary file and reads the tags
 * there (Id3Reader). Embedded artwork is not read. The callback gets a TrackInfo, or null when the
 * file cannot be fetched or has no tags.
 */
public class ArtworkLoadTask extends TrackInfoTask<String, TrackInfo> {

    /**
     * Used for the connect and for each read, so a server that sends nothing for 15 seconds ends
     * the task with null.
     */
    private static final int TIMEOUT_MS = 15000;

    private final TrackInfoCallback callback;

    public ArtworkLoadTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        HttpURLConnection connection = null;
        File file = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Any status but 200, for example 404 or 206, returns before a temporary file exists,
            // leaving nothing to delete.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            file = File.createTempFile("track", ".tmp");
            download(connection.getInputStream(), file);
            // download stops early on cancel and leaves a partial file, so it is not parsed.
            if (isCancelled()) {
                return null;
            }
            FileInputStream in = new FileInputStream(file);
            try {
                return Id3Reader.read(in.getChannel(), 0, file.length());
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (file != null) {
                file.delete();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }

    /**
     * Copies the stream into the file; stops early when the task is cancelled.
     */
    private void download(InputStream in, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            // Cancellation is checked before every read, so it takes effect within one 8192-byte
            // buffer.
            while (!isCancelled() && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
            in.close();
        }
    }
}
