/*
 * Opens HTTP GET connections and streams their bodies into files. A caller opens the connection
 * with openConnection, may check the response type with hasUnacceptableContentType, and then
 * passes the same connection to downloadToFile. downloadToFile reports the size and progress
 * through a ProgressCallback. Once passed in, the connection belongs to downloadToFile, which
 * always disconnects it.
 */
package com.car.insurance.music.kenny.g;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP helpers for FileDownloader.
 */
public class DownloadUtils {

    /**
     * Receives the size and progress of downloadToFile. onProgress returns true to stop the
     * transfer.
     */
    public interface ProgressCallback {
        int getBufferSize();

        void setTotalBytes(long totalBytes);

        boolean onProgress(long progressBytes);
    }

    /**
     * Opens a GET connection; userAgent may be null. Never returns null.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent, int connectTimeoutMs, int readTimeoutMs) throws IOException {
        // Nothing is sent yet; the request goes out on the first call that needs the response,
        // such as getContentType or getContentLength.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        // A null acceptHeader leaves the default Accept header in place.
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return connection;
    }

    /**
     * True when the media type of the response's Content-Type (without parameters) is listed.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String contentType = connection.getContentType();
        // A response without a Content-Type never counts as listed.
        if (contentType == null) return false;
        int pos = contentType.indexOf(';');
        // Example: "Audio/MPEG; charset=x" becomes "audio/mpeg". Only the response side is
        // lowercased, so the listed types must already be lowercase.
        String mediaType = (pos >= 0 ? contentType.substring(0, pos) : contentType).trim().toLowerCase(Locale.US);
        return mimeTypes.contains(mediaType);
    }

    /**
     * Copies the response body into file. An HTTP error status throws (from getInputStream) before
     * the file is created. A failed or stopped transfer deletes the partial file; a stop returns
     * normally.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, ProgressCallback callback) throws IOException {
        try {
            // getContentLength sends the request if needed and returns -1 when the length is
            // unknown. It is called before getInputStream, so setTotalBytes runs even for a
            // response that then fails.
            callback.setTotalBytes(connection.getContentLength());
            InputStream in = connection.getInputStream();
            boolean complete = false;
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    // getBufferSize must return a positive size, and each read fills at most that
                    // many bytes.
                    byte[] buffer = new byte[callback.getBufferSize()];
                    long progressBytes = 0;
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        progressBytes += count;
                        // Returning from here leaves complete false, so the finally below deletes
                        // the partial file.
                        if (callback.onProgress(progressBytes)) {
                            return;
                        }
                    }
                    complete = true;
                } finally {
                    // The stream is closed before the delete, so the file is no longer open when
                    // it is removed.
                    out.close();
                    if (!complete) {
                        file.delete();
                    }
                }
            } finally {
                in.close();
            }
        } finally {
            // disconnect runs last on every path, including when getInputStream throws for an
            // error status.
            connection.disconnect();
        }
    }
}
