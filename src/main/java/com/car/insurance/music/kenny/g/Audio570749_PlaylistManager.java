/*
 * Runs playlist load, expand and save jobs one at a time on a background worker thread and reports
 * each outcome to in-process listeners through local broadcasts. onHandleIntent chooses the job
 * from the intent action, calls loadPlaylist or savePlaylist, or builds a
 * Playlist.PlaylistExpander, and then sends loaded, expanded, saved, not-loaded or error
 * broadcasts. Every stage goes through setStatus, which also writes the status to shared
 * preferences, so the static getStatus helpers can read the last stage from anywhere. A cancel
 * intent is acted on when it arrives, through flags on the active loader and expander that the
 * worker checks after each stage. The playlist that was loaded or expanded last is kept in a
 * static field that other package code reads and writes.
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

public class Audio570749_PlaylistManager extends IntentService {
	
    /**
     * Preference file and key under which setStatus stores the status name, so it can be read back
     * without a reference to the running service.
     */
    private static final String PREFS_NAME = "com.car.insurance.music.kenny.g.Audio570749.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    
    public static final String PACKAGE_NAME = 
    		"com.car.insurance.music.kenny.g.Audio570749.PlaylistManager";
    
    public static final String ACTION_PREFIX = 
    		"com.car.insurance.music.kenny.g.Audio570749.PlaylistManager.";
    
    public static final String ACTION_LOAD = PACKAGE_NAME + ".action.LOAD";
	public static final String ACTION_EXPAND = PACKAGE_NAME + ".action.EXPAND";
	public static final String ACTION_SAVE = PACKAGE_NAME + ".action.SAVE";
	public static final String ACTION_CANCEL = PACKAGE_NAME + ".action.CANCEL";

	public static final String EXTRA_PREFIX = "com.car.insurance.music.kenny.g.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = 
			EXTRA_PREFIX + "FILENAME";	// Filename to {load/save}
	public static final String EXTRA_FILES_RES_ID = 
			EXTRA_PREFIX + "FILES_RES_ID";  // resource id of string array containing track filenames
	public static final String EXTRA_TITLES_RES_ID = 
			EXTRA_PREFIX + "TITLES_RES_ID"; // resource id of string array containing title list, 
											// corresponding to FILES_RES_ID 
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
			EXTRA_PREFIX + "DESCRIPTIONS_RES_ID"; // resource id of string array containing 
												  // descriptions, corresponding to FILES_RES_ID
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
			EXTRA_PREFIX + "TRACK_TYPES_RES_ID"; // resource id of string array containing track 
												 // type list, corresponding to FILES_RES_ID
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";  // set true if this playlist should be saved 
												    // after expanding. EXTRA_FILENAME determines 
												    // the saved filename.
	public static final String EXTRA_MAX_AGE_MILLISECS = 
			EXTRA_PREFIX + "MAX_AGE_MILLISECS";  // Maximum age of playlist. Older than this is 
											     // considered invalid (STALE) when loading
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	/**
	 * EXTRA_STATUS carries a PlaylistStatus constant's name(), and EXTRA_PLAYLIST_ID carries
	 * Playlist.id, on error, not-loaded, loaded and expanded broadcasts.
	 */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	/**
	 * ACTION_PREFIX ends with a dot, so each broadcast action starts with the prefix that
	 * getActionPrefix returns, for example ACTION_PREFIX + "broadcast.PLAYLIST_LOADED".
	 */
	public static final String BROADCAST_PREFIX = 
			ACTION_PREFIX + "broadcast.";

	public static final String BROADCAST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";		
	public static final String BROADCAST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";	
	public static final String BROADCAST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    /**
     * Static, so it outlives any one service instance. Successful loads and expands replace it,
     * ACTION_EXPAND reads it as its input, and ACTION_SAVE writes it out.
     */
    private static Playlist currentPlaylist = null;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread; the main thread sets cancel flags on whichever
	 * loader or expander the worker made last.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	
	/**
	 * Nothing here sets this flag back to false, so once a cancel arrives it stays set for the
	 * life of this service instance.
	 */
	private volatile boolean cancelled;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager localBroadcastManager;
	
	public Audio570749_PlaylistManager() {
		super("Audio570749_PlaylistManager");
	}
	
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    @Override
	public void onCreate() {
    	super.onCreate();
		// Must run before any intent is handled, because every broadcast helper uses this manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
    public void onDestroy() {
    	// If the service stops in the middle of a load, the loader is cancelled. While the status
    	// is SAVING the loader is left alone, so the write can finish.
    	if (status != PlaylistStatus.SAVING && playlistFile != null 
    			&& (playlistFile.isLoading() || playlistFile.isSaving())) {
    		playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (playlistBuilder != null && 
    			(playlistBuilder.isPending() || playlistBuilder.isRunning())) {
    		playlistBuilder.cancel();
    	}
		super.onDestroy();
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			// The cancel is acted on here on the main thread, because the worker handles queued
			// intents one at a time and would only reach this intent after the current job ends.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				stopSelf();
			}
		}

		// Cancel intents are passed on too, so they are queued; onHandleIntent does nothing for
		// them.
		return super.onStartCommand(intent, flags, startId);
	}

    /**
     * Loads, expands or saves the playlist on the worker thread, depending on the intent action.
     */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			final String filenameToLoad = intent.getStringExtra(EXTRA_FILENAME);
			// If the caller gives no max age, 86400000 ms is used, so a playlist more than one day
			// old counts as stale.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
													   86400000L);
			
			// Check the filename received
			if (filenameToLoad == null || filenameToLoad.equals("")) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filenameToLoad, null);
				return;
			}

			final Playlist loadedPlaylist = loadPlaylist(filenameToLoad, maxAgeMillisecs);
			
			// The worker checks for a cancel only after loadPlaylist returns, so a playlist that
			// loaded before the cancel arrived is dropped and reported as CANCELLED_LOADING.
			if (cancelled || 
					(playlistFile != null && playlistFile.isCancelled())||
					(playlistBuilder != null && playlistBuilder.isCancelled())) {
				// Stop everything once cancelled
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filenameToLoad, null);
				return;
			}
			
		    // A null result covers STALE, NOT_FOUND and ERROR_LOADING. The not-loaded
		    // broadcast carries that status.
		    if (loadedPlaylist != null)
		    	postPlaylistLoad(filenameToLoad, loadedPlaylist);
		    else
		    	handlePlaylistNotLoaded(filenameToLoad);
		    
	        return;
	        
		} else if (ACTION_EXPAND.equals(action)) {
			
			setStatus(PlaylistStatus.EXPANDING);
			
			// A local copy is taken so that the whole expand works on one playlist even if the
			// static field is replaced during the job.
			final Playlist currentPlaylist = Audio570749_PlaylistManager.currentPlaylist;
			
			if (currentPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			final String currentPlaylistId = currentPlaylist.id; 
			
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);	
			String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
			// The save flag needs the boolean extra to be true and the filename to be anything but
			// the empty string. A missing filename (null) still passes this test, and savePlaylist
			// later reports it as ERROR_SAVING.
			boolean savePlaylist = (!"".equals(filenameToSave) && 
									intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			
			final Playlist expandedPlaylist;
			
			// Checked before the work starts, so a cancel that came in earlier stops the expand
			// before any resources are read.
			if (cancelled) { 
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylist.id);
				expandedPlaylist = null;
				return;
			} else if (currentPlaylist != null) {
			
				final Resources resources = getResources();
				
				if (resources != null) {
					playlistBuilder = new Playlist.PlaylistExpander(currentPlaylist.id, 
														   currentPlaylist.folder);
				
					if (playlistBuilder != null) {
						
						// The four arrays are expected to line up index by index. Extras that are
						// missing default to 0, and getStringArray throws
						// Resources.NotFoundException for an id that does not resolve.
						String[] tracks = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
					
						// The modes and position of the current playlist are copied, so the
						// expanded playlist keeps its playback settings.
						playlistBuilder.loadMode = currentPlaylist.loadMode;
						playlistBuilder.shuffleMode = currentPlaylist.shuffleMode; 
						playlistBuilder.repeatMode = currentPlaylist.repeatMode;
						playlistBuilder.currentIndex = currentPlaylist.currentIndex;
						
						expandedPlaylist = playlistBuilder.addTracks(tracks, 
									   					     titles, 
									   					     descriptions, 
									   					     trackTypes)
									   					     .build();
					} else {
						expandedPlaylist = null;
					}
				} else {
					expandedPlaylist = null;
				}
			} else {
				expandedPlaylist = null;
			}
			
			// The expander may be cancelled from the main thread while build() runs, so the result
			// is thrown away and nothing is made current.
			if (playlistBuilder != null && playlistBuilder.isCancelled()) {
				// Stop everything once cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylistId);
				return;
			}
			
			if (expandedPlaylist != null) {
				
				setStatus(PlaylistStatus.EXPANDED);
				
				// AudioService is given the expanded playlist, before
				// postPlaylistExpand makes the expanded one current.
				AudioService.onPlaylistExpanded(expandedPlaylist);
			
				postPlaylistExpand(expandedPlaylist);
				
				if (savePlaylist) {
					// The expanded playlist is saved, not the static field. postPlaylistExpand has
					// already made the expanded playlist current, so the two are the same object
					// here.
					savePlaylist(expandedPlaylist, filenameToSave);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, currentPlaylistId);
			}
			
		    return;

		} else if (ACTION_SAVE.equals(action)) {

			setStatus(PlaylistStatus.SAVING);
			
			final String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever playlist is current. If none has been loaded or expanded,
			// savePlaylist reports ERROR_SAVING.
			savePlaylist(currentPlaylist, filenameToSave);

			return;
			
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}
	
	/**
	 * @param filename filename to load
	 * @param maxAgeMillisecs maximum age before the playlist is stale; 0 or less disables the check
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		
		playlistFile = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		
		if (playlistFile != null) {
			try {
				// The time is read before the load starts, so the time the load takes is not
				// counted in the age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A cancelled or failed loader returns null; a failed one sets ERROR_LOADING.
				if (!(playlistFile.isCancelled() || playlistFile.hasFailed())) {
					long age = now - playlistFile.timestamp;
					// Example: with a max age of 86400000 and a file timestamp 90000000 ms before
					// now, the age is over the limit, so the result is STALE. A timestamp later
					// than now gives a negative age and is also STALE. A max age of 0 or less
					// skips the check.
					if ((maxAgeMillisecs > 0 && 
							(age < 0 || age> maxAgeMillisecs))) {
						
						setStatus(PlaylistStatus.STALE);
		                
					} else {
						// The status becomes FRESH and AudioService is told of the playlist here,
						// but it is made current only later, in postPlaylistLoad, after the cancel
						// check.
						playlist = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND and not ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * @param filename filename to save to
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		
		// A null or empty filename, or no playlist, is reported as an error without anything being
		// written.
		if (filename == null || "".equals(filename) || playlistToSave == null) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// The new loader replaces playlistFile, so a cancel or onDestroy from now on acts on this
		// save and not on an earlier load.
		playlistFile = new Playlist.PlaylistLoader(playlistToSave);
			
		if (playlistFile == null) {
			return;
		}

		try {
			playlistFile.save(this, filename);
			
			setStatus(PlaylistStatus.SAVED);
			
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Makes the loaded playlist current and broadcasts it.
	 */
	private void postPlaylistLoad(String filenameLoaded, Playlist playlist) {

		if (playlist != null) {
			
			Intent intent = new Intent();
            intent.setAction(BROADCAST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist becomes current only once a load has passed the staleness and cancel
            // checks.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME,  filenameLoaded);
            intent.putExtra(EXTRA_PLAYLIST_ID,  playlist.id);
	        localBroadcastManager.sendBroadcast(intent);
		}
	}
	
	/**
	 * Makes the expanded playlist current and broadcasts it.
	 */
	private void postPlaylistExpand(Playlist playlist) {

	    if (playlist != null) {
	    	
	        Intent intent = new Intent();
	        intent.setAction(BROADCAST_EXPANDED);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        currentPlaylist = playlist;
	        intent.putExtra(EXTRA_PLAYLIST_ID,  playlist.id);
	        localBroadcastManager.sendBroadcast(intent);
	    }
	}
	
	/**
	 * Listeners get the filename that was written, so they can match it to the save they asked
	 * for.
	 */
	private void broadcastSaved(String savedName) {
			Intent intent = new Intent();
            intent.setAction(BROADCAST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, savedName);
            localBroadcastManager.sendBroadcast(intent);
		
	}
	
	/**
	 * @param filename filename that was being loaded or saved, or null
	 * @param playlistID ID of the playlist that was being expanded, or null
	 */
	private void broadcastError(String filename, String playlistID) {
		
		Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is taken from the field at send time, so setStatus has to be called
        // before this method to report the right cause.
        intent.putExtra(EXTRA_STATUS,  status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME,  filename);
        if (playlistID != null) intent.putExtra(EXTRA_PLAYLIST_ID,  playlistID);
        localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * This is sent for STALE, NOT_FOUND or ERROR_LOADING, and as with the error broadcast, the
	 * status extra is read from the field.
	 */
	private void handlePlaylistNotLoaded(String filename) {

		Intent intent = new Intent();
        intent.setAction(BROADCAST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS,  status.name());
        intent.putExtra(EXTRA_FILENAME,  filename);
        localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * The status is kept both in memory for broadcasts and in preferences for the static readers
	 * below.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}
	
	private void saveStatus(String statusName, PlaylistStatus status) {
	    SharedPreferences statusPrefs = 
	    		getSharedPreferences(PREFS_NAME, 
	    							 Context.MODE_PRIVATE);

		if (statusPrefs != null) {
		    SharedPreferences.Editor editor = statusPrefs.edit();
		    if (editor != null) {
		    	editor.putString(statusName, status.name());
		    	// commit() writes the value before it returns, so a getStatus call right after
		    	// this sees the new value.
		    	editor.commit();
		    }
		}
	}
	
	/**
	 * @param contextWrapper
	 * @return last stored status of the playlist
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
	    SharedPreferences statusPrefs = 
	    		contextWrapper.getSharedPreferences(PREFS_NAME, 
	    							 Context.MODE_PRIVATE);

		if (statusPrefs != null 
				&& statusPrefs.contains(PREF_STATUS)) {
			// A stored name that is not a PlaylistStatus constant makes valueOf throw
			// IllegalArgumentException. If the key is missing, UNKNOWN is returned.
			status = PlaylistStatus.valueOf(
					statusPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * @param contextWrapper
	 * @return true if the playlist is currently being expanded
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		
		// This reads the value stored in preferences, so it reflects the last setStatus call even
		// after the service has stopped.
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param contextWrapper
	 * @return true if the playlist is currently being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		
		PlaylistStatus status = getStatus(contextWrapper);
		
		return (status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @param contextWrapper
	 * @return true if the playlist is currently being saved or expanded
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		
		PlaylistStatus status = getStatus(contextWrapper);
		
		return (status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(Context context, String filename) {
		
		Intent intent = new Intent(Audio570749_PlaylistManager.ACTION_LOAD, 
								   null, 
								   context,
								   Audio570749_PlaylistManager.class);
		intent.putExtra(Audio570749_PlaylistManager.EXTRA_FILENAME,
						filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so any existing file
		// loads.
		intent.putExtra(Audio570749_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						0L); // Set to 0 so the loading process just loads without checking if the file is stale
		return intent;
	}

	/**
	 * Listeners can use this prefix to tell this service's broadcast actions apart.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

}
