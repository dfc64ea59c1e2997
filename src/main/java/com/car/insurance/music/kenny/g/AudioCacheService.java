/*
 * Keeps one in-memory AudioCacheMap for the selected cache file and drives the FileDownloader,
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater services by intents, turning their local
 * broadcasts back into AudioCache broadcasts for listeners. startDownload marks an item QUEUED,
 * enters the foreground and sends the request; downloader events then update the map, and each
 * status change is rebroadcast and stamps lastLoadTime, which makes the map count as unsaved. When
 * the count of active downloads falls back to zero, a save is started and the notification is
 * removed. Loads and saves are keyed by file name, with one in-flight name each, and the static
 * registry lets maps be handed between file names. Receivers exist only between onCreate and
 * onDestroy.
 */
package com.car.insurance.music.kenny.g;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the audio cache map of the current file, starts downloads and the cache
 * loader, saver and updater services, and rebroadcasts their events.
 */

public class AudioCacheService extends Service implements ServiceHandle {

    /**
     * Name of the cache file whose map is cacheMap; empty until the first selectFile. It is
     * stamped into download and cancel intents as AUDIO_CACHE_FILENAME, so later downloader events
     * can be matched back to the file they were started for.
     */
    private String currentFileName = "";
    /**
     * A file name to load once the current save finishes, is cancelled or fails; the saver
     * receiver and loadFile both clear it after the load for that name is requested.
     */
    private String queuedFileName = "";

    /**
     * The four receivers are created and registered in onCreate only while null, and unregistered
     * and nulled in onDestroy, so they do not outlive the service instance.
     */
    private AudioCacheService.AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheService.AudioCacheUpdaterReceiver updaterReceiver;

    private FileDownloaderReceiver downloaderReceiver;
    /**
     * URIs handed to the downloader and not yet finished. addDownloading creates the set lazily,
     * and every removal sets it back to null once it is empty, so each reader checks for null
     * first.
     */
    private Set<String> downloadingUris;

    LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so it is shared by every instance and outlives the service; created lazily by
     * registerMap as a ConcurrentHashMap keyed by cache file name.
     */
    private static Map<String,AudioCacheMap> maps;

    /**
     * Capacity given to each AudioCacheMap this class creates.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Name of the save, and below it the load, currently in flight. A repeated request for the
     * same name is dropped while it matches, and the receivers act only on broadcasts for that
     * name, clearing it to empty on the terminal one.
     */
    private String savingFileName;
    private String loadingFileName;

    private NotificationCompat.Builder notificationBuilder;
    /**
     * Clamped back to zero by every handler that decrements it, so it does not go negative.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;

    /**
     * Wall-clock milliseconds. Despite the name, lastLoadTime is also stamped on every status
     * change, so hasUnsavedChanges reads these two as a last-modified time against a last-saved
     * time.
     */
    private long lastLoadTime;
    private long lastSaveTime;

    /**
     * Optional extra listener; cacheListener forwards to it after broadcasting, and only when it
     * is not null.
     */
    private ServiceHandle.StatusListener statusListener;

    /**
     * Attached to every map that becomes current, so deletions made by the map itself surface as
     * the same DELETED or ERROR broadcasts that deleteCachedFile sends.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String path, boolean success) {
            if(success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run before onCreate, so this map starts with only the delete listener;
     * onCreate attaches cacheListener.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCapacity(), mapListener);

    /**
     * Set as the status listener of whichever map is current. Each change is broadcast as
     * STATUS_CHANGE with the enum name in STATUS and the key in FILE; for example a move to
     * DOWNLOADED for a URI sends "DOWNLOADED" with that URI.
     */
    private ServiceHandle.StatusListener cacheListener = new ServiceHandle.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState state) {
            // Stamping here is what makes any status change count as an unsaved change for
            // saveIfChanged and the ONLY_IF_CHANGED save.
            lastLoadTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.car.insurance.music.kenny.g.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.car.insurance.music.kenny.g.extra.STATUS",state.name());
            intent.putExtra("com.car.insurance.music.kenny.g.extra.FILE",key);
            localBroadcastManager.sendBroadcast(intent);
            if(statusListener != null) {
                statusListener.onStatusChanged(key,state);
            }
        }
    };

    /**
     * Handles results of AudioCacheUpdater, which FileDownloaderReceiver starts for downloads that
     * belong to a cache file other than the current one. SAVED forwards a DOWNLOADED broadcast and
     * fires autoplay; SAVED, CANCELLED and ERROR each release the download slot, but only for a
     * key still listed in downloadingUris.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.car.insurance.music.kenny.g.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.car.insurance.music.kenny.g.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.car.insurance.music.kenny.g.extra.PATH");

                    // Autoplay is fired before any bookkeeping; a cancelled PendingIntent is
                    // ignored and the rest of the handler still runs.
                    if(intent.getBooleanExtra("com.car.insurance.music.kenny.g.extra.AUTOPLAY",false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.car.insurance.music.kenny.g.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException canceledException) {
                                // No matter	what.
                            }
                        }
                    }

                    // The DOWNLOADED handler removes the key from downloadingUris before starting
                    // the updater, so this branch only decrements for a key still listed; a key
                    // already removed there is not counted twice.
                    if (isDownloading(key)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(key);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        // Once the last active download ends, a save of the current map is started
                        // if it changed, and stopForeground(true) also removes the progress
                        // notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if("com.car.insurance.music.kenny.g.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update sends no broadcast of its own; it only releases the slot.
                final String key = intent.getStringExtra("com.car.insurance.music.kenny.g.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloading(key)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(key);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if("com.car.insurance.music.kenny.g.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // An update error is likewise silent here and only releases the slot.
                final String key = intent.getStringExtra("com.car.insurance.music.kenny.g.extra.KEY");
                if (key != null && key.length() > 0) {

                    if (isDownloading(key)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(key);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the downloader's five broadcasts. An event counts for this service when its
     * AUDIO_CACHE_FILENAME equals currentFileName or when the current map tracks the URI; events
     * failing both checks are dropped, except that DOWNLOADED can still be forwarded to the
     * updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String intentFilename = intent.getStringExtra("com.car.insurance.music.kenny.g.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started while "a" was current and the user then selected "b";
            // events now carry "a", so isCurrentFile is false and they act on the map only if b's
            // map tracks the URI.
            boolean isCurrentFile = (intentFilename != null && intentFilename.equals(currentFileName));

            if("com.car.insurance.music.kenny.g.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("com.car.insurance.music.kenny.g.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // The URI is added again here as well as in startDownload; the set ignores the
                    // duplicate.
                    if (isCurrentFile || cacheMap.isTracked(key)) {
                        String path = intent.getStringExtra("com.car.insurance.music.kenny.g.extra.TO_PATH");
                        cacheMap.setStatus(key,CacheItem.CacheState.DOWNLOADING);
                        addDownloading(key);
                        Intent statusIntent = new Intent();
                        statusIntent.setAction("com.car.insurance.music.kenny.g.AudioCache.broadcast.DOWNLOADING");
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        statusIntent.putExtra("com.car.insurance.music.kenny.g.extra.FROM_URI",key);
                        statusIntent.putExtra("com.car.insurance.music.kenny.g.extra.TO_PATH",path);
                        localBroadcastManager.sendBroadcast(statusIntent);
                    }
                }
            }

            // Two independent steps: update the current map when the event counts for it, then,
            // for any event not stamped with the current file name, ask AudioCacheUpdater to
            // record the download in the file it was started for. Both run when the names differ
            // but the current map also tracks the URI.
            if ("com.car.insurance.music.kenny.g.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.car.insurance.music.kenny.g.extra.FROM_URI");
                if (key != null && key.length() > 0) {

                    if (isCurrentFile || cacheMap.isTracked(key)) {
                        String path = intent.getStringExtra("com.car.insurance.music.kenny.g.extra.TO_PATH");
                        // Setting the status fires cacheListener, which broadcasts STATUS_CHANGE
                        // and marks the map as changed.
                        cacheMap.setDownloaded(key,true);
                        cacheMap.setStatus(key,CacheItem.CacheState.DOWNLOADED);

                        final boolean autoplay = intent.getBooleanExtra("com.car.insurance.music.kenny.g.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.car.insurance.music.kenny.g.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException canceledException) {
                                    // No matter	what.
                                }
                            }
                        }
                        // Computed before the key is removed below, because isDownloading would
                        // return false afterwards and the slot would never be released.
                        boolean countActive = isCurrentFile || isDownloading(key);
                        if (downloadingUris != null) {
                            downloadingUris.remove(key);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (countActive) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Forwarding needs a non-empty file name, key and path; without any of them
                    // the completed download is not recorded anywhere outside the current map.
                    if(!isCurrentFile) {
                        final String path = intent.getStringExtra("com.car.insurance.music.kenny.g.extra.TO_PATH");

                        if ((intentFilename != null && !intentFilename.isEmpty()) &&
                                (key != null && !key.isEmpty()) && key.length() > 0 &&
                                (path != null && !path.isEmpty())) {
                            Intent updaterIntent = new Intent("com.car.insurance.music.kenny.g.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            // Copy all the file downloader extras
                            if (intent != null) {
                                // Copies every downloader extra, including AUTOPLAY and
                                // AUTOPLAY_INTENT, into the updater request; the three extras put
                                // below are set afterwards.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            // Add extras we want
                            updaterIntent.putExtra("com.car.insurance.music.kenny.g.extra.AUDIO_CACHE_FILENAME", intentFilename);
                            updaterIntent.putExtra("com.car.insurance.music.kenny.g.extra.KEY", key);
                            updaterIntent.putExtra("com.car.insurance.music.kenny.g.extra.PATH", path);
                            // Started as a foreground service, like the saver in startSave.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                // Returning here keeps the later action checks from running for this broadcast.
                return;
            }

            // Progress only updates the notification; the map is not touched.
            if ("com.car.insurance.music.kenny.g.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String key = intent.getStringExtra("com.car.insurance.music.kenny.g.extra.FROM_URI");
                if (key != null && key.length() > 0) {

                    if (!isCurrentFile && !cacheMap.isTracked(key)) {
                        return;
                    }
                    long progressBytes = intent.getLongExtra("com.car.insurance.music.kenny.g.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.car.insurance.music.kenny.g.extra.TOTAL_BYTES", 0);

                    // The notification shows the last path segment. Example: "/dir/sub/song.mp3"
                    // gives "song.mp3"; a backslash is searched only when no '/' is present, and a
                    // path with neither separator is shown whole.
                    String path = intent.getStringExtra("com.car.insurance.music.kenny.g.extra.TO_PATH");
                    String filename = "";
                    if (path != null) {
                        int pos = path.lastIndexOf('/');
                        if (pos < 0) {
                            pos = path.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            filename = path.substring(pos + 1);
                        } else {
                            filename = path;
                        }
                    }

                    // Both byte counts are cast to int for setProgress; when the extras are
                    // missing they default to 0.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Uses the same id as startForeground, so each update replaces the foreground
                    // notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                    return;
                }
            }

            if ("com.car.insurance.music.kenny.g.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.car.insurance.music.kenny.g.extra.FROM_URI");
                if (key != null && key.length() > 0) {

                    if (!isCurrentFile && !cacheMap.isTracked(key)) {
                        return;
                    }
                    // Status is set to CANCELLED before the slot is released, so the change is
                    // broadcast and stamped even if no download is being counted.
                    cacheMap.setStatus(key,CacheItem.CacheState.CANCELLED);
                    // Events for the current file count as active even when the key is not listed,
                    // so the slot is released in that case too.
                    boolean isDownloading = isCurrentFile || isDownloading(key);
                    if(isDownloading) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(key);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                    }

                    if (isDownloading) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            if ("com.car.insurance.music.kenny.g.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.car.insurance.music.kenny.g.extra.FROM_URI");
                if (key != null && key.length() > 0) {

                    if(!isCurrentFile && !cacheMap.isTracked(key)) {
                        return;
                    }

                    // Status becomes ERROR first, which broadcasts STATUS_CHANGE, and a separate
                    // AudioCache ERROR broadcast follows.
                    cacheMap.setStatus(key,CacheItem.CacheState.ERROR);

                    // A non-empty downloader message is sent in the FILE extra of the ERROR
                    // broadcast; otherwise broadcastError sends an empty FILE.
                    String errorMessage = intent.getStringExtra("com.car.insurance.music.kenny.g.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent statusIntent = new Intent();
                        statusIntent.setAction("com.car.insurance.music.kenny.g.AudioCache.broadcast.ERROR");
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        statusIntent.putExtra("com.car.insurance.music.kenny.g.extra.FILE",errorMessage);
                        localBroadcastManager.sendBroadcast(statusIntent);
                    } else {
                        broadcastError();
                    }

                    // Same release rule as CANCELLED: current-file events or listed keys.
                    boolean countActive = isCurrentFile || isDownloading(key);
                    if (countActive) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(key);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader results for two kinds of load: ordinary loads started by loadFile, and loads
     * flagged MERGE_AND_DELETE by mergeAndDelete. Merge results are matched by file name against
     * the registry, ordinary ones against currentFileName or loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.car.insurance.music.kenny.g.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.car.insurance.music.kenny.g.extra.FILENAME");
                if(filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.car.insurance.music.kenny.g.extra.MERGE_AND_DELETE",false);
                    // Merge branch example: current file "a", merge source "b". The map registered
                    // under "b" gets this service's listeners, absorbs the entries of a's map,
                    // becomes cacheMap and is registered under "a"; then b's file is deleted, "b"
                    // is marked not found and its registry entry is removed.
                    if(mergeAndDelete) {
                        boolean success = false;
                        // The current file is never merged into itself; without a registered map
                        // for the name, success stays false and nothing is broadcast.
                        if(filename.length() > 0 && !filename.equals(currentFileName)) {
                            AudioCacheMap targetMap = getRegisteredMap(filename);

                            if (targetMap != null) {
                                if(targetMap != null) {
                                    targetMap.deleteListener = mapListener;
                                    targetMap.statusListener = cacheListener;

                                    // Identity check keeps a map from merging with itself.
                                    if(targetMap != cacheMap && cacheMap != null) {
                                        targetMap.merge(cacheMap);
                                    }

                                    cacheMap = targetMap;
                                    registerMap(currentFileName,cacheMap);
                                }
                                // The file was loaded, now delete it.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if(file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(
                                        new FileDeleteTask.Callback() {
                                            @Override
                                            public final void onComplete(boolean success) {
                                            }
                                        }
                                    );
                                    deleteTask.execute(new String[] {path});
                                }
                                // Marking it makes later mergeAndDelete calls for this name return
                                // without starting the loader.
                                markNotFound(AudioCacheService.this,filename);
                                if(filename.length() > 0 && maps != null) {
                                    maps.remove(filename);
                                }
                                success = true;
                            }
                        }
                        if(success) {
                            lastLoadTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if(filename.equals(currentFileName)) {
                        setCurrentFile(filename,true);
                        if (filename.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        lastLoadTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    } else if(filename.equals(loadingFileName)) {
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    }
                }
            } else if("com.car.insurance.music.kenny.g.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.car.insurance.music.kenny.g.extra.FILENAME");
                // Cancellation is reported only for the load in flight.
                if(filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if("com.car.insurance.music.kenny.g.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.car.insurance.music.kenny.g.extra.FILENAME");
                // For a merge load, a missing file is only remembered so it is not requested
                // again; for an ordinary load of the in-flight name, an ERROR is broadcast.
                if(intent.getBooleanExtra("com.car.insurance.music.kenny.g.extra.MERGE_AND_DELETE",false)) {
                    markNotFound(AudioCacheService.this,filename);
                } else {
                    if(filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if("com.car.insurance.music.kenny.g.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.car.insurance.music.kenny.g.extra.FILENAME");
                // Errors of merge loads are dropped without a broadcast.
                if(!intent.getBooleanExtra("com.car.insurance.music.kenny.g.extra.MERGE_AND_DELETE",false)) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles saver results for the save in flight only. SAVED, CANCELLED and ERROR each clear
     * savingFileName and start a queued load, and only SAVED stamps lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.car.insurance.music.kenny.g.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.car.insurance.music.kenny.g.extra.FILENAME");
                if(filename != null && filename.equals(savingFileName)) {
                    // Example: last change at 2000 ms and SAVED received at 2500 ms; lastSaveTime
                    // 2500 exceeds lastLoadTime 2000, so hasUnsavedChanges is false until the next
                    // status change or load.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.car.insurance.music.kenny.g.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.car.insurance.music.kenny.g.extra.FILENAME",filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    // loadFile clears queuedFileName itself when it sends a request; clearing it
                    // here covers the case where that name was already loading and loadFile sent
                    // nothing.
                    if(queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if("com.car.insurance.music.kenny.g.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.car.insurance.music.kenny.g.extra.FILENAME");
                if(filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if(queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if("com.car.insurance.music.kenny.g.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.car.insurance.music.kenny.g.extra.FILENAME");
                if(filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if(queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Sets up the notification channel, gives the map its status listener and registers the four
     * receivers; these must exist before any download, load or save is started, or their results
     * would be lost.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Assigned before any download or delete can call StorageHelper.isAvailable.
        StorageHelper.appContext = getApplicationContext();
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Since Android 8.0, we need to support notification channels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id "audio_cache" has to match the channel id given to the builder in
            // getNotificationBuilder. Low importance, hidden on the lock screen, no badge, lights
            // or vibration.
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing or EMPTY map with a fresh one so the listener assignment below has a
        // real map.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCapacity(), mapListener);
        }

        cacheMap.statusListener = cacheListener;

        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.car.insurance.music.kenny.g.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.car.insurance.music.kenny.g.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.car.insurance.music.kenny.g.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.car.insurance.music.kenny.g.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.car.insurance.music.kenny.g.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.car.insurance.music.kenny.g.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.car.insurance.music.kenny.g.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.car.insurance.music.kenny.g.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // A new saver receiver starts with no save in flight; the loader below is reset
                // the same way.
                savingFileName = "";
            }
        }

        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.car.insurance.music.kenny.g.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.car.insurance.music.kenny.g.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.car.insurance.music.kenny.g.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.car.insurance.music.kenny.g.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if(updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.car.insurance.music.kenny.g.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.car.insurance.music.kenny.g.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.car.insurance.music.kenny.g.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        String source = intent.getStringExtra("com.car.insurance.music.kenny.g.extra.FILENAME");

        if(action.equals("com.car.insurance.music.kenny.g.AudioCache.action.START")) {
            // Nothing to do.
        } else if(action.equals("com.car.insurance.music.kenny.g.AudioCache.action.SAVE_CACHE")) {
            boolean onlyIfChanged = intent.getBooleanExtra("com.car.insurance.music.kenny.g.extra.ONLY_IF_CHANGED",false);

            if(source == null || source.length() == 0) {
                if(currentFileName != null && currentFileName.length() > 0) {
                    source = currentFileName;
                }
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless a status change or load
            // happened after the last completed save.
            if(!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(source);
            }
        } else if(action.equals("com.car.insurance.music.kenny.g.AudioCache.action.LOAD_CACHE")) {
            if(source == null || source.length() == 0) {
                if(currentFileName != null && currentFileName.length() > 0) {
                    source = currentFileName;
                }
            }
            loadFile(source);
        } else if(action.equals("com.car.insurance.music.kenny.g.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        } else if(action.equals("com.car.insurance.music.kenny.g.AudioCache.action.DOWNLOAD")) {
            String uriStr = intent.getStringExtra("com.car.insurance.music.kenny.g.extra.FROM_URI");
            boolean overWrite = intent.getBooleanExtra("com.car.insurance.music.kenny.g.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.car.insurance.music.kenny.g.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.car.insurance.music.kenny.g.extra.AUTOPLAY_INTENT");
            startDownload(uriStr, overWrite, autoPlay, autoPlayIntent);
        } else if(action.equals("com.car.insurance.music.kenny.g.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.car.insurance.music.kenny.g.extra.FROM_URI");
            deleteCachedFile(key);
        }
        // START_NOT_STICKY: after the process is killed the system does not restart this service
        // just to resume it.
        return START_NOT_STICKY;
    }

    /**
     * Called only from startDownload; the same notification id is reused by the PROGRESS updates.
     */
    private void startForegroundNotification(Notification notification) {
        // One increment per download that startDownload hands to FileDownloader. The
        // terminal DOWNLOADED, CANCELLED and ERROR handlers each decrement it. When it reaches
        // zero they save and drop the foreground notification.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves the current map under currentFileName when it has changed; startSave ignores an empty
     * name, so nothing is saved before a file is selected.
     */
    private void saveIfChanged() {
        if(hasUnsavedChanges()) {
            long now = System.currentTimeMillis();
            startSave(currentFileName, cacheMap);
        }
    }

    private void saveCache(String source) {
        startSave(source, cacheMap);
    }

    /**
     * Registers the map under the file name and then starts the saver with only that name in the
     * intent. A second request for the name already being saved is dropped, and savingFileName is
     * set before the saver starts so its result can be matched.
     */
    private void startSave(String filename, AudioCacheMap sourceCache) {
        if(filename != null && filename.length() > 0 && sourceCache != null) {
            if(!filename.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerMap(filename, sourceCache);
                intent.putExtra("com.car.insurance.music.kenny.g.extra.FILENAME", filename);

                savingFileName = filename;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Package-private so the receivers can call it. Unlike the saver, the loader is started with
     * plain startService. The in-flight name is set before the request is sent so the loader
     * receiver can match its result.
     */
    final void loadFile(String filename) {
        if(filename != null && filename.length() > 0) {
            if(!filename.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.car.insurance.music.kenny.g.extra.FILENAME", filename);

                loadingFileName = filename;
                startService(intent);
                if(filename.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * A null map removes the entry for that name; a null or empty name leaves the registry
     * untouched.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if(filename != null && filename.length() > 0) {
            if (maps == null) {
                maps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if(maps != null) {
                if(map != null) {
                    maps.put(filename,map);
                } else {
                    maps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, an empty registry, or an unknown name.
     */
    public static AudioCacheMap getRegisteredMap(String filename) {
        AudioCacheMap map = null;
        if(filename != null && filename.length() > 0) {
            if (maps != null) {
                map = maps.get(filename);
            }
        }
        return map;
    }

    /**
     * Requests a merge load of another cache file into the current one; the result is handled by
     * the MERGE_AND_DELETE branch of AudioCacheLoaderReceiver. Names marked not found and the
     * current file are skipped, and a null name is not allowed because its length is read first.
     */
    public final void mergeAndDelete(String sourceFileName) {
        if(sourceFileName.length() > 0 && !isMarkedNotFound(this,sourceFileName)
                && !sourceFileName.equals(currentFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.car.insurance.music.kenny.g.extra.FILENAME", sourceFileName);
            intent.putExtra("com.car.insurance.music.kenny.g.extra.MERGE_AND_DELETE",true);

            startService(intent);
        }
    }

    /**
     * Registers before saving so the registry entry for the outgoing file points to the map about
     * to be written.
     */
    private void saveCurrent() {
        registerMap(currentFileName,cacheMap);
        saveCache(currentFileName);
    }

    /**
     * If no map is registered yet, a new empty map (or the current map when merging) stands in and
     * a load is requested. The loaded
     * data replaces it through LOADED. Otherwise the registered map is reused with this service's
     * listeners attached.
     */
    private void setCurrentFile(String filename,boolean merge) {
        // Registry lookup first: a registered map for the name wins over the current one.
        AudioCacheMap map = getRegisteredMap(filename);
        if(map == null) {
            if(!merge || cacheMap == null) {
                cacheMap = new AudioCacheMap(getDefaultCapacity(), mapListener);
            }
            cacheMap.statusListener = cacheListener;
            registerMap(filename,cacheMap);
            loadFile(filename);
        } else {
            map.deleteListener = mapListener;
            map.statusListener = cacheListener;

            // Entries of the outgoing map are merged only when merging was asked for and the two
            // maps differ.
            if(merge && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        currentFileName = filename;
    }

    /**
     * Selecting the current name does nothing. The first selection, when no file is current yet,
     * merges the map built so far into the new file; later selections save the outgoing map under
     * its old name and then switch without merging. Example: current "a", select "b" saves "a" and
     * then uses b's registered map or a fresh one that starts a load.
     */
    public final void selectFile(String filename) {
        if(filename.length() > 0) {
            if(cacheMap != null) {
                if(filename.equals(currentFileName)) return;
                if(currentFileName == null || currentFileName.length() <= 0) {
                    setCurrentFile(filename,true);
                    return;
                }

                // Must run before setCurrentFile, which replaces both cacheMap and
                // currentFileName.
                saveCurrent();
            }

            setCurrentFile(filename,false);
        }
    }

    /**
     * Example: lastLoadTime 2000 and lastSaveTime 1500 gives true; equal values give false.
     */
    private boolean hasUnsavedChanges() {
        return (lastLoadTime > lastSaveTime);
    }

    /**
     * Creates the set on first use, after the last removal has reset it to null.
     */
    private void addDownloading(String key) {
        if(downloadingUris == null) {
            downloadingUris = new ArraySet<String>();
        }
        downloadingUris.add(key);
    }

    /**
     * Null-tolerant: false for a null key or when nothing is downloading.
     */
    final boolean isDownloading(String key) {
        return (downloadingUris != null && key != null && downloadingUris.contains(key));
    }

    /**
     * Convenience form: no overwrite, no autoplay.
     */
    public final boolean download(String uri) {
        return startDownload(uri,false,false,null);
    }

    /**
     * Created once and reused; startDownload and the PROGRESS handler change its content text and
     * progress on this same builder before each build.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already downloading, is already cached on disk, or has just
     * been queued; returns false when there is no map, the URI is null or empty, or storage is
     * unavailable.
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayPendingIntent) {

        // isDownloading is false for null, so a null URI reaches the final else and returns false.
        if(isDownloading(uri)) return true;

        boolean success = true;

        if(cacheMap != null && uri != null && uri.length() > 0) {
            // An existing entry is reused only when its file is actually on disk; a stale entry
            // falls through and the URI is downloaded again under a newly created name.
            if(!overwrite) {
                if(cacheMap.hasFile(uri)) {
                    String outFile = cacheMap.getPath(uri);
                    File check = new File(outFile);
                    if (check.exists()) {
                        cacheMap.setStatus(uri,CacheItem.CacheState.READY);
                        broadcastAlreadyCached(uri, outFile);
                        if(autoplay && autoplayPendingIntent != null) {
                            try {
                                autoplayPendingIntent.send();
                            } catch (PendingIntent.CanceledException canceledException) {
                                // No matter	what.
                            }
                        }
                        return true;
                    }
                }
            }

            if(StorageHelper.isAvailable()) {
                // The QUEUED change goes through cacheListener, so it is broadcast and marks the
                // map as changed.
                cacheMap.setStatus(uri,CacheItem.CacheState.QUEUED);
                // Start downloading
                File path = new File(cacheMap.getDirectory());
                // An existing directory is fine here; the mkdirs result is not checked.
                path.mkdirs();
                // The name is stored in the map first, so getPath below returns the full path sent
                // as TO_PATH.
                String outputPath = cacheMap.createFileName(uri);

                cacheMap.setFileName(uri,outputPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.car.insurance.music.kenny.g.extra.FROM_URI", uri);
                intent.putExtra("com.car.insurance.music.kenny.g.extra.TO_PATH", cacheMap.getPath(uri));
                intent.putExtra("com.car.insurance.music.kenny.g.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.car.insurance.music.kenny.g.extra.AUTOPLAY", autoplay);
                // Lets the downloader events name the file the download was started for even after
                // selectFile switches files.
                intent.putExtra("com.car.insurance.music.kenny.g.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.car.insurance.music.kenny.g.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayPendingIntent != null) {
                    intent.putExtra("com.car.insurance.music.kenny.g.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                }
                // The overwrite argument only decides whether the cached-file check above runs;
                // the downloader receives false regardless.
                intent.putExtra("com.car.insurance.music.kenny.g.extra.OVERWRITE", false);

                ArrayList<String> unaccepted = new ArrayList<String>();
                unaccepted.add("text/html");
                // Lists text/html as a MIME type the downloader should not accept.
                intent.putStringArrayListExtra("com.car.insurance.music.kenny.g.extra.UNACCEPTABLE_MIME_TYPES", unaccepted);

                // Construct a notification
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The counter is raised and the foreground notification shown before the
                // downloader is started and the URI is listed.
                startForegroundNotification(notification);
                startService(intent);
                addDownloading(uri);
            } else {
                //If we get here without an existing file, the request failed
                success = false;
            }
        } else {
            success = false;
        }

        return success;
    }

    /**
     * A cancel is sent only for QUEUED or DOWNLOADING items; the outcome arrives as the
     * downloader's CANCELLED broadcast.
     */
    public final void cancelDownload(String uri) {
        if(cacheMap == null || uri == null || uri.length() <= 0) return;

        CacheItem.CacheState state = cacheMap.getStatus(uri);
        if(state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
            Intent cancelIntent = new Intent("com.car.insurance.music.kenny.g.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            cancelIntent.putExtra("com.car.insurance.music.kenny.g.extra.FROM_URI", uri);
            cancelIntent.putExtra("com.car.insurance.music.kenny.g.extra.TIMESTAMP", System.currentTimeMillis());
            cancelIntent.putExtra("com.car.insurance.music.kenny.g.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(cancelIntent);
        }
    }

    /**
     * Returns true once a deletion has been started or the file was already gone, and false for a
     * missing map, empty key, unavailable storage or a key with no file entry. The map is updated
     * only after the background delete reports success.
     */
    public final boolean deleteCachedFile(String key) {
        if(cacheMap == null || key == null || key.length() <= 0) return false;
        if(!StorageHelper.isAvailable()) return false;
        if(!cacheMap.hasFile(key)) return false;

        String path = cacheMap.getPath(key);
        if(path != null && path.length() > 0) {
            File file = new File(path);
            // An existing file is deleted in the background; the callback clears the downloaded
            // flag, sets READY and broadcasts DELETED, or broadcasts an error naming the path.
            if(file.exists()) {
                FileDeleteTask deleteTask = new FileDeleteTask(
                        new FileDeleteTask.Callback() {
                            @Override
                            public final void onComplete(boolean success) {
                                if(success) {
                                    cacheMap.setDownloaded(key,false);
                                    cacheMap.setStatus(key,CacheItem.CacheState.READY);
                                    broadcastDeleted(key,path);
                                } else {
                                    broadcastErrorMessage(key,getString(R.string.unable_to_delete_file,path));
                                }
                            }
                        }
                );
                deleteTask.execute(new String[] {path});
            } else {
                // The file is already gone, so the map is updated at once without a DELETED
                // broadcast.
                cacheMap.setDownloaded(key,false);
                cacheMap.setStatus(key,CacheItem.CacheState.READY);
            }
        }
        return true;
    }

    /**
     * The accessors below delegate to the current map and return an empty or false default when it
     * is null, as it is after onDestroy.
     */
    public final String getCacheDirectory() {
        String retVal = "";
        if(cacheMap != null) {
            retVal = cacheMap.getDirectory();
        }
        return retVal;
    }

    public final CacheItem getItem(String uri) {
        if(cacheMap != null) {
            return cacheMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    public final boolean isTracked(String uri) {
        boolean retVal = false;
        if(cacheMap != null) {
            retVal = cacheMap.isTracked(uri);
        }
        return retVal;
    }

    public final boolean hasFile(String uri) {
        boolean retVal = false;
        if(cacheMap != null) {
            retVal = cacheMap.hasFile(uri);
        }
        return retVal;
    }

    /**
     * Pinning is stored through the map's downloaded flag.
     */
    public final void setPinned(String uri,boolean pinned) {
        if(cacheMap != null) {
            cacheMap.setDownloaded(uri,pinned);
        }
    }

    public final void setSize(String uri,int fileSize) {
        if(cacheMap != null) {
            cacheMap.setSize(uri,fileSize);
        }
    }

    public final void setStatus(String uri,CacheItem.CacheState status) {
        if(cacheMap != null) {
            cacheMap.setStatus(uri,status);
        }
    }

    public final void setSizeAndStatus(String uri,int fileSize,CacheItem.CacheState status) {
        if(cacheMap != null) {
            cacheMap.setSizeAndStatus(uri,fileSize,status);
        }
    }

    public final String getPath(String uri) {
        if(cacheMap != null) {
            return cacheMap.getPath(uri);
        }
        return "";
    }

    public final String getFileName(String uri) {
        if(cacheMap != null) {
            return cacheMap.getFileName(uri);
        }
        return "";
    }

    /**
     * Unregisters the receivers, saves once more if needed, then detaches the listeners so the
     * registered map no longer calls into this instance. The save runs before cacheMap is nulled
     * because startSave registers that map; the saver receiver is already gone by then, so its
     * result does not reach this instance.
     */
    @Override
    public void onDestroy() {
        if(downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if(loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if(updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();
        if(cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Each helper adds CATEGORY_DEFAULT, as the filters built in onCreate do, so all local
     * broadcasts carry the same category.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.car.insurance.music.kenny.g.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.car.insurance.music.kenny.g.extra.FROM_URI",key);
        intent.putExtra("com.car.insurance.music.kenny.g.extra.TO_PATH",path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyCached(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.car.insurance.music.kenny.g.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.car.insurance.music.kenny.g.extra.FROM_URI",key);
        intent.putExtra("com.car.insurance.music.kenny.g.extra.TO_PATH",path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.car.insurance.music.kenny.g.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.car.insurance.music.kenny.g.extra.FILENAME",filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.car.insurance.music.kenny.g.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.car.insurance.music.kenny.g.extra.FILENAME",filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.car.insurance.music.kenny.g.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.car.insurance.music.kenny.g.extra.FROM_URI",key);
        intent.putExtra("com.car.insurance.music.kenny.g.extra.TO_PATH",path);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE when no message or key is available.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.car.insurance.music.kenny.g.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.car.insurance.music.kenny.g.extra.FILE","");

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Same action as broadcastError, with the message in ERROR_MESSAGE and the key in FILE.
     */
    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.car.insurance.music.kenny.g.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.car.insurance.music.kenny.g.extra.ERROR_MESSAGE",errorMessage);
        intent.putExtra("com.car.insurance.music.kenny.g.extra.FILE",key);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Stored in private preferences under "notfound_" plus the name, for example "notfound_b" for
     * file "b"; apply writes in the background. Nothing here clears the flag, so it stays set
     * across restarts.
     */
    private static void markNotFound(Context context, String filename) {
        if(filename != null && filename.length() > 0) {
            SharedPreferences prop = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(prop != null) {
                SharedPreferences.Editor editor = prop.edit();
                if(editor != null) {
                    editor.putBoolean("notfound_" + filename,true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * False for a null or empty name or when the flag was never set.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        boolean notFound = false;
        if(filename != null && filename.length() > 0) {
            SharedPreferences prop = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(prop != null) {
                notFound = prop.getBoolean("notfound_" + filename,false);
            }
        }
        return notFound;
    }
}
