package com.car.insurance.music.kenny.g;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio570551_PlaylistManager extends IntentService {
    /**
     * Every action and local broadcast name below starts with this prefix; getActionPrefix exposes
     * it to receivers.
     */
    private static final String ACTION_PREFIX = "com.car.insurance.music.kenny.g.Audio570551.PlaylistManager.";
    private static final String EXTRA_PREFIX  = "com.car.insurance.music.kenny.g.PlaylistManager.extra.";

    // Intent actions handled by the service
    private static final String ACTION_LOAD       = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND     = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE       = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL     = ACTION_PREFIX + "action.CANCEL";

    // Local broadcasts from the service
    private static final String BROADCAST_PLAYLIST_LOADED     = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED   = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED      = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR               = ACTION_PREFIX + "broadcast.ERROR";

    // Extras carried by the intents
    private static final String EXTRA_FILENAME                = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID             = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE                 = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING    = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID            = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID           = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID     = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID      = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    // Default maximum age of a loaded playlist: one day
    private static final long EXPIRY_INTERVAL_MILLISECS = 86400000L;

    // Named Preferences
    private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.car.insurance.music.kenny.g.Audio570551.PlaylistManager";

    /**
     * Key under which setStatus persists the last status, so readStatus can see it from any
     * context, even when this service is not running.
     */
    private static final String STATUS_KEY                    = "STATUS";
    /**
     * Extra that carries the status name in NOT_LOADED and ERROR broadcasts.
     */
    private static final String EXTRA_STATUS                  = EXTRA_PREFIX + "STATUS";

    // A reference to the current playlist
    private static Playlist currentPlaylist;

    // A reference to the playlist loader and expander
    private volatile Playlist.PlaylistLoader   playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set to true only by an ACTION_CANCEL start command on the main thread and read on the worker
     * thread. Nothing in this class resets it, so every later request handled by this instance is
     * treated as cancelled.
     */
    private volatile boolean                   cancelled;

    private LocalBroadcastManager broadcastManager;
    /**
     * broadcastError sends this value, so it must be set before each error broadcast.
     */
    volatile private PlaylistStatus status;

    // Accessor/mutator methods for access to the currentPlaylist member
    static void setCurrentPlaylist(Playlist playlist) { Audio570551_PlaylistManager.currentPlaylist = playlist; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }


    public Audio570551_PlaylistManager() {
        super("Audio570551_PlaylistManager");
        // Only the in-memory status starts as UNKNOWN; the persisted copy keeps its old value
        // until the first setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here rather than in the constructor because the service's context is only usable
        // once onCreate runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Marks any running loader or expander as cancelled so work on the worker thread can stop
     * early. The loader is left alone while the status is SAVING, so a save in progress is not cut
     * short.
     */
    @Override
    public void onDestroy() {
        // Signal that we want to shut down...
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued. Cancel is handled here because
     * onHandleIntent takes one intent at a time and would only see the cancel after the current
     * work ended.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(playlistLoader != null){
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(playlistExpander != null){
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // Always delegate, so IntentService still queues the intent; a queued cancel does nothing
        // in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, EXPIRY_INTERVAL_MILLISECS);
                // A missing or empty filename fails at once with ERROR_LOADING. A null filename is
                // left out of the error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked even when a playlist was returned, so a cancel that arrived during
                    // the load discards the result instead of making it current.
                    if (cancelled ||
                            ((playlistLoader != null) && playlistLoader.isCancelled()) ||
                            ((playlistExpander !=  null) && playlistExpander.isCancelled()) ){
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                // Signal that the playlist was loaded successfully
                                Intent intent1 = new Intent();
                                intent1.setAction(BROADCAST_PLAYLIST_LOADED);
                                intent1.addCategory(Intent.CATEGORY_DEFAULT);
                                // Made current before the broadcast, so receivers that call
                                // getCurrentPlaylist already see it.
                                setCurrentPlaylist(playlist);
                                intent1.putExtra(EXTRA_FILENAME, filename);
                                intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(intent1);
                            }
                        } else {
                            // Signal that there was a problem loading the playlist
                            Intent intent1 = new Intent();
                            intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status is whatever loadPlaylist set: STALE, NOT_FOUND or
                            // ERROR_LOADING. It is set to ERROR_LOADING here when the loader
                            // reported failure without throwing.
                            if (status == PlaylistStatus.LOADING) {
                                setStatus(PlaylistStatus.ERROR_LOADING);
                            }
                            intent1.putExtra(EXTRA_STATUS, status.name());
                            intent1.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(intent1);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // A missing extra gives 0, which is never a valid resource id, so
                    // getStringArray below throws Resources.NotFoundException.
                    int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int playlistDescsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int playlistTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this check and is then rejected by savePlaylist
                    // with ERROR_SAVING.
                    boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Resources resources = null;
                    Playlist expandedPlaylist = null;
                    // Stop early if a cancel request has already arrived
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        resources = getResources();
                        if (resources != null) {
                            // Kept in the field so that onDestroy and ACTION_CANCEL can cancel it
                            // while expand runs.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(playlistFilesResId);
                                String[] titles = resources.getStringArray(playlistTitlesResId);
                                String[] descriptions = resources.getStringArray(playlistDescsResId);
                                String[] trackTypes = resources.getStringArray(playlistTrackTypesResId);

                                // The resource arrays only supply the tracks, so the rest of the
                                // metadata is copied from the current playlist.
                                playlistExpander.loadMode = playlist.loadMode;
                                playlistExpander.shuffleMode = playlist.shuffleMode;
                                playlistExpander.repeatMode = playlist.repeatMode;
                                playlistExpander.currentIndex = playlist.currentIndex;
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Checked even when a playlist was built, so a cancel during expansion wins
                    // and the result never becomes current.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the expanded playlist, before it becomes the
                            // current one.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                // Broadcast a notification that the playlist was expanded
                                Intent intent2 = new Intent();
                                intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                                // Made current before the broadcast, so receivers see the expanded
                                // playlist.
                                setCurrentPlaylist(expandedPlaylist);
                                intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(intent2);
                            }
                            // The save runs on this same worker thread, so it finishes before the
                            // next queued intent. Its status replaces EXPANDED.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // Expanding needs a previously loaded playlist. Without one the error
                    // broadcast carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                String destFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing current playlist or filename is reported by savePlaylist as
                // ERROR_SAVING.
                savePlaylist(playlist, destFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * It's a relatively intensive process to load a playlist and add it to the
     * audio service, so we do it in a worker thread instead of the UI thread.
     * This method is executed on a worker thread.
     *
     * @param filename The name of the playlist to load
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Kept in the field so that a cancel from onStartCommand or onDestroy can reach this
        // loader while load runs.
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist loadedPlaylist = null;
        if (playlistLoader != null) {
            try {
                // Taken before loading, so the age is measured from the start of the request, not
                // from after a slow load.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    // If cancelled or loading errored out, just return...
                    return null;
                }
                long playlistMTime = playlistLoader.timestamp;
                long age = now - playlistMTime;
                // A non-positive maxAge turns the age check off, as createLoadIntent does with 0.
                // Otherwise a file dated in the future or older than the limit is STALE and not
                // returned. For example, with the one-day default of 86400000 ms, a file modified
                // 25 hours ago has an age of 90000000 ms and is rejected.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    loadedPlaylist = playlistLoader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Only fresh playlists are registered with AudioService.
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status and no stack trace, unlike other I/O errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Rejects a null playlist or a null or empty filename before any loader is created. Otherwise
     * ends in SAVED or ERROR_SAVING, with a matching broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Save the playlist to the specified file.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // Set again because this is also called right after expanding, when the status is
            // EXPANDED. While the status is SAVING, onDestroy leaves the loader running.
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader from any earlier load, so a cancel now reaches this save.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field and the persisted copy are written together, so readStatus elsewhere matches what
     * broadcastError sends.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit blocks until the value is written. Every caller runs on the worker
                // thread, so the main thread is not held up.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN if nothing has been persisted yet. valueOf throws if the stored text is not
     * a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if(preferences != null && preferences.contains(STATUS_KEY)){
            status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * A convenience method for reading the current service status and checking to see if we're
     * expanding the playlist, which will affect whether or not other tasks can be run
     * @param context The context from which this is called
     * @return <b>true</b> if we're expanding the playlist; <b>false</b> otherwise.
     */
    static boolean isExpanding(ContextWrapper context){
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * A convenience method for reading the current service status and checking to see if we're loading
     * or expanding the playlist, which will affect whether or not other tasks can be run
     * @param context The context from which this is called
     * @return <b>true</b> if we're either loading or expanding the playlist; <b>false</b> otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * A convenience method for reading the current service status and checking to see if we're saving
     * or expanding the playlist, which will affect whether or not other tasks can be run
     * @param context The context from which this is called
     * @return <b>true</b> if we're either saving or expanding the playlist; <b>false</b> otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Creates an intent that will cause the {@link Audio570551_PlaylistManager} to load a playlist
     * @param context - The context of the calling application
     * @param filename - The name of the file from which to load the playlist
     * @return an {@link Intent} you can fire to make the {@link Audio570551_PlaylistManager} load the playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component sends this intent to this service only.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio570551_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Regardless of age, update the playlist
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the current status, so callers must call setStatus first. The filename and playlist id
     * are added only when not null.
     */
    private void broadcastError(String filename, String playlistId){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    public static String getActionPrefix() { return ACTION_PREFIX; }
}
