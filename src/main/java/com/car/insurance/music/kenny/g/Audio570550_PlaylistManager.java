/*
 * Runs playlist loading, expanding, saving and cancelling as queued intents on the IntentService
 * worker thread, one at a time, and reports each outcome through local broadcasts. A cancel intent
 * is caught on the main thread in onStartCommand, so it can mark the running loader or expander
 * while a job is still in progress. Progress is kept in a status field that is mirrored into
 * shared preferences, so other components can query it through the static readers without binding
 * to the service. The playlist being worked on lives in a static field: load and expand replace
 * it, and expand and save read it.
 */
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

public class Audio570550_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread and read or cancelled from the main thread in onStartCommand
     * and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, so it stays set for the life of this service instance and makes later
     * loads and expands handled by it end as cancelled.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so it outlives a destroyed service instance while the process lives and can be set
     * by other code through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio570550_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Audio570550_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Skips cancelling while status is SAVING, so a save in progress is allowed to finish when
        // the service is torn down; a load in progress is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, which is the only way a cancel can
        // reach a job that is already running on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (expander != null)
                    expander.cancel();

                stopSelf();
            }
        }

        // Cancel intents are still queued through super, and onHandleIntent then treats them as a
        // no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, the default of 86400000 ms is 24 hours; a value of 0
                // turns off the age check in load.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty name fails at once with ERROR_LOADING, and no loader is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist loadedPlaylist = load(filename, maxAge);

                // Checked after load returns, because a cancel from the main thread can arrive
                // during the read; an expander left over from an earlier expand also counts if it
                // was cancelled.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        final Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(ACTION_LOADED);
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Assigned before the broadcast so that receivers calling
                        // getCurrentPlaylist see the new playlist; the status stays FRESH as load
                        // set it.
                        currentPlaylist = loadedPlaylist;
                        playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        localBroadcastManager.sendBroadcast(playlistLoadedIntent);
                    }
                } else {
                    // The status extra is STALE, NOT_FOUND or ERROR_LOADING as set by load.
                    final Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction(ACTION_NOT_LOADED);
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(playlistNotLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion always works on the static current playlist, not on anything carried
                // in the intent.
                final Playlist playlist = currentPlaylist;
                String id = null;
                Playlist expandedPlaylist = null;
                boolean saveAfter = false;
                String filename = null;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    id = playlist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, but save then rejects it and reports
                    // ERROR_SAVING.
                    saveAfter = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources res = getResources();

                        if (res != null) {
                            // Assigned to the field before the tracks are added, so a cancel
                            // arriving during addTracks reaches this expander.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);

                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descs = res.getStringArray(descsResId);
                                String[] types = res.getStringArray(typesResId);

                                // Copies the load, shuffle and repeat modes and the current index,
                                // so the expanded playlist keeps the same playback settings as the
                                // one it replaces.
                                expander.loadMode = playlist.loadMode;
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.repeatMode = playlist.repeatMode;
                                expander.currentIndex = playlist.currentIndex;
                                expandedPlaylist = expander.addTracks(files, titles, descs, types).build();
                            }
                        }
                    }

                    // Cancellation is tested before success, so a cancelled expander reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist, before currentPlaylist
                        // switches to it.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            final Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(ACTION_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expandedPlaylist;
                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(playlistExpandedIntent);
                        }

                        // Saving runs after the EXPANDED broadcast, so receivers get EXPANDED
                        // first, then SAVED or an ERROR_SAVING error.
                        if (saveAfter)
                            save(expandedPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If no playlist is current or the filename is missing, save reports ERROR_SAVING.
                save(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null unless the read succeeds and is fresh enough. A cancelled read leaves the
     * status unchanged; a failed one sets ERROR_LOADING.
     */
    private Playlist load(String filename, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (loader != null) {
            try {
                // Taken before the read, so the age is measured from when loading started.
                // Example: maxAge 86400000 with a timestamp 25 hours earlier gives an age of
                // 90000000 ms, which exceeds maxAge, so the status becomes STALE and null is
                // returned.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;

                    // A negative age means the file's timestamp is later than now, and that is
                    // treated as stale too; a maxAge of 0 or less skips this test.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told about the playlist before onHandleIntent broadcasts
                        // ACTION_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void save(Playlist playlist, String filename) {
        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            // Setting SAVING before replacing the loader means onDestroy leaves this save running.
            setStatus(PlaylistStatus.SAVING);
            // Replaces any earlier loader in the field, so a cancel or onDestroy now acts on this
            // saver.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null)
                return;

            try {
                loader.save(this, filename);
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        // Covers a null playlist, a null or empty filename, and an IOException; in each case
        // status is set before broadcastError, which reads it.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Every status change is written to preferences as well as to the field, so that the
        // static readers in other components see it.
        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String prefKey, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(prefKey, status.name());
                // commit writes synchronously, so a readStatus call right after this returns sees
                // the new value; blocking here is acceptable because callers run on the worker
                // thread.
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        // Returns UNKNOWN when no status has been stored. Stored values are written only by
        // saveStatus using name(), so valueOf gets back a valid constant.
        if (prefs != null && prefs.contains(PREF_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading as well.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as saving too, because an expand may end in a save.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    private static final String PREF_STATUS = "STATUS";
    private static final String PREFS_NAME = "com.car.insurance.music.kenny.g.Audio570550.PlaylistManager";
    /**
     * Every incoming action and broadcast action below shares this prefix, which getActionPrefix
     * exposes to receivers.
     */
    private static final String ACTION_PREFIX = "com.car.insurance.music.kenny.g.Audio570550.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Extra keys use their own prefix, separate from the action prefix, so receivers must read
     * extras with these exact keys.
     */
    private static final String EXTRA_PREFIX = "com.car.insurance.music.kenny.g.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent aimed at this service, so it is delivered here whatever the action
        // string is.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio570550_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // don't check age

        return loadIntent;
    }

    private void broadcastSaved(String filename) {
        final Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(ACTION_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(playlistSavedIntent);
    }

    /**
     * Carries the status from the field, so callers set the status first; the filename and id are
     * added only when they are non-null, so receivers must allow for either to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        localBroadcastManager.sendBroadcast(errorIntent);
    }
    /**
     * Lets receivers outside this class build matching IntentFilter actions for the broadcasts
     * sent here.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
