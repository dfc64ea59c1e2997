package com.car.insurance.music.kenny.g;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Skeleton: the service helper replaces this file with the playback service.
 */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    public static void onPlaylistLoaded(Playlist playlist) {
    }

    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
