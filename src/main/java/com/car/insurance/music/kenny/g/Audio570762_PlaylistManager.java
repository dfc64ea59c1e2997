/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action. A
 * load reads a file through a PlaylistLoader and rejects it when it is too old. An expand builds a
 * new playlist from four string-array resources, and a save writes the current playlist. Requests
 * hand results to each other through the static loadedPlaylist, and every status change is also
 * committed to private SharedPreferences so other components can query progress through
 * readStatus.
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

/**
 * An {@link IntentService} subclass that loads, expands and saves
 * {@link Playlist}s in the background and reports the results as local broadcasts.
 * 
 * @see Playlist
 */
public class Audio570762_PlaylistManager extends IntentService {

    /**
     * Matches the leading part of the ACTION_ and BROADCAST_ strings, but not of the EXTRA_ keys,
     * which lack the Audio570762 segment.
     */
    public static String getActionPrefix() {
        return "com.car.insurance.music.kenny.g.Audio570762.PlaylistManager.";
    }

    public static final String EXTRA_FILENAME = 
            "com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME";
    /**
     * Long, in milliseconds. When absent, ACTION_LOAD uses one day (24 * 60 * 60 * 1000 =
     * 86,400,000). A value of zero or less turns the age check off.
     */
    public static final String EXTRA_MAX_AGE = 
            "com.car.insurance.music.kenny.g.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Resource ids of string arrays read by ACTION_EXPAND, each defaulting to 0 when the extra is
     * missing.
     */
    public static final String EXTRA_FILES_RES_ID = 
            "com.car.insurance.music.kenny.g.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = 
            "com.car.insurance.music.kenny.g.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = 
            "com.car.insurance.music.kenny.g.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = 
            "com.car.insurance.music.kenny.g.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = 
            "com.car.insurance.music.kenny.g.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Ignored when EXTRA_FILENAME is an empty string. A null filename still reaches savePlaylist,
     * which then reports ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = 
            "com.car.insurance.music.kenny.g.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries status.name() in PLAYLIST_NOT_LOADED and ERROR broadcasts, so receivers learn which
     * PlaylistStatus ended the request.
     */
    public static final String EXTRA_STATUS = 
            "com.car.insurance.music.kenny.g.PlaylistManager.extra.STATUS";

    public static final String ACTION_LOAD = 
            "com.car.insurance.music.kenny.g.Audio570762.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = 
            "com.car.insurance.music.kenny.g.Audio570762.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = 
            "com.car.insurance.music.kenny.g.Audio570762.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = 
            "com.car.insurance.music.kenny.g.Audio570762.PlaylistManager.action.EXPAND";

    /**
     * LOADED carries filename and playlist id, NOT_LOADED carries status and filename, SAVED
     * carries filename, EXPANDED carries playlist id, and ERROR carries status plus whichever of
     * filename and id is non-null.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = 
            "com.car.insurance.music.kenny.g.Audio570762.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
            "com.car.insurance.music.kenny.g.Audio570762.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = 
            "com.car.insurance.music.kenny.g.Audio570762.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            "com.car.insurance.music.kenny.g.Audio570762.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = 
            "com.car.insurance.music.kenny.g.Audio570762.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
    /**
     * Static so it outlives each service instance, which is destroyed once its queue drains; a
     * later expand or save acts on whatever the last load or expand stored here.
     */
    private static Playlist loadedPlaylist;
        
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both sides read these fields.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by ACTION_CANCEL and never cleared within an instance; a fresh instance starts with
     * false.
     */
    private volatile boolean cancelled;    
    /**
     * Reassigned by both loadPlaylist and savePlaylist, so cancellation always targets the most
     * recent load or save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Obtained in onCreate, which runs before any intent is handled, so the broadcast helpers can
     * rely on it.
     */
    private LocalBroadcastManager broadcastManager;
    
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    
    public Audio570762_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio570762_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel loading, but don't cancel saving
        if ((status != PlaylistStatus.SAVING)
                && (loader != null)
                && (loader.isLoading() || loader.isSaving()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if ((expander != null)
                && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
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
        
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = 
                        intent.getLongExtra(EXTRA_MAX_AGE, 24L * 60 * 60 * 1000);
                
                Playlist playlist = null;
                // A null filename is left out of the error broadcast, because broadcastError only
                // adds non-null extras.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs); 
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading just as a cancel arrived is discarded and reported as
                    // CANCELLED_LOADING.
                    if (cancelled 
                            || ((loader != null) && loader.isCancelled()) 
                            || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before sending so that receivers calling getLoadedPlaylist
                            // see the new playlist.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // Reached when loadPlaylist returned null without cancellation. The status
                        // it left, such as NOT_FOUND, STALE or ERROR_LOADING, tells receivers why.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);                        
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Snapshot of the static field, so a concurrent setLoadedPlaylist cannot swap the
                // playlist in the middle of this expansion.
                final Playlist unexpandedPlaylist = loadedPlaylist;
                String playlistId = null;
                if (unexpandedPlaylist != null) {
                    playlistId = unexpandedPlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = !"".equals(filename) && 
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point returns without creating an
                    // expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    }
                    else if (unexpandedPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander inherits load, shuffle and repeat modes plus the
                            // current index, so the expanded playlist resumes where the original
                            // was.
                            expander = new Playlist.PlaylistExpander(
                                    unexpandedPlaylist.id, 
                                    unexpandedPlaylist.folder);
                            if (expander != null) {
                                // All four arrays come from the caller's resource ids and are
                                // handed to addTracks together.
                                final String [] fileDriveFolderIds = resources.getStringArray(filesResId);
                                final String [] titles = resources.getStringArray(titlesResId);
                                final String [] descriptions = resources.getStringArray(descriptionsResId);
                                final String [] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.loadMode = unexpandedPlaylist.loadMode;
                                expander.shuffleMode = unexpandedPlaylist.shuffleMode;
                                expander.repeatMode = unexpandedPlaylist.repeatMode;
                                expander.currentIndex = unexpandedPlaylist.currentIndex;

                                playlist = expander.addTracks(fileDriveFolderIds, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during addTracks or build wins over a built playlist, so nothing is
                    // published or saved.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist; loadedPlaylist is swapped for it
                        // below.
                        AudioService.onPlaylistExpanded(playlist);                        
                        
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers fetching the loaded
                            // playlist get the expanded one.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Runs on the same worker thread after the EXPANDED broadcast, moving
                        // status on to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    
                }
                else {
                    // No playlist has been loaded yet, so playlistId is still null and the error
                    // carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null when the load is cancelled, fails, is stale or throws, and otherwise returns
     * the converted playlist. The time is taken before loading, so the load's own duration does
     * not count toward the age. For example, with a max age of 86,400,000 and a file timestamp
     * 90,000,000 ms earlier, the age exceeds the limit and the result is STALE. A negative age,
     * meaning a timestamp in the future, is treated as stale as well.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long nowMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                // Only failure sets ERROR_LOADING. A cancelled loader leaves the status at
                // LOADING, and onHandleIntent then sets CANCELLED_LOADING.
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.hasFailed())
                    return null;

                final long ageMillisecs = (nowMillisecs - loader.timestamp);
                
                if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    
                    // AudioService is notified only for a fresh playlist; stale ones are never
                    // converted.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught ahead of its parent IOException, so a missing
                // file is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);                
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);                
            }
        }
        
        return playlist;
    }

    /**
     * Wraps the playlist in a new loader and writes it. On success it reports SAVED and returns
     * early. A null playlist, a null or empty filename, or an IOException all fall through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            
            // Replacing the loader field means a later cancel or onDestroy sees this save loader
            // rather than the earlier load loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Callers set the status before broadcasting, because broadcastError and the NOT_LOADED intent
     * read the field to fill EXTRA_STATUS.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
    }
    
    private void persistStatus(String key, 
            PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(
                "com.car.insurance.music.kenny.g.Audio570762.PlaylistManager", MODE_PRIVATE);        
        if (prefs != null) {            
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so readStatus called right
                // afterward from another component already sees the new value.
                editor.commit();
            }
        }
    }
    
    /**
     * Reads the value stored by setStatus from the same preferences file and key, returning
     * UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.car.insurance.music.kenny.g.Audio570762.PlaylistManager", MODE_PRIVATE);        
        if (prefs != null) {            
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(
                        prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        
        return status;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Lets callers check progress without binding to the service, because the answer comes from
     * persisted preferences.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 turns off the staleness check, so the file loads however old its timestamp
     * is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, 
                context, Audio570762_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The current status is always included, while filename and playlist id are added only when
     * non-null, so receivers must tolerate either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) 
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) 
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
        
}
