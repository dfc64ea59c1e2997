/*
 * Runs each save on the IntentService worker thread. It looks up the map that AudioCacheService
 * registered under the file name, writes it through AudioCacheMap.save with a fresh CacheTracker,
 * and answers with a local broadcast. On Android O and later, it creates a low-importance
 * notification channel in onCreate and moves to the foreground in onStartCommand, before the
 * intent reaches the worker. The volatile cacheTask lets onDestroy cancel a save in progress.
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

import java.io.IOException;

/**
 * IntentService that writes the map AudioCacheService registered under FILENAME to that file,
 * then broadcasts SAVED, CANCELLED or ERROR with FILENAME. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Both are static, so every start of the service reuses the same notification id and channel.
     */
    private static int notificationId = R.id.audio_cache_save_notification;
    private static String channelId = "audio_cache";

    public final static String BROADCAST_SAVED = "com.car.insurance.music.kenny.g.AudioCacheSaver.broadcast.SAVED";
    public final static String BROADCAST_CANCELLED = "com.car.insurance.music.kenny.g.AudioCacheSaver.broadcast.CANCELLED";
    public final static String BROADCAST_ERROR = "com.car.insurance.music.kenny.g.AudioCacheSaver.broadcast.ERROR";

    public final static String EXTRA_FILENAME = "com.car.insurance.music.kenny.g.extra.FILENAME";

    /**
     * Non-null only during a save. onDestroy reads it on the main thread.
     */
    private volatile CacheTask cacheTask;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from API 26. Calling createNotificationChannel again
        // with an existing id does not add a second channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A foreground start must reach startForeground soon, so this runs before the save.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setContentText("")
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build();
            startForeground(notificationId, notification);
        }
        // The base class queues the intent for onHandleIntent, so the save starts only after
        // startForeground has run.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Stops a save still running on the worker thread when the service goes away.
        CacheTask task = cacheTask;
        if (task != null) {
            task.cancel();
        }
        // Passing true also removes the saving notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // ERROR is the default, so both an unregistered file name and an IOException from save end
        // as ERROR.
        String result = BROADCAST_ERROR;

        AudioCacheMap map = AudioCacheService.getRegisteredMap(filename);
        if (map != null) {
            CacheTask task = new CacheTracker();
            cacheTask = task;
            try {
                map.save(this, filename, task);
                // save returns without writing when cancelled, so the cancel flag read afterwards
                // is what separates CANCELLED from SAVED.
                result = (task.isCancelled() ? BROADCAST_CANCELLED : BROADCAST_SAVED);
            } catch (IOException e) {
                e.printStackTrace();
            }
            cacheTask = null;
        }

        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
