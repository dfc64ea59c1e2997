/*
 * Loads, expands and saves playlists on the IntentService worker thread, choosing the job by the
 * action string of each queued intent and reporting every outcome as a local broadcast. Cancel
 * requests are handled at once in onStartCommand on the main thread: it sets a flag and cancels
 * the current loader and expander, which the worker checks after its long steps. The static
 * currentPlaylist is shared across intents: a successful load or expansion replaces it, and expand
 * and save read it as their input. Each status change is kept in a volatile field and also
 * committed to private shared preferences, so the static getStatus helpers can report it from
 * other components.
 */
package com.car.insurance.music.kenny.g;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio570546_PlaylistManager extends IntentService {
    /**
     * Prefix for both the incoming action names and the outgoing broadcast actions; extras use the
     * separate EXTRA_PREFIX below.
     */
    static private final String ACTION_PREFIX = "com.car.insurance.music.kenny.g.Audio570546.PlaylistManager.";

    /**
     * Shared by every instance of the service. It is replaced after a successful load or
     * expansion, or through setCurrentPlaylist, and it is read as the input of expand and save.
     */
    static private Playlist currentPlaylist = null;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * The shown code only ever sets it to true, so once a cancel arrives, any later load or expand
     * handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Starts as UNKNOWN and is included as EXTRA_STATUS in error and not-loaded broadcasts, so it
     * must be set before those are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and each save, and kept in a field so that cancel and onDestroy can
     * mark it CANCELLED while the worker is using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;


    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio570546_PlaylistManager() {
        super("Audio570546_PlaylistManager");
    }


    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }


    @SuppressWarnings("WeakerAccess")
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcasts go through this manager, so they are delivered only inside the app
        // process; onCreate runs before any intent is handled, so it is never null there.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // Leaving a saving loader untouched lets a save that is in progress finish even while the
        // service is being destroyed.
        if (status != PlaylistStatus.SAVING) {
            // If status is SAVING, then the loader has become the saver loader
            // and that must be left intact.
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // An expander that is pending or running is cancelled here.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // The check runs here rather than in onHandleIntent because the worker may be busy
            // with an earlier intent; handling cancel on the main thread lets it reach the running
            // loader or expander at once.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // The cancel intent is still passed to super below and queued, but onHandleIntent
                // does nothing with it.
                stopSelf();
            }
        }


        // Queues the intent for onHandleIntent on the worker thread and returns IntentService's
        // start mode.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();


            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist p = null;
                // A null or empty filename skips loading and broadcasts ERROR_LOADING, with no
                // filename extra when it was null.
                if (filename != null && !"".equals(filename)) {
                    p = this.loadPlaylist(filename, maxAgeMs);
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }

                // If the operation was cancelled, then broadcast that.
                if (cancelled
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled()))
                {
                    // This check comes after loading, so a cancel that arrives while the file is
                    // being read discards the result even when p is not null.
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }

                // If loading was successful, then broadcast the playlist.
                if (p != null) {
                    // Broadcast the loaded playlist.
                    if (p != null) {
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The static playlist is replaced before sending, so receivers calling
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = p;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);

                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // p is null when the file was stale, missing, failed or was cancelled inside
                    // the loader; loadPlaylist has already set the status that is sent with this
                    // broadcast.
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Tells receivers why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcaster.sendBroadcast(broadcastIntent);
                }
            }


            else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);

                // A local snapshot is taken so that a later change to the static field does not
                // alter the playlist being expanded.
                Playlist origPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String origPlaylistId = null;
                if (origPlaylist != null) {
                    origPlaylistId = origPlaylist.id;
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }

                // Each id names a string-array resource that the caller must supply; each defaults
                // to 0 when the extra is absent.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes the empty check; if the flag is true, savePlaylist
                // then rejects the null name and broadcasts ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Checked before the resources are read, so a cancel that is already pending skips
                // building the expander.
                if (cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, origPlaylist.id);
                    return;
                }
                else if (origPlaylist != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        // Create the expander. On cancel, this must cancel
                        // this expander.
                        this.expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.folder);
                        if (this.expander != null) {
                            // Expand the playlist.
                            String[]
                                files = resources.getStringArray(filesResId),
                                titles = resources.getStringArray(titlesResId),
                                descriptions = resources.getStringArray(descriptionsResId),
                                trackTypes = resources.getStringArray(trackTypesResId);

                            // Copied from the original so that the expanded playlist keeps the
                            // same load, shuffle and repeat modes and the same current position.
                            expander.loadMode = origPlaylist.loadMode;
                            expander.shuffleMode = origPlaylist.shuffleMode;
                            expander.repeatMode = origPlaylist.repeatMode;
                            expander.currentIndex = origPlaylist.currentIndex;

                            // The four arrays are passed in the order files, titles, descriptions,
                            // track types; build() yields the new playlist, or null, which leads
                            // to ERROR_EXPANDING below.
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // If the operation was cancelled, then broadcast that and get out.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, origPlaylistId);
                    return;
                }


                // Otherwise, broadcast the expanded playlist and save it if
                // that was requested.
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, before currentPlaylist is
                    // replaced.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replaced before the broadcast, so receivers see the expanded playlist
                        // through getCurrentPlaylist.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        broadcaster.sendBroadcast(broadcastIntent);
                    }

                    // Saving happens after the expanded broadcast, so receivers get
                    // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an ERROR_SAVING error.
                    if (saveAfterExpanding) {
                        this.savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, origPlaylistId);
                }
            }


            else if (ACTION_SAVE.equals(action)) {
                // If no playlist is current or the filename is null or empty, savePlaylist
                // broadcasts ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Writes the static current playlist, which may have been set by an earlier load
                // or expand intent.
                this.savePlaylist(currentPlaylist, filename);
            }


            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }


    /**
     * Returns the parsed playlist only when it is fresh; otherwise it returns null and the status
     * tells why. With now = 1,000,000 and timestamp = 900,000, age is 100,000, below a one-day
     * limit, so the playlist is fresh. A negative age (timestamp in the future) counts as stale,
     * and maxAgeMs of 0 never marks a file stale. If the loader was cancelled without failing, the
     * status stays LOADING and the caller reports CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist p = null;

        // The loader is assigned to the field before load() starts, so a cancel arriving during
        // the read can mark it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Get the current time.
                long now = System.currentTimeMillis();

                // Load the file.
                loader.load(this, filename);

                // If the file exists and has been loaded, then parse and return it.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Compare the age of the file we loaded with the allowed max file age.
                    long age = now - loader.timestamp;
                    if (maxAgeMs > 0 && (age < 0 || age > maxAgeMs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // AudioService is told about the playlist before the caller makes it the
                        // current playlist.
                        p = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(p);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // If the file doesn't exist, then set the status to NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND rather than ERROR_LOADING.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }


    /**
     * Reuses the loader field for saving; that is why onDestroy leaves the loader alone while the
     * status is SAVING.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(p);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);

                // Broadcast that the playlist was saved.
                setStatus(PlaylistStatus.SAVED);
                this.broadcastSaved(filename);
                // Returning here skips the shared error path below, which is reached only for
                // invalid arguments or a failed save.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }


    /**
     * Both copies are updated on each change: the field feeds this instance's broadcasts, and the
     * preferences feed getStatus in other components.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        saveStatus(KEY_STATUS, s);
    }


    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences("com.car.insurance.music.kenny.g.Audio570546.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the status is stored before the worker moves
                // on to its next step.
                editor.commit();
            }
        }
    }


    /**
     * Reads the status last persisted by any instance, so it stays available after the service has
     * stopped; it returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // This file name must match the one in saveStatus, or the stored status is never found.
        SharedPreferences prefs = context.getSharedPreferences("com.car.insurance.music.kenny.g.Audio570546.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }


    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }


    @SuppressWarnings("unused")
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    @SuppressWarnings("unused")
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * Preference key under which the status name is stored.
     */
    static private final String KEY_STATUS = "STATUS";

    static private final String EXTRA_PREFIX = "com.car.insurance.music.kenny.g.PlaylistManager.";

    static private final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static private final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static private final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static private final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    static private final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static private final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static private final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static private final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static private final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    static private final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static private final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static private final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static private final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static private final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static private final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static private final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static private final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static private final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    @SuppressWarnings("SameReturnValue")
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }


    /**
     * Builds an explicit intent aimed at this service; a max age of 0 disables the staleness check
     * because loadPlaylist tests maxAgeMs > 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD,
                null, context, Audio570546_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);

        // By default, don't fail for loading stale files.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }


    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(broadcastIntent);
    }


    /**
     * The first argument is put under EXTRA_FILENAME and the second under EXTRA_PLAYLIST_ID, each
     * only when not null; the status sent is whatever was set just before the call.
     */
    private void broadcastError(String op, String playlistId) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (op != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, op);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(broadcastIntent);
    }
}
