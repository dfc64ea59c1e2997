/*
 * doInBackground makes the request, stores a code in a field for each kind of failure, and returns
 * the parsed status or null. onPostExecute reads url and errorCode back, then calls onError before
 * onLoaded. readPage caps how much is read, and parse strips markup and splits the line into six
 * numbers and a title. Only the first url given to execute is used.
 */
package com.car.insurance.music.kenny.g;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * Looks up the status of a live stream. It fetches the SHOUTcast (v1) status page
 * {@code <url>/7.html}, whose body is the line
 * {@code currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle}
 * (the song title may hold commas), and reports it as a TrackMetadata.
 * <p>
 * The callback always ends with {@code onLoaded}: the status, or null when there is none. Before a
 * null it gets {@code onError(url, code)}, url being the one given to execute():
 * <ul>
 * <li>-1: the server answered, but the page holds no status line (a "bad html" page);</li>
 * <li>-3: the server has no status page (HTTP status other than 200);</li>
 * <li>-2: the page could not be fetched (network error), so a later try may work.</li>
 * </ul>
 * Screens remember the url on -1 and -3 and do not look it up again.
 */
public class MetadataLoader extends TrackInfoTask<String, TrackMetadata> {

    /**
     * Receives the result on the main thread.
     */
    public interface LoadCallback {

        /**
         * @param m the stream status, or null when there is none
         */
        void onLoaded(TrackMetadata m);

        /**
         * Called before onLoaded(null).
         *
         * @param url  the url given to execute()
         * @param code -1, -2 or -3, see {@link MetadataLoader}
         */
        void onError(String url, int code);
    }

    private static final int NOT_A_STATUS_LINE = -1;
    private static final int NETWORK_ERROR = -2;
    private static final int NO_STATUS_PAGE = -3;
    private static final int TIMEOUT_MS = 15000;
    /** The status page is one short line; more than this is not one. */
    private static final int MAX_PAGE_BYTES = 8192;

    private final LoadCallback callback;
    /**
     * Both are set in doInBackground and read in onPostExecute; errorCode matters only when the
     * result is null.
     */
    private String url;
    private int errorCode;

    public MetadataLoader(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        url = urls[0];
        // One trailing slash is dropped, so a url with or without a closing / gives the same page
        // address.
        String base = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(base + "/7.html").openConnection();
            // A SHOUTcast v1 server sends the status page only to browsers; other clients get the
            // stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // getResponseCode sends the request; an IOException from it, such as a timeout, is
            // caught below as a network error.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = NO_STATUS_PAGE;
                return null;
            }
            // parse gets the whole page, which may wrap HTML around the line.
            TrackMetadata metadata = parse(readPage(connection.getInputStream()));
            if (metadata == null) {
                errorCode = NOT_A_STATUS_LINE;
            }
            return metadata;
        } catch (IOException e) {
            errorCode = NETWORK_ERROR;
            return null;
        } finally {
            // connection is null only when opening it failed.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // onError comes first, so a screen can record the url before it handles the null.
        if (metadata == null) {
            callback.onError(url, errorCode);
        }
        callback.onLoaded(metadata);
    }

    private static String readPage(InputStream in) throws IOException {
        try {
            byte[] page = new byte[MAX_PAGE_BYTES];
            int length = 0;
            int count;
            // Reads until the end of the stream or until the 8192-byte buffer is full; later bytes
            // are never read, so a longer page is cut there.
            while (length < page.length && (count = in.read(page, length, page.length - length)) != -1) {
                length += count;
            }
            return new String(page, 0, length, Charset.forName("UTF-8"));
        } finally {
            in.close();
        }
    }

    /**
     * @return the status in the page with its tags stripped, or null when that is not a status line
     */
    private static TrackMetadata parse(String page) {
        // Tags are removed and the text is split into at most seven parts, so commas inside the
        // title stay in the last part. Example: 12,1,30,100,10,128,Artist - Song, Live gives six
        // numbers and the title "Artist - Song, Live".
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than six commas means this is not a status line.
        if (values.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                // Each of the first six values must parse as an integer after trimming; one
                // failure rejects the whole page.
                numbers[i] = Integer.parseInt(values[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        // The values are passed in the line's order: the five listener and status fields, then the
        // bitrate and the title.
        return new TrackMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], values[6].trim());
    }
}
