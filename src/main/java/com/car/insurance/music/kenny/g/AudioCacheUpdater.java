/*
 * Marks one cached audio entry as downloaded: each request loads the cache map named in its
 * extras, records the file name, downloaded flag and DOWNLOADED state under the key, and writes
 * the map back. The outcome is sent as a local broadcast (saved, cancelled or error) that carries
 * the request's extras. The running load or save is tracked by a CacheTask in a volatile field, so
 * that onStartCommand on the main thread and onDestroy can cancel it while onHandleIntent works on
 * the worker thread. On Android O and later each start puts the service in the foreground with a
 * quiet notification, and every exit path of onHandleIntent leaves the foreground again.
 */
package com.car.insurance.music.kenny.g;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {

    /**
     * A resource id serves as the notification id, and every start reuses it, so later
     * startForeground calls replace the one notification rather than adding more.
     */
    private static int notificationId = R.id.audio_cache_save_notification;
    /**
     * onCreate creates the channel under this id and onStartCommand builds its notification with
     * it, so both must use the same value.
     */
    private static String channelId = "audio_cache";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered with the local manager in
     * this process get them; each result copies every extra of the request.
     */
    public final static String BROADCAST_SAVE_CANCELLED = "com.car.insurance.music.kenny.g.AudioCacheUpdater.broadcast.CANCELLED";
    public final static String BROADCAST_SAVED = "com.car.insurance.music.kenny.g.AudioCacheUpdater.broadcast.SAVED";
    public final static String BROADCAST_ERROR = "com.car.insurance.music.kenny.g.AudioCacheUpdater.broadcast.ERROR";

    /**
     * Needs EXTRA_CACHE_FILENAME, EXTRA_KEY and EXTRA_PATH, all non-null and non-empty; if any is
     * missing, only an error broadcast is sent.
     */
    public final static String ACTION_SET_DOWNLOADED = "com.car.insurance.music.kenny.g.AudioCacheUpdater.action.SET_DOWNLOADED";
    public final static String ACTION_CANCEL = "com.car.insurance.music.kenny.g.AudioCacheUpdater.action.CANCEL";

    /**
     * An absolute file path; only its last name component is stored in the map.
     */
    public final static String EXTRA_PATH = "com.car.insurance.music.kenny.g.extra.PATH";
    public final static String EXTRA_KEY = "com.car.insurance.music.kenny.g.extra.KEY";
    public final static String EXTRA_CACHE_FILENAME = "com.car.insurance.music.kenny.g.extra.AUDIO_CACHE_FILENAME";

    /**
     * Volatile because onHandleIntent sets it on the worker thread while onStartCommand and
     * onDestroy read and cancel it on the main thread; null while nothing is loading or saving.
     */
    private volatile CacheTask cacheTask;
    private LocalBroadcastManager broadcastManager;

    /**
     * Set only when startForeground is called, so the exit paths call stopForeground just when the
     * service is in the foreground.
     */
    private boolean isForeground;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O, the same level at which onStartCommand
        // goes to the foreground.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Hidden on the lock screen, with no badge, lights or vibration, so the save notice
            // stays silent.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onDestroy() {
        // Cancels any load or save still running on the worker thread.
        if (cacheTask != null) {
            cacheTask.cancel();
            cacheTask = null;
        }
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent skips the notification and the cancel check but is still handed to super.
        if (intent != null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false);
                Notification notification = builder.build();
                isForeground = true;
                startForeground(notificationId, notification);
            }
            final String action = intent.getAction();
            if (action != null) {
                // Cancel is handled here on the main thread because onHandleIntent runs requests
                // one at a time, so a queued cancel would be seen only after the running save
                // ends.
                if (action.equals(ACTION_CANCEL)) {
                    if (cacheTask != null) cacheTask.cancel();
                    stopForeground(true);
                    isForeground = false;
                    // Stops the service even if other requests are still queued; onDestroy then
                    // cancels and clears the task again.
                    stopSelf();
                }
            }
        }
        // super queues the intent for onHandleIntent, including ACTION_CANCEL, which reaches the
        // empty branch there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_SET_DOWNLOADED.equals(action)) {
                final String cacheFilename = intent.getStringExtra(EXTRA_CACHE_FILENAME);
                if (cacheFilename != null && cacheFilename.length() > 0) {
                    final String key = intent.getStringExtra(EXTRA_KEY);
                    if (key != null && key.length() > 0) {
                        final String path = intent.getStringExtra(EXTRA_PATH);
                        if (path != null && path.length() > 0) {
                            // A new map for each request, so its state comes only from the file it
                            // loads.
                            final AudioCacheMap audioCacheMap = new AudioCacheMap();
                            final CacheTask loadTask = new CacheTracker();
                            // Published before load starts so that a cancel from the main thread
                            // reaches this task.
                            cacheTask = loadTask;
                            try {
                                audioCacheMap.load(this, cacheFilename, loadTask);
                                // Cancellation is checked only after load returns; a cancelled map
                                // is dropped without being saved.
                                if (loadTask.isCancelled()) {
                                    broadcastCancelled(intent);
                                    cacheTask = null;
                                    if (isForeground) {
                                        stopForeground(true);
                                        isForeground = false;
                                    }
                                    return;
                                } else {
                                    cacheTask = null;
                                }
                            } catch (FileNotFoundException ignored) {
                            } catch (IOException e) {
                                e.printStackTrace();
                                broadcastError(intent);
                                cacheTask = null;
                                if (isForeground) {
                                    stopForeground(true);
                                    isForeground = false;
                                }
                                return;
                            }
                            // File name, pinned flag and DOWNLOADED state are set together for the key
                            // before the whole map is written back. PATH is absolute; the map keeps
                            // the bare name inside its cache directory.
                            audioCacheMap.setFileName(key, new File(path).getName());
                            audioCacheMap.setDownloaded(key, true);
                            audioCacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                            if (cacheFilename != null && cacheFilename.length() > 0) {
                                // A new tracker for the save, so the load's cancelled state does
                                // not carry over.
                                final CacheTask saveTask = new CacheTracker();
                                cacheTask = saveTask;
                                try {
                                    audioCacheMap.save(this, cacheFilename, saveTask);
                                    if (saveTask.isCancelled()) {
                                        broadcastCancelled(intent);
                                        if (isForeground) {
                                            stopForeground(true);
                                            isForeground = false;
                                        }
                                        return;
                                    } else {
                                        cacheTask = null;
                                    }
                                    // The saved broadcast copies the request's extras so that
                                    // receivers can tell which key and path were stored.
                                    final Intent broadcast = new Intent();
                                    broadcast.setAction(BROADCAST_SAVED);
                                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                    if (intent != null) broadcast.putExtras(intent.getExtras());
                                    broadcastManager.sendBroadcast(broadcast);
                                    if (isForeground) {
                                        stopForeground(true);
                                        isForeground = false;
                                    }
                                    return;
                                } catch (IOException e) {
                                    // A failed save falls through to the error broadcast below.
                                    e.printStackTrace();
                                }
                            }
                            broadcastError(intent);
                        } else {
                            broadcastError(intent);
                        }
                    } else {
                        broadcastError(intent);
                    }
                } else {
                    broadcastError(intent);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // this was probably already called in onStartCommand
            }
        }
        // Reached after an error broadcast, a cancel request or an unknown action.
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
    }

    /**
     * Tells receivers that a load or save was cancelled, with the request's extras attached.
     */
    private void broadcastCancelled(Intent intent) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_SAVE_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) broadcast.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(broadcast);
    }
    /**
     * Tells receivers the request failed, with its extras attached so they can match the key.
     */
    private void broadcastError(Intent intent) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) broadcast.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(broadcast);
    }

}
