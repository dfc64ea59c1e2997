/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through in-process local broadcasts. Each step writes a
 * PlaylistStatus both to a field and to private SharedPreferences, so the static readStatus
 * helpers let other components see the latest state without binding to the service. A static
 * current playlist links the steps: a successful load or expand replaces it, and expand and save
 * read it. Cancel requests arrive in onStartCommand on the main thread and flag the running loader
 * and expander, which is why those fields are volatile.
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

public class Audio570539_PlaylistManager extends IntentService {
	
    public static final String ACTION_LOAD = "com.car.insurance.music.kenny.g.Audio570539.PlaylistManager.action.LOAD";

    /**
     * Despite the ACTION_ prefix, this and the other constants whose value contains "extra" are
     * used as intent extra keys, not actions.
     */
    public static final String ACTION_FILENAME = "com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME";
    
    public static final String ACTION_MAX_AGE_MILLISECS = "com.car.insurance.music.kenny.g.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    public static final String ACTION_PLAYLIST_LOADED = "com.car.insurance.music.kenny.g.Audio570539.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.car.insurance.music.kenny.g.Audio570539.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    
    public static final String ACTION_ERROR = "com.car.insurance.music.kenny.g.Audio570539.PlaylistManager.broadcast.ERROR";

    public static final String ACTION_PLAYLIST_EXPANDED = "com.car.insurance.music.kenny.g.Audio570539.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String ACTION_PLAYLIST_SAVED = "com.car.insurance.music.kenny.g.Audio570539.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    public static final String ACTION_CANCEL = "com.car.insurance.music.kenny.g.Audio570539.PlaylistManager.action.CANCEL";

    public static final String ACTION_PLAYLIST_ID = "com.car.insurance.music.kenny.g.PlaylistManager.extra.PLAYLIST_ID";

    private static final String ACTION_EXPAND = "com.car.insurance.music.kenny.g.Audio570539.PlaylistManager.action.EXPAND";

    private static final String ACTION_FILES_RES_ID = "com.car.insurance.music.kenny.g.PlaylistManager.extra.FILES_RES_ID";
    
    private static final String ACTION_TITLES_RES_ID = "com.car.insurance.music.kenny.g.PlaylistManager.extra.TITLES_RES_ID";

    private static final String ACTION_DESCRIPTIONS_RES_ID = "com.car.insurance.music.kenny.g.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    private static final String ACTION_TRACK_TYPES_RES_ID = "com.car.insurance.music.kenny.g.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String ACTION_SAVE = "com.car.insurance.music.kenny.g.Audio570539.PlaylistManager.action.SAVE";

    private static final String ACTION_SAVE_AFTER_EXPANDING = "com.car.insurance.music.kenny.g.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_STATUS = "com.car.insurance.music.kenny.g.PlaylistManager.extra.STATUS";

    private static final String NAME = "com.car.insurance.music.kenny.g.Audio570539.PlaylistManager";
	
    private static final String STATUS_KEY = "STATUS";

    /**
     * Shared by all instances and read by expand and save requests; it is replaced just before the
     * loaded and expanded broadcasts go out.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Written on the worker thread but read in onStartCommand and onDestroy on the main thread,
     * hence volatile; a save also replaces it.
     */
    private volatile Playlist.PlaylistLoader loader;
	
    private volatile Playlist.PlaylistExpander expander;
    
    private LocalBroadcastManager broadcaster;
    
    /**
     * In-memory copy of the persisted status; broadcasts copy its name into the status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Set by a cancel request and never cleared in this instance, so later load and expand
     * requests handled by the same instance report cancellation.
     */
    private volatile boolean cancelled;
    
    public Audio570539_PlaylistManager() {
        super("Audio570539_PlaylistManager");
    }
    
    static void setCurrentPlaylist(Playlist p) {
        Audio570539_PlaylistManager.currentPlaylist = p;
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio570539_PlaylistManager.currentPlaylist;
    }
    
    public static String getPrefix() {
        return "com.car.insurance.music.kenny.g.Audio570539.PlaylistManager.";
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // The loader is not cancelled while the status is SAVING, so a save in progress can finish
        // before the service goes away.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isLoading() || loader.isSaving()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Handled here rather than in onHandleIntent because the worker thread may be busy
            // with the very request to cancel; super still queues the intent, and onHandleIntent
            // then ignores it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                
                if (expander != null) {
                    expander.cancel();
                }
                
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
                
                final String filename = intent.getStringExtra(ACTION_FILENAME);
                // The default limit of 86400000 ms is 24 hours; createLoadIntent passes 0, which
                // turns the age check off.
                final long maxAgeMillis = intent.getLongExtra(ACTION_MAX_AGE_MILLISECS, 86400000L);
                
                // A missing or empty filename fails without creating a loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist p = loadPlaylist(filename, maxAgeMillis);
                    
                    // Any of the three cancellation flags wins over the load result and overwrites
                    // the status that loadPlaylist set.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        // A null result carries the status loadPlaylist left, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, in the not-loaded broadcast.
                        if (p != null) {
                            broadcastPlaylistLoaded(filename, p);
                        } else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                final Playlist p = currentPlaylist;

                if (p == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Captured now so that later error broadcasts still name this playlist.
                final String playlistId = p.id;
                
                final int filesResId = intent.getIntExtra(ACTION_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(ACTION_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(ACTION_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(ACTION_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(ACTION_FILENAME);
                boolean saveAfterExpanding = intent.getBooleanExtra(ACTION_SAVE_AFTER_EXPANDING, false);

                // An empty filename disables the follow-up save; a null one does not, and
                // savePlaylist then reports ERROR_SAVING.
                if ("".equals(filename)) {
                    saveAfterExpanding = false;
                }
                
                Playlist expandedPlaylist = null;
                
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, p.id);
                    return;
                } else {
                    final Resources res = getResources();
                    
                    if (res != null) {
                        // The expander starts from the current playlist's id and folder and copies
                        // its load, shuffle and repeat modes and current index, so the expanded
                        // playlist keeps those settings; addTracks adds entries from the four
                        // string-array resources named by the extras.
                        this.expander = new Playlist.PlaylistExpander(p.id, p.folder);
                        if (this.expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            this.expander.loadMode = p.loadMode;
                            this.expander.shuffleMode = p.shuffleMode;
                            this.expander.repeatMode = p.repeatMode;
                            this.expander.currentIndex = p.currentIndex;
                            
                            expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                            expandedPlaylist = null;
                        }

                    }
                }
                
                // Cancellation during addTracks or build wins over any result.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (expandedPlaylist != null) {
                        // Order matters: status and AudioService are updated first, then the
                        // broadcast makes the expanded playlist current, and only then does the
                        // optional save run on it.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(filename, expandedPlaylist);
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The save uses whichever playlist is current when this request is handled.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(ACTION_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }
    
    /**
     * Returns the loaded playlist only when the read was neither cancelled nor failed and the data
     * is fresh enough; otherwise it returns null and leaves the reason in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        this.loader = new Playlist.PlaylistLoader();
        
        if (loader != null) {
            try {
                // The clock is read before loading, so the age is measured from when the request
                // started.
                final long now = System.currentTimeMillis();

                this.loader.load(this, filename);
                
                // A cancelled or failed read returns null; a failed one sets ERROR_LOADING.
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    final long timestamp = this.loader.timestamp;
                    final long age = now - timestamp;

                    // Example: now 10000, timestamp 4000 and a limit of 5000 give an age of 6000,
                    // so the status is STALE and null is returned. A timestamp after now (negative
                    // age) is also STALE, and a limit of 0 or less skips the check.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = this.loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }
    
    private void savePlaylist(Playlist p, String filename) {
		// A null playlist, null filename or empty filename fails at once with ERROR_SAVING.
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared loader field so cancel requests reach this save; onDestroy
			// leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(p);
			
			if (loader == null) {
			    return;
			}
			
			try {
			    loader.save(this, filename);
			    // SAVED is recorded before the broadcast so that receivers reading the persisted
			    // status see it.
			    setStatus(PlaylistStatus.SAVED);
			    broadcastPlaylistSaved(filename);
			} catch (IOException e) {
			    e.printStackTrace();
			    setStatus(PlaylistStatus.ERROR_SAVING);
			    broadcastError(filename, null);
			}
		}
    }
    
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Persisted so other components can read it through readStatus.
        putStatus(STATUS_KEY, status);
    }
    
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(NAME, MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the value is stored before this worker thread
                // moves on.
                editor.commit();
            }
        }
    }
    
    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise it returns the enum constant
     * with the stored name.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = ctx.getSharedPreferences(NAME, MODE_PRIVATE);
        
        if (settings != null && settings.contains(STATUS_KEY)) {
            final String s = settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(s);
        }
        
        return result;
    }
    
    /**
     * Like the two helpers below, this reads the persisted status, so it reflects the last step
     * recorded by any instance, even one no longer running.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = Audio570539_PlaylistManager.readStatus(ctx);
        
        return (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = Audio570539_PlaylistManager.readStatus(ctx);
        
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = Audio570539_PlaylistManager.readStatus(ctx);
        
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * A max age of 0 makes any stored playlist count as fresh.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        final Intent result = new Intent(ACTION_LOAD, null, ctx, Audio570539_PlaylistManager.class);
        result.putExtra(ACTION_FILENAME, filename);
        result.putExtra(ACTION_MAX_AGE_MILLISECS, 0L);
        
        return result;
    }
    
    private void broadcastPlaylistLoaded(String filename, Playlist p) {
        final Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        
        // The playlist becomes current before the broadcast goes out, so receivers can fetch it
        // with getCurrentPlaylist.
        currentPlaylist = p;
        i.putExtra(ACTION_FILENAME, filename);
        i.putExtra(ACTION_PLAYLIST_ID, p.id);
        
        // LocalBroadcastManager delivers only to receivers registered in this process.
        broadcaster.sendBroadcast(i);
    }
    
    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        
        i.putExtra(ACTION_STATUS, status.name());
        i.putExtra(ACTION_FILENAME, filename);
        
        broadcaster.sendBroadcast(i);
    }
    
    private void broadcastError(String filename, String playlistId) {
        final Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        
        i.putExtra(ACTION_STATUS, status.name());
        
        // Filename and playlist id are added only when not null, so receivers must treat both
        // extras as optional.
        if (filename != null) {
            i.putExtra(ACTION_FILENAME, filename);
        }
        
        if (playlistId != null) {
            i.putExtra(ACTION_PLAYLIST_ID, playlistId);
        }
        
        broadcaster.sendBroadcast(i);
    }
    
    private void broadcastPlaylistExpanded(String filename, Playlist expandedPlaylist) {
        final Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_EXPANDED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        
        // Makes the expanded playlist current before its id is broadcast, so receivers see the new
        // track list.
        currentPlaylist = expandedPlaylist;
        i.putExtra(ACTION_PLAYLIST_ID, expandedPlaylist.id);
        
        broadcaster.sendBroadcast(i);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent i = new Intent();
        
        i.setAction(ACTION_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(ACTION_FILENAME, filename);
        
        broadcaster.sendBroadcast(i);
    }
}
