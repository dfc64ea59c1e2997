/*
 * Owns one MediaPlayer, created on the first play and then reset and reused for every track. It
 * keeps its playback state in step with the playlist's playerState and with a foreground
 * notification. A PLAY naming a playlist the service does not hold stores the request, fires the
 * caller's PendingIntent, and waits for offerPlaylist to deliver that playlist on the main thread.
 * Track ends go through nextIndex to pick the following item, and every failure goes through fail,
 * which resets the player and broadcasts ERROR before the Stopped state.
 */
package com.car.insurance.music.kenny.g;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the items of one playlist with a MediaPlayer: assets from the playlist's asset folder,
 * remote files and live streams by URL. Activities bind with the START action and send PLAY,
 * PAUSE, STOP, NEXT and PREVIOUS through startService. Every change is reported by local
 * broadcast. Positions and durations are in milliseconds, -1 when unknown.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared, and only Playing puts the service in the
     * foreground.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.car.insurance.music.kenny.g.audio.action.";
    public static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    public static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    public static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    public static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    public static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";

    private static final String BROADCAST_PREFIX = "com.car.insurance.music.kenny.g.broadcast.";
    public static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "com.car.insurance.music.kenny.g.extra.";
    public static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    public static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    private static final int NOTIFICATION_ID = 1;

    /**
     * The running service, or null. Only touched on the main thread; the static hooks post to it.
     */
    private static AudioService instance;

    /**
     * Written by the activities, always 0 in this app: the offset in ms at which the next
     * prepared track starts. It is reset once used.
     */
    public int startPosition;

    private MediaPlayer player;
    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * prepared guards every player call that needs a prepared player, namely position, duration
     * and seek. foreground records whether startForeground is in effect, so stopForeground runs
     * only once per stretch.
     */
    private boolean prepared;
    private boolean foreground;

    /**
     * A PLAY for a playlist the service does not hold waits here until the playlist manager
     * delivers a playlist with this id. autoResume lets that playlist start when it arrives.
     */
    private String pendingPlaylistId;
    /**
     * This is the track index the waiting PLAY asked for. When the playlist arrives, play()
     * replaces an index the playlist rejects with 0.
     */
    private int pendingIndex;
    private boolean autoResume;

    /**
     * Called on a playlist manager's worker thread after a fresh load. A running service that
     * waits for this playlist adopts it and plays the requested track.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        offerPlaylist(playlist);
    }

    /**
     * Called on a playlist manager's worker thread with the expanded playlist. A service waiting
     * for this playlist adopts it as for a load.
     */
    public static void onPlaylistExpanded(final Playlist playlist) {
        offerPlaylist(playlist);
    }

    /**
     * The handoff is posted to the main looper, where instance is read. If the service has gone by
     * then, the playlist is simply dropped.
     */
    private static void offerPlaylist(final Playlist playlist) {
        if (playlist == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.adoptPendingPlaylist(playlist);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The static hooks feed whichever instance is stored here.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        final String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A PLAY without a playlist id, or with the id of the held playlist, plays at once;
            // otherwise it waits. For example, while holding playlist "A", a PLAY with id "B" and
            // index 3 stores "B" and 3 and sends the load intent.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                waitForPlaylist(playlistId, index, intent.getStringExtra(EXTRA_TITLE),
                        (PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            next();
        } else if (ACTION_PREVIOUS.equals(action)) {
            previous();
        }
        // START only binds; it needs nothing here.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The static pointer is cleared only if it still points here, in case a newer instance has
        // already replaced it.
        if (instance == this) {
            instance = null;
        }
        // The player is released and nulled so that no later call can reach a released player.
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        stopForeground(true);
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Adopts the caller's instance; the current track keeps playing. A PLAY still waiting for
     * another playlist is dropped.
     */
    public void setPlaylist(Playlist playlist) {
        // The current track and state are kept. Only later play, next and previous calls use the
        // new list, and its repeatMode now wins in getRepeatMode.
        this.playlist = playlist;
        pendingPlaylistId = null;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True while a prepared track is loaded, so its position and duration are valid.
     */
    public boolean hasTrack() {
        return prepared;
    }

    /**
     * The current track plays from the network rather than from an asset.
     */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public int getCurrentPosition() {
        // player is non-null whenever prepared is true, because only onPrepared sets prepared.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * Ignored before onPrepared. The broadcast carries the requested position, not the one the
     * player settles on.
     */
    public void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
            final Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, ms);
            broadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // The service's own field is only the fallback used while no playlist is held.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist, SEQUENTIAL is reported.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /**
     * Plays the playlist item at index, or the first item when index is not valid. A paused
     * current track resumes instead of starting over.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        final AudioItem item = playlist.getItem(index);
        // The current index is updated before the resume check, so even a resume keeps the
        // playlist in step.
        playlist.setCurrentIndex(index);
        // areSame compares content, so a paused track resumes even when the playlist instance has
        // been replaced by a reloaded copy.
        if (state == PlaybackState.Paused && AudioItem.areSame(item, currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }

        currentItem = item;
        // prepared is cleared before the reset, so no position or seek reaches the player while it
        // is being set up again.
        prepared = false;
        if (player == null) {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            player.reset();
        }
        // An item with a null or empty title shows its uri instead.
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        // TRACK_CHANGED and Preparing go out before the source is opened, so a failure below is
        // always reported after them.
        setState(PlaybackState.Preparing);
        try {
            if (item.isAsset()) {
                final String folder = playlist.folder;
                // Asset names are relative to the playlist folder: folder "rock" and uri "a.mp3"
                // open "rock/a.mp3". A null or empty folder opens the uri as it is.
                final AssetFileDescriptor fd = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The descriptor can be closed once setDataSource has taken it, and it is
                    // closed even when setDataSource throws.
                    fd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            // prepareAsync returns at once, and onPrepared or onError completes the start.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(getString(R.string.audio_service_error_open, nowPlayingText));
        }
    }

    private void pause() {
        // Only a Playing track pauses; Preparing, Paused and Stopped ignore the call.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        if (player != null) {
            player.reset();
        }
        prepared = false;
        // STATE_CHANGED is sent only on a real change, but the empty now playing text is always
        // broadcast.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        setNowPlayingText("");
        // stopSelf ends the started service, but a bound service stays alive until its clients
        // unbind.
        stopSelf();
    }

    /**
     * A user skip: the next item, wrapping to the first only with ALL_TRACKS. At the end of the
     * list without ALL_TRACKS it does nothing.
     */
    private void next() {
        // manual true skips the ONE_TRACK repeat, so a user skip always moves on or does nothing.
        final int index = nextIndex(true);
        if (index != -1) {
            play(index);
        }
    }

    /**
     * The previous item; before the first it wraps to the last with ALL_TRACKS, otherwise it
     * starts the first item again.
     */
    private void previous() {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // For example, with current index 0 and ALL_TRACKS, the last item plays. Without
        // ALL_TRACKS, play(0) restarts item 0, or resumes it if it is paused.
        int index = playlist.getCurrentIndex() - 1;
        if (index < 0) {
            index = getRepeatMode() == Playlist.RepeatMode.ALL_TRACKS ? playlist.size() - 1 : 0;
        }
        play(index);
    }

    /**
     * The index that follows the current one, or -1 at the end of the list. At the end of a track
     * ONE_TRACK repeats it. ALL_TRACKS wraps to the start, reshuffling a shuffled list first.
     */
    private int nextIndex(boolean manual) {
        if (playlist == null || playlist.size() == 0) {
            return -1;
        }
        final int index = playlist.getCurrentIndex();
        final Playlist.RepeatMode mode = getRepeatMode();
        // ONE_TRACK applies only at a natural end and only with a valid current index. Otherwise
        // it behaves like OFF.
        if (!manual && mode == Playlist.RepeatMode.ONE_TRACK && playlist.isValidIndex(index)) {
            return index;
        }
        // For example, with size 5, index 4 is the end, while index 2 gives 3 in every case except
        // ONE_TRACK at a natural end.
        if (index + 1 < playlist.size()) {
            return index + 1;
        }
        if (mode != Playlist.RepeatMode.ALL_TRACKS) {
            return -1;
        }
        if (getShuffleMode() == Playlist.ShuffleMode.SHUFFLE) {
            // Shuffling happens only on this wrap, so the wrap starts with the first item of the
            // new order.
            playlist.shuffle();
        }
        return 0;
    }

    private void waitForPlaylist(String playlistId, int index, String title, PendingIntent loadIntent) {
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        // autoResume is forced on, so the awaited playlist starts when it arrives unless
        // setAutoResume(false) clears it first.
        autoResume = true;
        if (title != null) {
            // The title is shown at once, so listeners see what is loading before any track is
            // prepared.
            setNowPlayingText(title);
        }
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                pendingPlaylistId = null;
                broadcastError(getString(R.string.audio_service_error_playlist));
            }
        }
    }

    private void adoptPendingPlaylist(Playlist loaded) {
        // Playlists with other ids are ignored, and so is any offer when nothing is waiting.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            final int index = pendingIndex;
            // setPlaylist clears pendingPlaylistId, so a second offer of the same playlist is
            // ignored.
            setPlaylist(loaded);
            if (autoResume) {
                play(index);
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // startPosition is used once and then reset, so only the first track prepared after it is
        // set starts late.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // At a natural end, ONE_TRACK replays the track and other modes take the next item. At the
        // end of the list without ALL_TRACKS, stop runs and the service stops itself.
        final int index = nextIndex(false);
        if (index != -1) {
            play(index);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.audio_service_error_playback, nowPlayingText));
        // Returning true tells MediaPlayer the error was handled, so onCompletion is not called as
        // well.
        return true;
    }

    /**
     * Unlike stop, fail keeps the service running and keeps the now playing text, and it sends
     * ERROR before Stopped.
     */
    private void fail(String message) {
        if (player != null) {
            player.reset();
        }
        prepared = false;
        broadcastError(message);
        setState(PlaybackState.Stopped);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        if (newState == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
            foreground = true;
        } else if (foreground && newState != PlaybackState.Preparing) {
            stopForeground(true);
            foreground = false;
        }
        final Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        // null becomes "", so getNowPlayingText never returns null.
        nowPlayingText = text != null ? text : "";
        final Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        final Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Receivers need CATEGORY_DEFAULT in their filters, because an intent only matches a
        // filter that holds all of its categories.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The notification opens the playing playlist's screen; the playlist id is its activity class.
     */
    private Notification buildNotification() {
        // From API 26 the channel is created on every build, and creating it again with the same
        // id adds no second channel.
        final String channelId = getString(R.string.audio_service_channel_id);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(channelId,
                    getString(R.string.audio_service_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_stat_audio)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setOngoing(true);
        if (playlist != null && playlist.id != null) {
            final Intent intent = new Intent().setClassName(this, playlist.id);
            intent.putExtra("fromNotification", true);
            intent.putExtra("AutoPlayTrack", -1);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_IMMUTABLE is added from API 23, where it first exists. With request code 0 and
            // FLAG_UPDATE_CURRENT, each new notification updates the extras of the same
            // PendingIntent.
            final int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                    : PendingIntent.FLAG_UPDATE_CURRENT;
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, flags));
        }
        return builder.build();
    }
}
