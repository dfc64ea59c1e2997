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
 * This class is a service (with no UI) that runs asynchronous tasks to load, expand and save playlists.
 * It broadcasts its status and the results of these tasks. It also maintains and provides access
 * to the current playlist.
 */
public class Audio570737_PlaylistManager extends IntentService {

	// Name of the shared preferences the status is persisted in
	private static final String playlistManagerName = "com.car.insurance.music.kenny.g.Audio570737.PlaylistManager";

	// Actions that can be invoked for this service by sending an intent
	static final String actionLoad = "com.car.insurance.music.kenny.g.Audio570737.PlaylistManager.action.LOAD";
	static final String actionExpand = "com.car.insurance.music.kenny.g.Audio570737.PlaylistManager.action.EXPAND";
	static final String actionSave = "com.car.insurance.music.kenny.g.Audio570737.PlaylistManager.action.SAVE";
	static final String actionCancel = "com.car.insurance.music.kenny.g.Audio570737.PlaylistManager.action.CANCEL";

	// Extras names for the resource IDs required to expand a playlist
	static final String extraFilesResId = "com.car.insurance.music.kenny.g.PlaylistManager.extra.FILES_RES_ID";
	static final String extraTitlesResId = "com.car.insurance.music.kenny.g.PlaylistManager.extra.TITLES_RES_ID";
	static final String extraDescriptionsResId = "com.car.insurance.music.kenny.g.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String extraTrackTypesResId = "com.car.insurance.music.kenny.g.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// Extras names for other data passed when invoking the service
	static final String extraFilename = "com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME";
	static final String extraMaxAgeMilliSecs = "com.car.insurance.music.kenny.g.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String extraSaveAfterExpanding = "com.car.insurance.music.kenny.g.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Extras names for data accompanying broadcasts
	static final String extraStatus = "com.car.insurance.music.kenny.g.PlaylistManager.extra.STATUS";
	static final String extraPlaylistId = "com.car.insurance.music.kenny.g.PlaylistManager.extra.PLAYLIST_ID";
	
	// Broadcast actions for the results of invoking the service
	static final String broadcastPlaylistLoaded = "com.car.insurance.music.kenny.g.Audio570737.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String broadcastPlaylistNotLoaded = "com.car.insurance.music.kenny.g.Audio570737.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String broadcastPlaylistExpanded = "com.car.insurance.music.kenny.g.Audio570737.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String broadcastPlaylistSaved = "com.car.insurance.music.kenny.g.Audio570737.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String broadcastError = "com.car.insurance.music.kenny.g.Audio570737.PlaylistManager.broadcast.ERROR";
	
	// Helpers that do the loading/saving and the expanding invoked by this service (both can be cancelled)
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	// The status is kept here and also persisted in shared preferences so that readStatus can report it
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// The most recently loaded or expanded playlist
	private static Playlist currentPlaylist;

	// Accessors for the current playlist
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	// Set when a cancel request arrives
	private volatile boolean cancelled;

	// Results are sent through a local broadcast manager so they stay within the app
	private LocalBroadcastManager localBroadcaster;
	
	public Audio570737_PlaylistManager() {
		super("Audio570737_PlaylistManager");
	}

	// Get the local broadcast manager
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	// Cancels a running loader unless a save is in progress, and cancels a running expander
	@Override
	public void onDestroy() {
		// A save is never cancelled here, so a file write in progress is not cut short. The loader
		// field also holds the writer during a save.
		if(status != PlaylistStatus.SAVING
		   && loader != null
		   && (loader.isLoading () || loader.isSaving ())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	// Cancel requests are handled here right away instead of being queued for onHandleIntent,
	// which handles one intent at a time on a worker thread
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs before queued intents are handled, so the flag and helper cancellation reach a
		// load or expand that is already running.
		if(intent != null && actionCancel.equals(intent.getAction())) {
			cancelled = true;
			if(loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if(expander != null)
				expander.cancel();
			// Stops the service even if other intents are still queued.
			stopSelf();
		}

		// The cancel intent is still queued, but onHandleIntent has no branch for it, so it does
		// nothing there.
		return super.onStartCommand(intent, flags, startId);
	}

	@SuppressWarnings("SameParameterValue")
	private void persistStatus(String key, PlaylistStatus s) {
		SharedPreferences prefs = getSharedPreferences(playlistManagerName, MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(key, s.name());
				// commit writes synchronously, so readStatus sees the new value once setStatus
				// returns.
				editor.commit();
			}
		}
	}
	
	// Status is always set through this central method so that it is persisted too
	private void setStatus(PlaylistStatus s) {
		// The field is assigned before persisting because broadcastError reads it for the status
		// extra.
		status = s;
		persistStatus("STATUS", s);
	}
	
	// This is the dispatcher for the IntentService, all commands are initiated as intents, see the
	// action fields at the top of this class for the set of actions that can be invoked with appropriate extras
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			
			if(actionLoad.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(extraFilename);
				// A missing extra defaults to 1000 * 60 * 60 * 24 = 86,400,000 ms, one day;
				// createLoadIntent passes 0 instead to accept any age.
				long maxAgeMilliSecs = intent.getLongExtra(extraMaxAgeMilliSecs, (1000 * 60 * 60 * 24));
				
				// A missing or empty filename fails before any loader is created. When the
				// filename is null, the error broadcast carries no filename extra.
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

				// Cancellation is checked after the load, so a playlist that was read in full is
				// still discarded if a cancel flag, a cancelled loader or a cancelled expander is
				// seen.
				if(cancelled
				   || (loader != null && loader.isCancelled())
				   || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					// playlist is null if it was not found, was stale or could not be read
					if (playlist != null) {
						if(playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(broadcastPlaylistLoaded);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Set before broadcasting so receivers that call getCurrentPlaylist
							// get the new playlist.
							currentPlaylist = playlist;
							
							broadcastIntent.putExtra(extraFilename, filename);
							broadcastIntent.putExtra(extraPlaylistId, playlist.id);

							localBroadcaster.sendBroadcast(broadcastIntent);
						}

					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(broadcastPlaylistNotLoaded);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// include the status so receivers can tell why
						broadcastIntent.putExtra(extraStatus, status.name());
						broadcastIntent.putExtra(extraFilename, filename);

						localBroadcaster.sendBroadcast(broadcastIntent);
					}
				}
			} else if(actionExpand.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Local copy, so reassigning the static field later does not change the playlist
				// being expanded.
				Playlist loadedPlaylist = currentPlaylist;

				if(loadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Captured before expansion so the error broadcasts name the playlist the expand
				// started from.
				String playlistId = loadedPlaylist.id;

				// All four extras are required. A missing one leaves 0, which is not a valid
				// resource ID, and getStringArray throws Resources.NotFoundException for it.
				int filesResId = intent.getIntExtra(extraFilesResId, 0);
				int titlesResId = intent.getIntExtra(extraTitlesResId, 0);
				int descriptionsResId = intent.getIntExtra(extraDescriptionsResId, 0);
				int trackTypesResId = intent.getIntExtra(extraTrackTypesResId, 0);

				String filename = intent.getStringExtra(extraFilename);
				// Saving requires both the flag and a non-empty filename. A null filename passes
				// this check and is then rejected by savePlaylist with ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(extraSaveAfterExpanding, false));

				Playlist playlist;
				
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);

					playlist = null;
					return;
				} else {
					String [] filePaths;
					String [] titles;
					String [] descriptions;
					String [] trackTypes;

					Resources res = getResources();
					if(res == null) {
						playlist = null;
					} else {
						// Kept in the field so onStartCommand and onDestroy can cancel it while
						// expand runs.
						expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.folder);

						if(expander != null) {
							filePaths = res.getStringArray(filesResId);
							titles = res.getStringArray(titlesResId);
							descriptions = res.getStringArray(descriptionsResId);
							trackTypes = res.getStringArray(trackTypesResId);

							// carry the loaded playlist's settings over to the expander
							expander.shuffleMode = loadedPlaylist.shuffleMode;
							expander.loadMode = loadedPlaylist.loadMode;
							expander.repeatMode = loadedPlaylist.repeatMode;
							expander.currentIndex = loadedPlaylist.currentIndex;

							playlist = expander.addTracks(filePaths, titles, descriptions, trackTypes).build();
						} else {
							playlist = null;
						}
					}
				}
						
				// A cancelled expansion returns without saving, even when saveAfterExpanding was
				// requested.
				if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if(playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService receives the expanded result.
					AudioService.onPlaylistExpanded(playlist);

					if(playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(broadcastPlaylistExpanded);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Set before broadcasting so receivers that call getCurrentPlaylist get
						// the expanded playlist.
						currentPlaylist = playlist;

						broadcastIntent.putExtra(extraPlaylistId, playlist.id);

						localBroadcaster.sendBroadcast(broadcastIntent);
					}

					if(saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				}
			} else if(actionSave.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				Playlist currentPlaylist = getCurrentPlaylist();

				// Saves whatever playlist is current. A null current playlist or a missing
				// filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(extraFilename));
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

		Playlist retVal = null;

		// Kept in the field so cancel requests can reach it while readFile runs.
		loader = new Playlist.PlaylistLoader();

		if(loader != null) {

			try {
				long loadTime = System.currentTimeMillis();

				loader.load(this, filename);

				// A cancelled or failed read returns null; a failed one sets ERROR_LOADING.
				if(!loader.isCancelled() && !loader.hasFailed()) {
					// Example: loadTime 10,000 and timestamp 4,000 give an age of 6,000, which is
					// STALE with a max age of 5,000. A timestamp later than loadTime gives a
					// negative age, which is STALE unless the max age is zero or less.
					long age = loadTime - loader.timestamp;

					// a max age of zero or less accepts a playlist of any age
					if(maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {

						retVal = loader.toPlaylist(this);

						// FRESH is set only after buildPlaylist returns.
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(retVal);

					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return retVal;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);

			if(loader == null) {
				return;
			}

			try {
				loader.save(this, filename);

				// SAVED is set only when writeFile returns without an exception.
				setStatus(PlaylistStatus.SAVED);

				broadcastPlaylistSaved(filename);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	// Convenience method to allow other classes to access the persisted value of the playlist manager status
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus statusVal = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(playlistManagerName, MODE_PRIVATE);
		if(prefs != null) {
			// Stored values come only from name(), so valueOf maps them back. If a constant is
			// renamed, an older stored value makes it throw IllegalArgumentException.
			if(prefs.contains("STATUS")) {
				statusVal = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return statusVal;
	}
	
	// Convenience methods to allow other classes to check the persisted value of the status
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// This reflects the last persisted status, not whether the service is currently running.
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.LOADING
			 || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.SAVING
			 || status == PlaylistStatus.EXPANDING);
	}

	// Creates an intent that loads the given file whatever its age
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(actionLoad, null, context, Audio570737_PlaylistManager.class);
		loadIntent.putExtra(extraFilename, filename);
		loadIntent.putExtra(extraMaxAgeMilliSecs, 0L);

		return loadIntent;
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(broadcastPlaylistSaved);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(extraFilename, filename);
		localBroadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(broadcastError);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// include the status so receivers can tell what went wrong
		broadcastIntent.putExtra(extraStatus, status.name());
		// Filename and playlist ID are added only when known, so receivers should check for them
		// before reading.
		if(filename != null) {
			broadcastIntent.putExtra(extraFilename, filename);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra(extraPlaylistId, playlistId);
		}
		localBroadcaster.sendBroadcast(broadcastIntent);
	}

	// Common prefix of this service's action names
	public static String getActionPrefix() {
		// Matches the action and broadcast names. The extra names use a shorter prefix without
		// "Audio570737.".
		return "com.car.insurance.music.kenny.g.Audio570737.PlaylistManager.";
	}
}
