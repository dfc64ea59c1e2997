/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast plus a persisted status. A LOAD reads a stored
 * playlist through Playlist.PlaylistLoader, rejects it when it is older than the allowed age, and
 * publishes it as the shared static current playlist. EXPAND and SAVE work on that current
 * playlist, so one must be set first. EXPAND fills in tracks from four string-array resources
 * through Playlist.PlaylistExpander and can chain a save. A CANCEL intent takes effect as soon as
 * it arrives, by flagging the loader and expander the worker is using, and each status change is
 * written to SharedPreferences for the static is* helpers.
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

public class Audio570554_PlaylistManager extends IntentService {
    
    /**
     * Action and broadcast names are all built on this prefix, which getActionPrefix exposes.
     */
    private static final String ACTION_PREFIX =
    		"com.car.insurance.music.kenny.g.Audio570554.PlaylistManager.";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
 
    static final String ACTION_LOAD = 
            ACTION_PREFIX + "action.LOAD";
    static final String ACTION_SAVE = 
            ACTION_PREFIX + "action.SAVE";
    static final String ACTION_EXPAND = 
            ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_CANCEL = 
            ACTION_PREFIX + "action.CANCEL";
    
    static final String BROADCAST_PLAYLIST_LOADED = 
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = 
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = 
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = 
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = 
            ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extra keys use their own prefix, which differs from ACTION_PREFIX, so senders and receivers
     * must use these constants rather than build keys from the action prefix.
     */
    static final String EXTRA_PREFIX = 
            "com.car.insurance.music.kenny.g.PlaylistManager.extra.";

    /**
     * A value of zero or less turns off the age check in loadPlaylist; when the extra is absent,
     * LOAD allows 24 hours.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * This key and the next three carry the string-array resource ids read by EXPAND; each one
     * defaults to 0 when missing.
     */
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Carries status.name() on NOT_LOADED and ERROR broadcasts.
     */
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  
    /**
     * Last status set on this instance; it is volatile because onDestroy reads it on the main
     * thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty; LOAD and EXPAND write it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	
	/**
	 * The worker thread replaces these for each load, save or expand, while onStartCommand and
	 * onDestroy read them on the main thread to cancel whatever is running.
	 */
	private volatile Playlist.PlaylistLoader playlistStorage;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Set only by a CANCEL intent and cleared nowhere in this class, so every later LOAD or EXPAND
	 * handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	public Audio570554_PlaylistManager() {
	    super("Audio570554_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
	    Audio570554_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
	    return Audio570554_PlaylistManager.currentPlaylist;
	}

	@Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        
        // A save in progress is left running; only a load, or a save while the status is not
        // SAVING, is marked CANCELLED through the loader's state field.
        if ((status != PlaylistStatus.SAVING) && 
                (playlistStorage != null) &&
                (playlistStorage.isLoading() || playlistStorage.isSaving())) {
            playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        if ((playlistExpander != null) &&
                (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent is delivered, whereas onHandleIntent would
        // see CANCEL only after the current request finishes, so the running loader or expander
        // can notice cancellation mid-work.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            
            if (playlistStorage != null) {
                playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            
            stopSelf();
            
        }
        // The CANCEL intent is still queued by super, and its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
    	
    	if (intent == null) {
    		return;
    	}
    	
    	String action = intent.getAction();
    	
        
    	if (ACTION_LOAD.equals(action)) {
    		

    		// Default allowed age is 24*60*60*1000 = 86,400,000 ms, which EXTRA_MAX_AGE_MILLISECS
    		// replaces when present.
    		long maxAgeMillisecs = 24 * 60 * 60 * 1000L;
    		PlaylistStatus fetchErrorStatus = PlaylistStatus.ERROR_LOADING;

    		setStatus(PlaylistStatus.LOADING);

    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
    		maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);

    		// ERROR_LOADING is set before the broadcast because broadcastError copies the current
    		// status into the intent.
    		if ((filename == null) || "".equals(filename)) {
    		    setStatus(fetchErrorStatus);
    		    broadcastError(filename, /* playlist id */ null);
    		    return;
    		}

    		Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

    		// Cancellation wins over any result: a playlist returned by loadPlaylist is dropped if
    		// a CANCEL arrived meanwhile, and CANCELLED_LOADING is reported instead.
    		if (cancelled || 
    		        (playlistStorage != null && playlistStorage.isCancelled()) ||
    		        (playlistExpander != null && playlistExpander.isCancelled())) {
    		    setStatus(PlaylistStatus.CANCELLED_LOADING);
    		    broadcastError(filename, /* playlist id */ null);
                return;
    		}

    		if (playlist != null) {
            	// generate the playlist loaded intent and broadcast it.
                if (playlist != null) {
                	Intent playlistLoadedIntent = new Intent();
                	playlistLoadedIntent.setAction(Audio570554_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                	playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	// Stored before the broadcast so that a receiver calling getCurrentPlaylist
                	// sees the new playlist; the FRESH status was already set inside loadPlaylist.
                	Audio570554_PlaylistManager.setCurrentPlaylist(playlist);
                	playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
    				playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        			broadcaster.sendBroadcast(playlistLoadedIntent);
                }
                return;
            }

    		// generate the playlist not-loaded intent and broadcast it.
    		Intent playlistNotLoadedIntent = new Intent();
    		playlistNotLoadedIntent.setAction(Audio570554_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
    		playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    		// The status tells receivers why nothing came back: STALE, NOT_FOUND or ERROR_LOADING.
    		playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
    		playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(playlistNotLoadedIntent);

    	} else if (ACTION_EXPAND.equals(action)) {
    		setStatus(PlaylistStatus.EXPANDING);

    		// Needs a playlist left by an earlier LOAD or by setCurrentPlaylist; with none,
    		// ERROR_EXPANDING is reported with no filename or id.
    		Playlist incompletePlaylist = Audio570554_PlaylistManager.getCurrentPlaylist();

    		if (incompletePlaylist == null) {
    		    setStatus(PlaylistStatus.ERROR_EXPANDING);
    		    broadcastError(/* filename */ null, /* playlist id */ null);
    			return;
    		}

    		String playlistId = incompletePlaylist.id;

    		// A missing extra gives 0, which is not a valid resource id for getStringArray, so
    		// callers must supply all four ids.
    		int filesResId = intent.getIntExtra(
    		                        Audio570554_PlaylistManager.EXTRA_FILES_RES_ID, 0);

    		int titlesResId = intent.getIntExtra(
        			                Audio570554_PlaylistManager.EXTRA_TITLES_RES_ID, 0);

    		int descriptionsResId = intent.getIntExtra(
    		                            Audio570554_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 
    		                            0);

    		int trackTypesResId = intent.getIntExtra(
    		                        Audio570554_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

    		String filename = intent.getStringExtra(EXTRA_FILENAME);
    		// A save is chained only when the flag is set and the filename is not empty; a null
    		// filename passes this test, and savePlaylist then reports ERROR_SAVING.
    		boolean saveAfterExpanding = !"".equals(filename) ?
    		        intent.getBooleanExtra(Audio570554_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false) : false;

    		Playlist playlist = null;

    		// A CANCEL received before expansion starts ends the request here, before any
    		// resources are read.
    		if (cancelled) {
    		    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    		    broadcastError(/* filename */ null, incompletePlaylist.id);
    		    return;
    		} else {
    		    if (incompletePlaylist != null) {

        			Resources res = getResources();

        			if (res != null) {
        				// expand the audio resources from the resource IDs.
                        playlistExpander =
                                new Playlist.PlaylistExpander(incompletePlaylist.id, incompletePlaylist.folder);
        				
        				if (playlistExpander != null) {
        				    
                            String files[] = res.getStringArray(filesResId);
                            String titles[] = res.getStringArray(titlesResId);
                            String descriptions[] = res.getStringArray(descriptionsResId);
                            String trackTypes[] = res.getStringArray(trackTypesResId);

                            // Copying the load, shuffle and repeat modes and the current index
                            // carries the playback settings and position over to the expanded
                            // playlist.
                            playlistExpander.loadMode = incompletePlaylist.loadMode;
                            playlistExpander.shuffleMode = incompletePlaylist.shuffleMode;
                            playlistExpander.repeatMode = incompletePlaylist.repeatMode;
                            playlistExpander.currentIndex = incompletePlaylist.currentIndex;

                            playlist = playlistExpander
                                            .addTracks(files, titles, descriptions, trackTypes)
                                            .build();
        				    
        				}

            		}
    		    }
    		}

    		// Checked after build, so a cancel that arrives during expansion discards the result
    		// even when build returned a playlist.
    		if ((playlistExpander != null) && 
    		        (playlistExpander.isCancelled())) {
    		    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    		    broadcastError(/* filename */ null, playlistId);
    		    return;
    		}

    		if (playlist != null) {
    		    
    		    setStatus(PlaylistStatus.EXPANDED);
    		    
    		    // Called with the expanded playlist, which also goes to currentPlaylist and the
    		    // broadcast.
    		    AudioService.onPlaylistExpanded(playlist);

            	// generate the playlist expanded intent and broadcast it.
                if (playlist != null) {
                	Intent playlistExpandedIntent = new Intent();
                	playlistExpandedIntent.setAction(Audio570554_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                	playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	// Replaces the incomplete playlist, so a later SAVE writes the expanded one.
                	Audio570554_PlaylistManager.setCurrentPlaylist(playlist);
    				playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    				broadcaster.sendBroadcast(playlistExpandedIntent);
                }

                // Runs after the EXPANDED broadcast, so receivers hear of the expansion before the
                // SAVED or ERROR broadcast from the save.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
    			return;
    		}

		    // Reached when getResources returned null or build returned no playlist.
		    setStatus(PlaylistStatus.ERROR_EXPANDING);
		    broadcastError(/* filename */ null, playlistId);

    	} else if (ACTION_SAVE.equals(action)) {

    		setStatus(PlaylistStatus.SAVING);
    		
    		// Saves whatever playlist is current; if there is none, savePlaylist reports
    		// ERROR_SAVING.
    		Playlist playlist = Audio570554_PlaylistManager.getCurrentPlaylist();
    		String filename = intent.getStringExtra(EXTRA_FILENAME);

    		savePlaylist(playlist, filename);

    	} else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand.
    	}
        
        
    }
    
    /**
     * Returns the stored playlist only when it loaded without failure or cancellation and is
     * recent enough. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or
     * leaves LOADING in place when the loader was cancelled. The loader is kept in playlistStorage
     * so that a CANCEL can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist playlist = null;
        
        playlistStorage = new Playlist.PlaylistLoader();
        
        if (playlistStorage != null) {
            try {
                // now is taken before loading, so time spent reading does not count toward the
                // age. With the default limit, a timestamp 25 hours old gives an age of 90,000,000
                // ms, which is above 86,400,000, so the playlist is STALE.
                long now = System.currentTimeMillis();
                playlistStorage.load(this, filename);
                
                if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed()) {
                    long playlistAge = now - playlistStorage.timestamp;

                    // A negative age, meaning a timestamp ahead of the clock, counts as stale
                    // unless the limit is zero or less, as createLoadIntent sets it.
                    if ((maxAgeMillisecs <= 0) ||
                        ((playlistAge >= 0) &&
                         (playlistAge <= maxAgeMillisecs))) {

                        playlist = playlistStorage.toPlaylist(this);
                        
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // playlist is stale.
                        setStatus(PlaylistStatus.STALE);
                    }
                    
                } else if (playlistStorage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    /**
     * Saves through a new loader that wraps the playlist and is kept in playlistStorage so CANCEL
     * can flag it. A null playlist, a null or empty filename, or an IOException all end in
     * ERROR_SAVING with an error broadcast; success ends in SAVED with a saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        
        if ((playlist != null) && 
                (filename != null) && !"".equals(filename)) {
            
            setStatus(PlaylistStatus.SAVING);
            
            playlistStorage = new Playlist.PlaylistLoader(playlist);
            
            if (playlistStorage == null) {
                return;
            }
            
            try {
                playlistStorage.save(
                        this, 
                        filename
                        );
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, /* playlist id */ null);
    }
    
    /**
     * Updates the field and persists the status name, so every status change can be seen through
     * readStatus by other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences statusPrefs = getSharedPreferences(
                "com.car.insurance.music.kenny.g.Audio570554.PlaylistManager", // name
                MODE_PRIVATE                 // mode
                );

        if (statusPrefs != null) {
            SharedPreferences.Editor editor = statusPrefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the worker moves on.
                editor.commit();
            }
        }
    }
    
    /**
     * Reads the same preferences file and key that saveStatus writes, and returns UNKNOWN when
     * nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus volatileStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs = context.getSharedPreferences(
                "com.car.insurance.music.kenny.g.Audio570554.PlaylistManager", // name
                MODE_PRIVATE                 // mode
                );

        if ((statusPrefs != null) && statusPrefs.contains("STATUS")) {
            volatileStatus = PlaylistStatus.valueOf(
          			statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return volatileStatus;
    }

    
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio570554_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    
    /**
     * EXPANDING counts as loading as well.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = Audio570554_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.LOADING) || 
                (status == PlaylistStatus.EXPANDING);
    }

    
    /**
     * EXPANDING also counts as saving here.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = Audio570554_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.SAVING) || 
                (status == PlaylistStatus.EXPANDING);
    }

    
    /**
     * The max age is set to 0, so a load started with this intent accepts a stored playlist of any
     * age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        
        Intent loadIntent = new Intent(
                Audio570554_PlaylistManager.ACTION_LOAD,    // action
                null,                          // data uri
                context,                       // package context
                Audio570554_PlaylistManager.class          // component class
                );

        loadIntent.putExtra(
                Audio570554_PlaylistManager.EXTRA_FILENAME, // name
                filename                  // value
                );

        loadIntent.putExtra(
                Audio570554_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, // name
                0L                         // value
                );
        
        return loadIntent;
        
    }

    
    private void broadcastSaved(String filename) {

        Intent playlistSavedIntent = new Intent();
        
        playlistSavedIntent.setAction(Audio570554_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
        
        broadcaster.sendBroadcast(playlistSavedIntent);
                
    }

    /**
     * Filename and id are added only when they are non-null, and the status extra is whatever
     * setStatus last stored, so callers must set the error status first.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent playlistErrorIntent = new Intent();
        
        playlistErrorIntent.setAction(Audio570554_PlaylistManager.BROADCAST_ERROR);
        playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistErrorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            playlistErrorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            playlistErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcaster.sendBroadcast(playlistErrorIntent);
                
    }

    
}
