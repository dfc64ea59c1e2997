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
 * <p>Service that loads, expands and saves playlists on a background thread.</p>
 */
public class Audio570741_PlaylistManager extends IntentService {
    // Action IDs:
    private static final String ACTION_PREFIX = "com.car.insurance.music.kenny.g.Audio570741.PlaylistManager.";
    /**
     * ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE are queued and run one at a time; only
     * ACTION_CANCEL takes effect at once, in onStartCommand.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";    // Load a playlist.
    // Expand a previously-loaded playlist.
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";    // Save a playlist.
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";    // Cancel all actions.

    // Intent Extra IDs:
    private static final String EXTRA_PREFIX = "com.car.insurance.music.kenny.g.PlaylistManager.extra.";
    // An integer array resource ID.
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    // An integer array resource ID.
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    // An integer array resource ID.
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    // An integer array resource ID.
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Used by EXPAND only: when true, the expanded playlist is saved under EXTRA_FILENAME. An
     * empty filename turns it off, and savePlaylist rejects a null one.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    // The name of the file to load.
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    // The length of time a saved playlist can be used before it needs to be regenerated, in
    // milliseconds.
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    // A playlist ID.
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Holds a PlaylistStatus name() on NOT_LOADED and ERROR broadcasts, so receivers can tell a
     * stale, missing, cancelled or failed playlist apart.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    // Intent IDs:
    // A step in the playlist loading process has completed.
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when loading ends with no usable playlist; the status extra gives the reason, such as
     * STALE or NOT_FOUND.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Sent only after save() returns without an IOException; it carries the filename that was
     * written.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    // An error occurred during the playlist loading process.
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Status is kept in shared preferences so the static getters work from any component, with or
     * without a running service.
     */
    private static final String SHARED_PREFERENCES_NAME = "com.car.insurance.music.kenny.g.Audio570741.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Read by EXPAND and SAVE as their input. LOAD and EXPAND replace it only when they succeed.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields let onStartCommand and onDestroy, which run on the main thread, cancel work
     * running on the worker thread. They are volatile so a reference set on one thread is seen on
     * the other.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled; // Set once a cancel action has been received.
    /**
     * Always the value last passed to setStatus; its name() goes out with NOT_LOADED and error
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Audio570741_PlaylistManager() {
        super("Audio570741_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return (currentPlaylist);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any intent is handled, since every broadcast helper uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Try to kill all actions currently in progress. If we are saving we don't want to halt
        // the save operation midstream and interrupt it during the write phase, so let it
        // continue.
        if (status != PlaylistStatus.SAVING
                && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Unlike the loader above, the expander is cancelled whatever the current status is.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests are handled right away instead of being queued:
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Set before the workers are cancelled, so a LOAD or EXPAND that checks the flag
                // later also stops.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Once stopped, IntentService quits its worker looper, so queued requests that
                // have not started are dropped.
                this.stopSelf();
            }
        }
        // Every intent, cancel included, is passed on and queued for onHandleIntent, where CANCEL
        // does nothing.
        return (super.onStartCommand(intent, flags, startId));
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, so LOAD, EXPAND and SAVE
     * never overlap; only cancel runs at the same time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before any work starts, so isLoadingOrExpanding() reports true while
                // the load runs.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day:
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                // The default max age is 86,400,000 ms, which is 24 × 3,600,000. A null or empty
                // filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is tested before the null check, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist came back.
                    if (cancelled
                            || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        // Playlist loading/expanding was cancelled by another thread:
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, (String) null);
                        return;
                    }

                    if (playlist != null) {
                        // Notify listeners that the playlist loading process is complete, and the
                        // loaded playlist data is ready for consumption:
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before broadcastManager.a is called, so anything reached
                            // from that call sees the new playlist.
                            Audio570741_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Notify listeners that the playlist loading process is complete, but that
                        // the loaded playlist data is NOT ready for consumption.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // status is what loadPlaylist left, for example STALE or NOT_FOUND, or
                        // ERROR_LOADING when the loader reported a failure.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, (String) null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local, so a concurrent setCurrentPlaylist() cannot swap the
                // playlist during expansion.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    // There is no loaded playlist to expand:
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                    return;
                }
                Playlist playlist = null;
                String playlistID = playlistToExpand.id;

                // All four array IDs are required. A missing extra gives 0, and getStringArray(0)
                // throws Resources.NotFoundException.
                final int filesRAID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesRAID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descRAID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesRAID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final boolean saveAfterExpanding = ("".equals(filename)) ? false :
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that arrived earlier skips the expander and all resource reads.
                if (cancelled) {
                    // Playlist loading/expanding was cancelled by another thread:
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, playlistToExpand.id);
                    playlist = null;
                    return;
                } else if (playlistToExpand != null) {
                    Resources res = getResources();
                    if (res != null) {
                        playlistExpander = new Playlist.PlaylistExpander(
                                playlistToExpand.id, playlistToExpand.folder);
                        if (playlistExpander != null) {
                            // Configure the PlaylistExpander with the unexpanded data.
                            final String[] audioFiles = res.getStringArray(filesRAID);
                            final String[] audioTitles = res.getStringArray(titlesRAID);
                            final String[] audioDescriptions = res.getStringArray(descRAID);
                            final String[] audioTrackTypes = res.getStringArray(trackTypesRAID);

                            // Copy the playlist's settings to the expander before expanding:
                            playlistExpander.loadMode = playlistToExpand.loadMode;
                            playlistExpander.shuffleMode = playlistToExpand.shuffleMode;
                            playlistExpander.repeatMode = playlistToExpand.repeatMode;
                            playlistExpander.currentIndex = playlistToExpand.currentIndex;

                            // Expand the playlist using the unexpanded data:
                            playlist = playlistExpander.addTracks(audioFiles, audioTitles, audioDescriptions,
                                    audioTrackTypes).build();
                        }
                    }
                }

                // If the expander was cancelled while expand() or build() ran, their result is
                // discarded and never published.
                if (playlistExpander != null && (playlistExpander.isCancelled())) {
                    // Playlist expanding was cancelled by another thread:
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, playlistID);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    // Notify listeners that the playlist expansion process succeeded, and the
                    // expanded playlist data is ready for consumption:
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio570741_PlaylistManager.currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Saves the expanded playlist, which is now also currentPlaylist.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, playlistID);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds when this intent runs: the latest
                // successful LOAD or EXPAND, or a value passed to setCurrentPlaylist().
                Playlist playlistToSave = currentPlaylist;
                String filenameToPersist = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlistToSave, filenameToPersist);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here: cancel requests are handled in onStartCommand.
            }
        }
    }

    /**
     * Loads in an existing playlist, unless it is old enough that it needs to be regenerated.
     *
     * @param filename the filename of the playlist to load.
     * @param maxAge   the maximum age in milliseconds, or zero or less to load the playlist no
     *                 matter how old it is.
     * @return the loaded playlist, or null if it was too old or if some error occurred.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            // FileNotFoundException must stay caught before IOException, its superclass, so a
            // missing file reports NOT_FOUND instead of ERROR_LOADING.
            try {
                // Load the playlist stored under filename, but only if it was created no earlier
                // than maxAge ago:
                final long now = System.currentTimeMillis();
                // now is taken before load(), so time spent reading the file does not count toward
                // the age.
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    // Playlist loading was cancelled or did not succeed:
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return (null);
                }
                // Example: created at 1,000,000 and now 1,090,000 gives an age of 90,000 ms, well
                // within a one-day maxAge of 86,400,000.
                final long age = now - playlistLoader.timestamp;
                if (maxAge <= 0 || (
                        // A negative age means that "now" is actually BEFORE the creation
                        // date, which could happen after a change of the system clock:
                        age >= 0 && age <= maxAge)) {
                    // Create the playlist from the loaded data:
                    playlist = playlistLoader.toPlaylist(this);

                    // FRESH is set only on this path. On the STALE path playlist stays null, so
                    // the caller broadcasts NOT_LOADED.
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    // Notify the caller that the saved file is here but that it needs to be
                    // regenerated:
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                // Notify the caller that the load failed because no data was found so they know
                // to regenerate:
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return (playlist);
    }

    /**
     * A null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING plus an
     * error broadcast. Success returns early after SAVED.
     */
    private void savePlaylist(Playlist playlistToSave, String filenameToPersist) {
        if ((playlistToSave != null)
                && (filenameToPersist != null)
                && !"".equals(filenameToPersist)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so cancel and onDestroy can reach the save; onDestroy leaves the
            // loader running while status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
            if (playlistLoader == null) {
                return;
            }
            try {
                // Persist the playlist using the given filename:
                playlistLoader.save(this, filenameToPersist);
                setStatus(PlaylistStatus.SAVED);

                // Notify listeners that the playlist data was successfully persisted:
                broadcastSaved(filenameToPersist);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filenameToPersist, (String) null);
    }

    /**
     * Every status change goes through here, so the field and the persisted copy that getStatus()
     * reads stay in step.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        saveStatus(STATUS, playlistStatus);
    }

    private void saveStatus(String key, PlaylistStatus playlistLoadStatus) {
        SharedPreferences settings = getSharedPreferences(SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, playlistLoadStatus.name());
                // commit() writes synchronously, so the status is stored before the next step
                // begins; this blocking is acceptable on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. A stored name that matches no
     * PlaylistStatus constant makes valueOf() throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return (status);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio570741_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of zero loads the saved playlist no matter how old it is:
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return (intent);
    }

    private void broadcastSaved(String filenameToPersist) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filenameToPersist);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * A null filename or playlistID is left out instead of being stored as null; the status name
     * is always included.
     */
    private void broadcastError(String filename, String playlistID) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    public static String getActionPrefix() {
        return (ACTION_PREFIX);
    }
}
