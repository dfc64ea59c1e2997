/*
 * Runs playlist jobs (load from a saved file, expand from resource arrays, save to a file) on the
 * IntentService worker thread, one intent at a time, and reports each outcome through app-local
 * broadcasts. The static currentPlaylist is the shared state between jobs: a successful load sets
 * it, an expand reads it and replaces it with the expanded playlist, and a save writes it out.
 * Every step records its status in the volatile field and in shared preferences, so other
 * components can poll progress through the static read helpers. Cancellation is handled on the
 * main thread in onStartCommand, which sets a flag and cancels whichever loader or expander
 * exists; the worker checks that flag after a load and before creating an expander.
 */
package com.car.insurance.music.kenny.g;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A wrapper service for {@code PlaylistLoader} and {@code PlaylistExpander}.
 * 
 * This service should be invoked via {@code startService(Intent intent)}.
 * Intents will be ignored if they do not specify a valid action.
 */
public class Audio570724_PlaylistManager extends IntentService {
    
    /**
     * Actions and extras use different prefixes, so callers must use these constants rather than
     * rebuilding the strings.
     */
    private static final String ACTION_PREFIX = "com.car.insurance.music.kenny.g.Audio570724.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.car.insurance.music.kenny.g.PlaylistManager.extra.";
    
    public static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";
    /**
     * When this extra is absent the load uses one day; a value of 0 turns the age check off
     * entirely, which is what createLoadIntent sends.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
    
    public static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";

    public static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
    
    public static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";

    /**
     * Broadcast actions derive from ACTION_PREFIX, so BROADCAST_ERROR is ACTION_PREFIX +
     * "broadcast.ERROR"; they go out through LocalBroadcastManager and so stay inside the app's
     * process.
     */
    public static final String BROADCAST_PREFIX = ACTION_PREFIX+"broadcast.";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX+"ERROR";
    
    /**
     * Carries PlaylistStatus.name(), so receivers can turn it back into the enum with valueOf.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";
    
    /**
     * Volatile because the worker thread replaces it on each load and save, while onStartCommand
     * and onDestroy read and cancel it on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    
    /**
     * Created anew for each expand and never cleared, so later isCancelled checks see the most
     * recent expander this instance made.
     */
    private volatile Playlist.PlaylistExpander playlistBuilder;
    
    /*
     * Used to avoid the situation where the cancel message arrives while we are starting
     * up the desired action. If the processing of startService() has not been completed
     * when the cancel message arrives, the associated PlaylistLoader or PlaylistExpander
     * object is null, and thus the cancel message has no effect. We use the flag to keep
     * track of whether we have been cancelled, so we can check the flag before creating
     * a new PlaylistExpander object or using a loaded playlist.
     */
    private volatile boolean cancelled;
    
    /**
     * Set in onCreate, which runs before any onHandleIntent call, so the broadcast helpers can use
     * it without a null check.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Static, so it is shared by every instance of the service and outlives a destroyed instance
     * within the same process.
     */
    private static Playlist currentPlaylist;
    /**
     * Per-instance copy of the last status; broadcastError reads it, so setStatus must run before
     * broadcastError for the error to carry the right status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Audio570724_PlaylistManager() {
        // The name given here names the IntentService worker thread.
        super("Audio570724_PlaylistManager");
    }
    
    /**
     * Lets other classes in the package seed the playlist that ACTION_EXPAND and ACTION_SAVE
     * operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is loading or saving is marked cancelled when the service stops, unless
        // the recorded status is SAVING; savePlaylist sets SAVING before it starts writing, so a
        // save in progress is left to run.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Only an expander that is still running or pending is cancelled; a finished one is left
        // as is.
        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    
    /**
     * onStartCommand runs on the main thread as soon as the intent arrives, before it is queued,
     * so a cancel takes effect immediately instead of waiting behind the job it is meant to stop.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is set first so that a job that has not yet created its loader or
                // expander still sees the cancel; this class never clears it, so it applies to
                // every later job of this instance.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                // The cancel intent is still passed on to super below and reaches onHandleIntent,
                // where it does nothing.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    /**
     * @param intent The {@code Context.startService(Intent intent)}
     * call which invoked this {@code IntentService}; the result of calling
     * {@code onHandleIntent} depends on the action in the specified
     * intent:
     * 
     * <ul>
     * <li>ACTION_LOAD: invokes {@code loadPlaylist()}</li>
     * <li>ACTION_EXPAND: expands the current playlist from resource arrays</li>
     * <li>ACTION_SAVE: invokes {@code savePlaylist()} on the current playlist</li>
     * <li>ACTION_CANCEL: nothing to do here, handled in {@code onStartCommand()}</li>
     * </ul>
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename fails at once with ERROR_LOADING and no loader is
                // created; broadcastError leaves out the filename extra when it is null.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Returns null when the file is stale, missing, failed to read or was
                    // cancelled; the status field tells which.
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // After loading, check to see if a cancel has arrived.
                    if (cancelled || 
                        ((playlistLoader != null) && playlistLoader.isCancelled()) || 
                        ((playlistBuilder != null) && playlistBuilder.isCancelled())) {
                        // playlistBuilder may remain from an earlier expand on this instance, so
                        // an earlier cancelled expansion also makes this load report
                        // CANCELLED_LOADING.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast is sent, so a
                            // receiver that calls getCurrentPlaylist sees the new one.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // Reached only when loadPlaylist returned null without a cancel, so status
                        // here is STALE, NOT_FOUND or ERROR_LOADING.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied into a local so a concurrent setCurrentPlaylist cannot swap the playlist
                // partway through the expansion.
                Playlist streamList = currentPlaylist;
                if (streamList != null) {
                    String streamListPlaylistId = streamList.id;
                    // Callers must supply all four resource IDs; a missing extra yields 0, which
                    // is not a valid resource ID, so getStringArray would throw.
                    int trackFilePathsResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int trackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int trackDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off even if requested; a null filename does
                    // not, so savePlaylist later reports ERROR_SAVING for it.
                    boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    // A cancel that arrived before this point stops the job before any expander is
                    // created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, streamList.id);
                        return;
                    } else if (streamList == null) {
                        // do nothing
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander reuses the current playlist's id and folder, and the
                            // four mode and index fields copied below let the expanded playlist
                            // keep the same playback settings.
                            playlistBuilder = new Playlist.PlaylistExpander(streamList.id, 
                                                            streamList.folder);
                            if (playlistBuilder != null) {
                                String[] tempTrackFilePaths = resources.getStringArray(trackFilePathsResId);
                                String[] tempTrackTitles = resources.getStringArray(trackTitlesResId);
                                String[] tempTrackDescriptions = resources.getStringArray(trackDescriptionsResId);
                                String[] tempTrackTypes = resources.getStringArray(trackTypesResId);
                                playlistBuilder.loadMode = streamList.loadMode;
                                playlistBuilder.shuffleMode = streamList.shuffleMode;
                                playlistBuilder.repeatMode = streamList.repeatMode;
                                playlistBuilder.currentIndex = streamList.currentIndex;
                                playlist = playlistBuilder.addTracks(tempTrackFilePaths, tempTrackTitles, tempTrackDescriptions, tempTrackTypes).build();
                            } else {
                            }
                        }
                    }

                    // We need to check whether our builder was cancelled during the build.
                    if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
                        // The builder may be cancelled from onStartCommand while build() runs, so
                        // this check comes before any success is reported.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, streamListPlaylistId);
                        return;
                    }

                    // Otherwise, it was a successful build, and the expanded playlist
                    // becomes the current one.
                    if (playlist != null) {
                        // Status becomes EXPANDED before AudioService is notified and before the
                        // broadcast goes out.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist;
                        // currentPlaylist is replaced only below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs on the worker thread right after the expand broadcast, so
                        // status moves EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, streamListPlaylistId);
                    }
                    return;
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a missing filename makes savePlaylist report
                // ERROR_SAVING without writing anything.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Don't need to do anything for this case, handled in onStartCommand()
            }
        }
    }
    
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Assigned to the field before loading starts, so a cancel from onStartCommand can reach
        // this loader while load() runs.
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so age is measured from when the request
                // began.
                long timeNow = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // With maxAge one day (86,400,000 ms), a timestamp 90,000,000 ms old is STALE
                    // and null is returned; a timestamp later than timeNow gives a negative age
                    // and is also treated as stale.
                    long playlistAge = timeNow - playlistLoader.timestamp;
                    // If maxAge == 0, then there is no need to check the age of the file.
                    if ((maxAge > 0) && ((playlistAge < 0) || (playlistAge > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // AudioService is notified here, before onHandleIntent checks for a
                        // cancel, so it can receive a playlist that the load then reports as
                        // cancelled.
                        playlist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasFailed()) {
                    // A cancelled but unfailed loader sets no status here; the caller's cancel
                    // check reports it.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String savedPlaylistFilename) {
        if ((playlist == null) || (savedPlaylistFilename == null) || ("".equals(savedPlaylistFilename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(savedPlaylistFilename, null);
            return;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The save replaces the loader field, so a later cancel or onDestroy acts on this
            // save's loader, not on the one used for the last load.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {                
                try {
                    playlistLoader.save(this, savedPlaylistFilename);
                    // SAVED and its broadcast happen only if save() returns without throwing an
                    // IOException.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(savedPlaylistFilename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(savedPlaylistFilename, null);
                }
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit() writes synchronously, so readStatus in another component sees the new value
        // once setStatus returns.
        storeStatus("STATUS", status);
    }
    
    private void storeStatus(String key, PlaylistStatus status) {
        // The file name must match the one readStatus uses; mode 0 is Context.MODE_PRIVATE.
        SharedPreferences prefs = getSharedPreferences("com.car.insurance.music.kenny.g.Audio570724.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; stored values come from name(), so valueOf
     * maps them back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.car.insurance.music.kenny.g.Audio570724.PlaylistManager", 0);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }
    
    /**
     * These helpers read the persisted status, not the instance field, so they work without a
     * reference to the service and show the last status set even after it stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Sends a max age of 0, which turns the staleness check off so a saved file loads regardless
     * of its age.
     */
    static Intent createLoadIntent(Context context, String savedPlaylistFilename) {
        Intent playlistLoadIntent = new Intent(Audio570724_PlaylistManager.ACTION_LOAD, null, context, Audio570724_PlaylistManager.class);
        playlistLoadIntent.putExtra(Audio570724_PlaylistManager.EXTRA_FILENAME, savedPlaylistFilename);
        playlistLoadIntent.putExtra(Audio570724_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return playlistLoadIntent;
    }
    
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * The status extra comes from the field, not a parameter; null arguments are left out of the
     * broadcast rather than sent as null extras.
     */
    private void broadcastError(String filename, String streamListPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (streamListPlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, streamListPlaylistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Exposes the prefix shared by every action and broadcast name defined in this class.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
}
