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
 * Serializes access to playlists
 */
public class Audio570547_PlaylistManager extends IntentService {

	/**
	 * Static, so the playlist outlives this service instance and is shared with every caller of
	 * the static accessors.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
	 * reads and writes these fields on the worker thread.
	 */
	private volatile PlaylistStatus status;
	
	private volatile boolean cancelled;
	
	/**
	 * Loader used by the current load or save.
	 */
	private volatile Playlist.PlaylistLoader storage;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Constructor.
	 */
	public Audio570547_PlaylistManager() {
		super("Audio570547_PlaylistManager");
		
		// default status
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Set the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Get the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Create the broadcaster for sending notifications
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Cancel loading and expanding
	 */
	@Override
	public void onDestroy() {
		
		// if we are currently saving, do not cancel but
		// make sure save can finish
		if (status != PlaylistStatus.SAVING) {
		
			// set the state of the loader to cancel so that if loading, 
			// it will stop
			if (storage != null && (storage.isLoading() || storage.isSaving())) {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		// but if expanding, do cancel
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	 /**
     * Intent handler
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a load or
		// expand already running on the worker thread.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
		    
			cancelled = true; // flag so processing thread can stop
			
			// set the state of the loader to cancel so that if loading, it will stop
			if (storage != null) {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

		    // set the state of the expander to cancel so that if expanding, it will stop
		    if (expander != null) {
			expander.cancel();
		    }
		    
		    // stop the service
		    stopSelf();
		}
		
		// The cancel intent is still passed on and queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
    }

    @Override
	protected void onHandleIntent(Intent intent) {
		// IntentService handles one intent at a time, so load, expand and save never overlap
		// within one instance.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = 
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
							
				Playlist playlist = null;
				// A null or empty filename reports ERROR_LOADING, and the error broadcast carries
				// no filename extra.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// no point notifying if it was actually cancelled or replaced by another load or expand
				if (cancelled || 
						(storage != null && storage.isCancelled()) || 
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null) {
					Playlist currentCopy = playlist;
					if (currentCopy != null) {
						Intent loaded = 
							new Intent(ACTION_PLAYLIST_LOADED);
						loaded.addCategory(Intent.CATEGORY_DEFAULT);
						// make sure current playlist is there before broadcasting
						currentPlaylist = currentCopy; 
						loaded.putExtra(EXTRA_FILENAME, filename);
						loaded.putExtra(EXTRA_PLAYLIST_ID, currentCopy.id);
						broadcaster.sendBroadcast(loaded);
					}
				} else {
					// The status extra is whatever loadPlaylist left: STALE, NOT_FOUND
					// or ERROR_LOADING.
					Intent notloaded = 
						new Intent(ACTION_PLAYLIST_NOT_LOADED);
					notloaded.addCategory(Intent.CATEGORY_DEFAULT);
					// notify the activity that we could not load
					notloaded.putExtra(Audio570547_PlaylistManager.EXTRA_STATUS, 
							status.name());
					notloaded.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(notloaded);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				// Read once, so the whole expand works on one snapshot even if setCurrentPlaylist
				// is called meanwhile.
				Playlist original = currentPlaylist;
				if (original != null) {
					String id = original.id;
					
					// All four ids are required. A missing extra defaults to 0, which is not a
					// valid resource id, so getStringArray throws Resources.NotFoundException.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean save = false;
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					// no point notifying if it was actually cancelled
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					} else if (original != null) {
						Resources res = getResources();
						if (res != null) {
							Playlist expandee = original;
							// Kept in a field so the main thread can cancel it through
							// onStartCommand or onDestroy.
							expander = new Playlist.PlaylistExpander(expandee.id, expandee.folder);
							if (expander != null) {
								// load the resource arrays needed for expanding the playlist
								String[] files = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descriptions = res.getStringArray(descriptionsId);
								String[] trackTypes = res.getStringArray(trackTypesId);
								// pass in the existing file names, titles,
								// descriptions and track types
								expander.loadMode = expandee.loadMode;
								expander.shuffleMode = expandee.shuffleMode;
								expander.repeatMode = expandee.repeatMode;
								expander.currentIndex = expandee.currentIndex;
								playlist = expander.addTracks(
										files, titles, descriptions, trackTypes)
											.build();
							}
						}
					}
					
					// When cancelled mid-expand, nothing is published or saved.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}
					
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// send broadcasts before saving
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent expanded = 
								new Intent(ACTION_PLAYLIST_EXPANDED);
							expanded.addCategory(Intent.CATEGORY_DEFAULT);
							// make sure expanded playlist is there before broadcasting
							currentPlaylist = playlist; 
							// notify the activity that it was expanded
							expanded.putExtra(Audio570547_PlaylistManager.EXTRA_PLAYLIST_ID, 
									playlist.id);
							broadcaster.sendBroadcast(expanded);
						}
						
						// Saving runs after the expanded broadcast, so listeners see EXPANDED
						// before SAVED or the saving error.
						if (save) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					// No current playlist: the error carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}	
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// SAVE always writes the current playlist. If it is null, the result is
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

    

    /**
     * Returns null unless the load finishes uncancelled and fresh; the status set here tells why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		long loadedAt = 0;

		Playlist playlist = null;
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
		    try {
		    	// The time is taken before loading, so the load's own duration does not count
		    	// toward age. With the one-day default, a file stamped 90000000 ms earlier is
		    	// STALE. A negative age (a timestamp in the future) is also STALE.
		    	long before = System.currentTimeMillis();
				storage.load(this, filename);
				
				// Check if load was cancelled before setting playlist
				if (!storage.isCancelled() && !storage.hasFailed()) {
			    	loadedAt = before;
					long age = (loadedAt - storage.timestamp);
				    // a max age of zero or less disables the staleness check
				    if (maxAgeMillis > 0 &&
				    		(age < 0 || age > maxAgeMillis)) {
				    	setStatus(PlaylistStatus.STALE);
				    } else {		
				    	playlist = storage.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told before the caller's cancel check, so it can hear of
						// a load that is then reported as cancelled.
						AudioService.onPlaylistLoaded(playlist);
				    }
				} else if (!storage.isCancelled()) {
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
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Also set here because the expand path calls this directly; with SAVING, onDestroy
			// lets the save finish.
			setStatus(PlaylistStatus.SAVING);
		    storage = new Playlist.PlaylistLoader(playlist);
		    if (storage != null) {
		    	try {
					storage.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
		    }
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

    /**
     * The trailing dot matters: PLAYLIST_MANAGER_SETTINGS_NAME strips exactly one final character.
     */
    public static String getActionPrefix() {
    	return "com.car.insurance.music.kenny.g.Audio570547.PlaylistManager.";
    }

    /**
     * Prefix for intents sent by the PlaylistManager
     */
    private final static String ACTION_PREFIX = getActionPrefix();

    /**
     * Prefix for the extras of the PlaylistManager's intents
     */
    private final static String EXTRA_PREFIX = "com.car.insurance.music.kenny.g.PlaylistManager.";

    /**
     * Get the manager status
     */
    private final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Get the playlist filename for the extras
     */
    private final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    /**
     * Get the new playlist id
     */
    private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    
    /**
     * Default maximum age in milliseconds of a playlist file
     * before it is considered stale (one day)
     */
    private final static long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Zero or negative disables the staleness check.
     */
    private final static String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    
    private final static String ACTION_LOAD = 
			ACTION_PREFIX + "action.LOAD";
    
    private final static String ACTION_EXPAND = 
			ACTION_PREFIX + "action.EXPAND";
    
    /*
     * Ids of string array resources for playlist
     */
    private final static String EXTRA_FILES_RES_ID = 
    	EXTRA_PREFIX + "extra.FILES_RES_ID";
    
    private final static String EXTRA_TITLES_RES_ID = 
    	EXTRA_PREFIX + "extra.TITLES_RES_ID";
    
    private final static String EXTRA_DESCRIPTIONS_RES_ID =
    	EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    
    private final static String EXTRA_TRACK_TYPES_RES_ID = 
    	EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    
    private final static String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    
    private final static String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    
    private final static String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    private final static String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    
    private final static String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    
    private final static String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    
    private final static String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    
    private final static String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Persisted so that activities can read the status through getStatus, even after this service
     * instance is gone.
     */
    private void setStatus(PlaylistStatus status) {		
		this.status = status;
		persistStatus(PERSISTED_STATUS, status);
	}
	
	private void persistStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = 
			getSharedPreferences(PLAYLIST_MANAGER_SETTINGS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit is synchronous, so the stored status is already written when the
				// following broadcast goes out.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException for a stored
	 * name that is no longer a PlaylistStatus constant, so renaming constants breaks saved values.
	 */
	static PlaylistStatus getStatus(ContextWrapper activity) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = 
			activity.getSharedPreferences(PLAYLIST_MANAGER_SETTINGS_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains(PERSISTED_STATUS)) {
			String value = settings.getString(PERSISTED_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(value);
		}
		
		return result;
	}
	
	static boolean isExpanding(ContextWrapper activity) {
		return getStatus(activity) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper activity) {
		PlaylistStatus status = getStatus(activity);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper activity) {
		PlaylistStatus status = getStatus(activity);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio570547_PlaylistManager.class);
		intent.putExtra(Audio570547_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, so loads from this intent are never STALE.
		intent.putExtra(Audio570547_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);
		
		return intent;
	}
	
	private void broadcastSaved(String filename) {
		Intent loaded = 
			new Intent(ACTION_PLAYLIST_SAVED);
		loaded.addCategory(Intent.CATEGORY_DEFAULT);
		loaded.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(loaded);
	}

	/**
	 * The status extra is read from the field, so setStatus must be called before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent(ACTION_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(Audio570547_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			error.putExtra(Audio570547_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			error.putExtra(Audio570547_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(error);		
	}

	/**
	 * The action prefix without its trailing dot.
	 */
	private static final String PLAYLIST_MANAGER_SETTINGS_NAME = 
		Audio570547_PlaylistManager.getActionPrefix().substring(0, 
				Audio570547_PlaylistManager.getActionPrefix().length() - 1);
	
	private static final String PERSISTED_STATUS =
        "STATUS";
}
