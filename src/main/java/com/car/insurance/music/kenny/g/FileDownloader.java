/*
 * Downloads a URL to a file on the service's worker thread and reports each stage through local
 * broadcasts: DOWNLOADING when the transfer starts, PROGRESS from the callback, then DOWNLOADED,
 * CANCELLED or ERROR. Broadcasts copy the request intent's extras and then set EXTRA_FROM_URI, so
 * a receiver can match them to its own request. A cancel intent is caught in onStartCommand on the
 * main thread, which sets the shared volatile stopped flag and the callback's cancelled flag while
 * onHandleIntent may still be downloading. A Wi-Fi lock is held around each network transfer.
 */
package com.car.insurance.music.kenny.g;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous file download
 * requests.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL =
            "com.car.insurance.music.kenny.g.FileDownloader.action.CANCEL";

    public static final String EXTRA_FROM_URI =
            "com.car.insurance.music.kenny.g.extra.FROM_URI";
    public static final String EXTRA_TIMESTAMP =
            "com.car.insurance.music.kenny.g.extra.TIMESTAMP";
    public static final String EXTRA_TO_PATH =
            "com.car.insurance.music.kenny.g.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER =
            "com.car.insurance.music.kenny.g.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.car.insurance.music.kenny.g.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE =
            "com.car.insurance.music.kenny.g.extra.OVERWRITE";

    public static final String EXTRA_PROGRESS_BYTES =
            "com.car.insurance.music.kenny.g.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES =
            "com.car.insurance.music.kenny.g.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE =
            "com.car.insurance.music.kenny.g.extra.ERROR_MESSAGE";

    public static final String BROADCAST_DOWNLOADING =
            "com.car.insurance.music.kenny.g.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS =
            "com.car.insurance.music.kenny.g.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED =
            "com.car.insurance.music.kenny.g.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED =
            "com.car.insurance.music.kenny.g.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR =
            "com.car.insurance.music.kenny.g.FileDownloader.broadcast.ERROR";


    /**
     * Created in onCreate, which runs before any intent is delivered, so every send below can use
     * it.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Written on the main thread by onStartCommand and onDestroy, read on the worker thread after
     * the download returns; volatile makes the write visible across threads.
     */
    private volatile boolean stopped;

    /**
     * The URI and timestamp of the request now being handled, compared by onStartCommand against
     * an incoming cancel.
     */
    private volatile String fromUri;

    private volatile long timestamp;


    /**
     * Kept in a field so the main thread can flag the running download's callback as cancelled.
     */
    BroadcastProgressCallback progressListener;


    public FileDownloader() {
        super("FileDownloader");
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    long ts = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    // A cancel is accepted unless both timestamps are set and the cancel is older:
                    // with a running timestamp of 1000, a cancel stamped 900 is ignored, while one
                    // stamped 1000 or 0 is accepted.
                    boolean accept = ts == 0
                            || this.timestamp == 0
                            || ts >= this.timestamp;
                    // A cancel without a URI stops whatever is running; an empty URI stops
                    // nothing; otherwise it must name the current download.
                    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && accept)) {
                        stopped = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                        sendCancelled(this.fromUri, intent);
                        stopSelf();
                    }
                }
            }
        }
        // The cancel intent is still queued here, so onHandleIntent sees it later and returns at
        // once.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel requests are fully handled in onStartCommand.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (fromUri == null || toPath == null) {
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File dest = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // A cancel that onStartCommand accepted has already broadcast CANCELLED, so receivers can
        // see this one as well.
        if (stopped) {
            sendCancelled(fromUri, intent);
            return;
        }

        if (dest != null) {
            // done
            String fromUri = this.fromUri;
            // The absolute path is sent, so when the request named a directory the receiver learns
            // the chosen filename.
            String absolutePath = dest.getAbsolutePath();
            Intent down = new Intent();
            down.setAction(BROADCAST_DOWNLOADED);
            down.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                down.putExtras(intent.getExtras());
            }
            down.putExtra(EXTRA_FROM_URI, fromUri);
            down.putExtra(EXTRA_TO_PATH, absolutePath);
            broadcastManager.sendBroadcast(down);
        }
    }

    /**
     * Returns the destination file, including an existing one when overwrite is off. It returns
     * null when a path is missing or after an IOException, whose ERROR has already been broadcast.
     * The IllegalArgumentException for an unknown filename is not caught here and leaves
     * onHandleIntent.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUri == null || toPath == null) return null;

        File dest = new File(toPath);
        if (dest.isDirectory()) {
            // no filename supplied
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            dest = new File(dest, filename);
        }

        // Skips the network entirely; onHandleIntent then reports the existing file as DOWNLOADED.
        if (!overwrite && dest.exists()) {
            return dest;
        }

        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wl != null) {
                // Without reference counting, the single release in the finally block frees the
                // lock however many times it was acquired.
                wl.setReferenceCounted(false);
                try {
                    wl.acquire();
                } catch (UnsupportedOperationException e) {
                    // A failed acquire is only logged; the download proceeds without the lock.
                    e.printStackTrace();
                }
            }

            // starting

            String toPath1 = dest.getAbsolutePath();
            Intent down = new Intent();
            down.setAction(BROADCAST_DOWNLOADING);
            down.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                down.putExtras(intent.getExtras());
            }
            down.putExtra(EXTRA_FROM_URI, fromUri);
            down.putExtra(EXTRA_TO_PATH, toPath1);
            broadcastManager.sendBroadcast(down);

            // A copy of the request intent is handed to the callback, and the field lets onDestroy
            // and onStartCommand reach it during the transfer.
            progressListener = new BroadcastProgressCallback(fromUri, new Intent(intent));
            BroadcastProgressCallback listener = progressListener;
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = DownloadUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            // When no connection is returned nothing is written, yet dest is still returned and
            // reported as DOWNLOADED.
            if (connection != null) {
                if (unacceptableMimeTypes != null && DownloadUtils.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                    // FileNotFoundException is an IOException, so this reaches the catch below and
                    // becomes an ERROR broadcast carrying this message.
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                DownloadUtils.downloadToFile(connection, dest, listener);
            }
            return dest;
        } catch (IOException e) {
            e.printStackTrace();
            sendError(fromUri, e.getMessage(), intent);
        } finally {
            if (wl != null && wl.isHeld()) {
                wl.release();
            }
        }
        return null;
    }

    /**
     * Extras are copied before EXTRA_FROM_URI is set, so the given URI replaces any value the
     * request carried.
     */
    private void sendCancelled(String fromUri, Intent intent) {
        Intent cancelled = new Intent();
        cancelled.setAction(BROADCAST_CANCELLED);
        cancelled.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                cancelled.putExtras(extras);
            }
        }
        cancelled.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(cancelled);
    }

    private void sendError(String fromUri, String message, Intent intent) {
        Intent err = new Intent();
        err.setAction(BROADCAST_ERROR);
        err.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                err.putExtras(extras);
            }
        }
        err.putExtra(EXTRA_FROM_URI, fromUri);
        err.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(err);
    }


    /**
     * Bridges DownloadUtils progress to PROGRESS broadcasts and hands the cancel flag back to the
     * download loop.
     */
    final class BroadcastProgressCallback implements DownloadUtils.ProgressCallback {

        boolean cancelled;

        private String fromUri;
        private long totalBytes;
        private Intent requestIntent;

        BroadcastProgressCallback(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        // 5% of the total size, but at least 2 MiB
        @Override
        public final int getBufferSize() {
            // With 100 MiB total, 5% is 5,242,880 bytes and wins; with 10 MiB it is 524,288, so 2
            // MiB is used, as it is while totalBytes is still 0.
            return Math.max((int) (0.05 * totalBytes), 2097152);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more PROGRESS broadcasts are sent; the true result is returned to
            // the caller on each call.
            if (!cancelled) {
                // progress
                String fromUri = this.fromUri;
                long totalBytes = this.totalBytes;
                Intent requestIntent = this.requestIntent;
                Intent p = new Intent();
                p.setAction(BROADCAST_PROGRESS);
                p.addCategory(Intent.CATEGORY_DEFAULT);
                if (requestIntent != null) {
                    p.putExtras(requestIntent.getExtras());
                }
                p.putExtra(EXTRA_FROM_URI, fromUri);
                p.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                p.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(p);
            }
            return cancelled;
        }

    }

}
