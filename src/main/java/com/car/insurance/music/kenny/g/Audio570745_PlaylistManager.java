/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a local broadcast. A load reads a
 * playlist file and rejects it if its timestamp is older than a maximum age. An expand builds a
 * playlist from four string-array resources on top of the current playlist and can then save it. A
 * save writes the current playlist to a file. The current playlist sits in a static field shared
 * with other code, and every status change is written to shared preferences so the static query
 * methods can read progress without a service instance; cancel requests arrive on the main thread
 * and reach the running loader or expander through volatile fields.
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

public class Audio570745_PlaylistManager extends IntentService {
	/**
	 * Set in onCreate; every send method depends on it, so nothing can be broadcast before
	 * onCreate has run.
	 */
	private LocalBroadcastManager         broadcastManager;
	/**
	 * Written on the worker thread and read in onStartCommand and onDestroy on the main thread,
	 * hence volatile; setStatus keeps the shared-preferences copy in step with it.
	 */
	private volatile PlaylistStatus          status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and each save, so a cancel or onDestroy always acts on the most recent
	 * loader.
	 */
	private volatile Playlist.PlaylistLoader         playlistLoader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent in onStartCommand; the load and expand paths check it after
	 * their work returns.
	 */
	private volatile boolean                 cancelled;

	/**
	 * Source for expand and save; the loaded and expanded broadcast methods replace it before
	 * sending.
	 */
	static private Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist pl) { currentPlaylist = pl; }
	static Playlist getCurrentPlaylist()     { return currentPlaylist; }

	///////////////////////////////////////////////////////////////////////////

	public Audio570745_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio570745_PlaylistManager");
	}

	@Override public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Skips the loader while the status is SAVING, so a save still in progress is not cut off
		// as the service is destroyed.
		if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isLoading() || this.playlistLoader.isSaving()))
			this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
			this.expander.cancel();
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches work already
	 * running instead of waiting behind it in the queue.
	 */
	@Override public int onStartCommand(final Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio570745_PlaylistManager.ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				// Tell the loader to stop loading as soon as possible.
				if (this.playlistLoader != null)
					this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (this.expander != null)
					this.expander.cancel();
				stopSelf();  // the service will not stop immediately; it will terminate after onHandleIntent() returns.
			}
		}
		// Queues every intent, CANCEL included, for onHandleIntent, where CANCEL does nothing
		// more.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override protected void onHandleIntent(Intent intent) {
		Playlist result = null;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filePath            = intent.getStringExtra(PlaylistManager_EXTRA_FILENAME);
				// The default is 24*60*60*1000 = 86,400,000 ms when the extra is absent;
				// createLoadIntent sends 0, which turns off the age check in loadPlaylist.
				final long maxCacheAgeInMillis = intent.getLongExtra(PlaylistManager_EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
				// A null or empty path is reported as ERROR_LOADING on the error broadcast without
				// creating a loader.
				if (filePath != null && !"".equals(filePath)) {
					result = this.loadPlaylist(filePath, maxCacheAgeInMillis);
					// Cancellation is tested before the result, so even a non-null playlist is
					// dropped if a cancel arrived during loading.
					if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) { // Loading was cancelled
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastSavedOrError(filePath, null);
					} else if (result != null) {
						this.sendPlaylistLoadedBroadcast(result, filePath);
					} else {
						// The status carried in the broadcast tells why: STALE, NOT_FOUND or
						// ERROR_LOADING.
						this.sendPlaylistNotLoadedBroadcast(filePath);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastSavedOrError(filePath, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// Read into a local so that a later setCurrentPlaylist cannot swap the playlist
				// partway through this expansion.
				final Playlist loadedPlaylist = currentPlaylist;
				if (loadedPlaylist != null) {
					final String loadedPlaylistId = loadedPlaylist.id;
					// A missing id falls back to 0, which is not a valid resource id, and
					// getStringArray then throws Resources.NotFoundException; callers must supply
					// all four ids.
					final int filesResId             = intent.getIntExtra(PlaylistManager_EXTRA_FILES_RES_ID, 0);
					final int titlesResId            = intent.getIntExtra(PlaylistManager_EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId      = intent.getIntExtra(PlaylistManager_EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId        = intent.getIntExtra(PlaylistManager_EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filePath            = intent.getStringExtra(PlaylistManager_EXTRA_FILENAME);
					// A null path passes the empty-string test, so the boolean extra alone
					// decides; savePlaylist then rejects the null path and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filePath) && intent.getBooleanExtra(PlaylistManager_EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before the expansion started skips it entirely; the
					// return is safe because nothing else follows in this method.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastSavedOrError(null, loadedPlaylistId);
						result = null;
						return;
					} else {
						result = this.expandPlaylist(loadedPlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
					}
					if (this.expander != null && this.expander.isCancelled()) { // Expanding was cancelled
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastSavedOrError(null, loadedPlaylistId);
					} else if (result != null) {
						// EXPANDED is stored before the listener and broadcast run; when a save
						// follows, the status moves on to SAVING and then SAVED or ERROR_SAVING,
						// so receivers reading the status later may see one of those.
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(result);
						this.sendPlaylistExpandedBroadcast(result);
						if (saveAfterExpanding) {
							this.savePlaylist(result, filePath);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastSavedOrError(null, loadedPlaylistId);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastSavedOrError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Save has no cancellation check of its own, and onDestroy leaves the loader alone
				// while this status holds.
				this.setStatus(PlaylistStatus.SAVING);
				final Playlist playlist           = currentPlaylist;
				final String initialFileNameInput = intent.getStringExtra(PlaylistManager_EXTRA_FILENAME);
				// With no current playlist or no path, savePlaylist reports ERROR_SAVING on the
				// error broadcast.
				this.savePlaylist(playlist, initialFileNameInput);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns a playlist only when the loader finished without cancel or failure and within the
	 * age limit; otherwise null, with the status set to STALE, NOT_FOUND or ERROR_LOADING, or left
	 * at LOADING on cancel for the caller to change to CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(final String filePath, final long maxCacheAgeInMillis) {
		Playlist result = null;
		// Stored in the field before load starts so that a cancel arriving in onStartCommand can
		// set its state while it runs.
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader != null) {
			try {
				// Taken before the load so that the time spent reading the file does not count
				// toward the playlist's age.
				final long now = System.currentTimeMillis();
				this.playlistLoader.load(this, filePath);
				if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
					final long age = now - this.playlistLoader.timestamp;
					// Example with the default limit of 86,400,000 ms: a timestamp 90,000,000 ms
					// before now gives an age above the limit, so STALE; a timestamp after now
					// gives a negative age, also STALE; a limit of 0 or less skips both tests.
					if (maxCacheAgeInMillis > 0 && (age < 0L || age > maxCacheAgeInMillis)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						result = this.playlistLoader.toPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				} else if (this.playlistLoader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Reports its own outcome, so callers send nothing after it: SAVED with the saved broadcast,
	 * or ERROR_SAVING on the error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filePath) {
		boolean     saved  = false;
		// A null playlist or a null or empty path becomes null here, which skips the loader and
		// leads straight to ERROR_SAVING.
		final Playlist playlistParam = playlist != null && filePath != null && !"".equals(filePath)
				? playlist
				: null;
		if (playlistParam != null) {
			this.setStatus(PlaylistStatus.SAVING);
			// Kept in the field so that a cancel can reach the loader during the save.
			this.playlistLoader = new Playlist.PlaylistLoader(playlistParam);
			if (this.playlistLoader != null) {
				try {
					this.playlistLoader.save(this, filePath);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (saved) {
			this.setStatus(PlaylistStatus.SAVED);
			this.sendPlaylistSavedBroadcast(filePath);
		} else {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastSavedOrError(filePath, null);
		}
	}

	/**
	 * Copies load, shuffle and repeat modes and the current index from the source playlist so the
	 * built playlist keeps them; returns null only when getResources gives null.
	 */
	private Playlist expandPlaylist(final Playlist loadedPlaylist, final int filesResId, final int titlesResId, final int descriptionsResId, final int trackTypesResId) {
		Playlist result = null;
		final Resources resources = this.getResources();
		if (resources != null) {
			// Stored in the field before addTracks runs so that a cancel during the build can
			// reach it and the caller can test isCancelled afterwards.
			this.expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.folder);
			if (this.expander != null) {
				final String[] files         = resources.getStringArray(filesResId);
				final String[] titles        = resources.getStringArray(titlesResId);
				final String[] descriptions  = resources.getStringArray(descriptionsResId);
				final String[] trackTypes    = resources.getStringArray(trackTypesResId);
				this.expander.loadMode     = loadedPlaylist.loadMode;
				this.expander.shuffleMode   = loadedPlaylist.shuffleMode;
				this.expander.repeatMode  = loadedPlaylist.repeatMode;
				this.expander.currentIndex     = loadedPlaylist.currentIndex;
				result = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
			}
		}
		return result;
	}

	private void sendPlaylistLoadedBroadcast(final Playlist loadedPlaylist, final String filePath) {
		if (loadedPlaylist != null) {
			final Intent broadcast = new Intent();
			broadcast.setAction(ACTION_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// The static is set before sending because the broadcast carries only the id and path;
			// receivers fetch the playlist itself through getCurrentPlaylist.
			currentPlaylist = loadedPlaylist;
			broadcast.putExtra(PlaylistManager_EXTRA_FILENAME, filePath);
			broadcast.putExtra(PlaylistManager_EXTRA_PLAYLIST_ID, loadedPlaylist.id);
			this.broadcastManager.sendBroadcast(broadcast);
		}
	}

	private void sendPlaylistExpandedBroadcast(final Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			final Intent broadcast = new Intent();
			broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Same ordering as the loaded broadcast: receivers must be able to read the expanded
			// playlist as soon as they see its id.
			currentPlaylist = expandedPlaylist;
			broadcast.putExtra(PlaylistManager_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			this.broadcastManager.sendBroadcast(broadcast);
		}
	}

	private void sendPlaylistSavedBroadcast(final String filePath) {
		final Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(PlaylistManager_EXTRA_FILENAME, filePath);
		this.broadcastManager.sendBroadcast(broadcast);
	}

	private void sendPlaylistNotLoadedBroadcast(final String filePath) {
		final Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers can turn this name back into the enum with PlaylistStatus.valueOf.
		broadcast.putExtra(PlaylistManager_EXTRA_STATUS, this.status.name());
		broadcast.putExtra(PlaylistManager_EXTRA_FILENAME, filePath);
		this.broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Sends ACTION_ERROR for every failure and cancellation; receivers tell cases apart by the
	 * status extra, and load and save errors carry the path while expand errors carry the playlist
	 * id.
	 */
	private void broadcastSavedOrError(final String filePath, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(PlaylistManager_EXTRA_STATUS, this.status.name());
		if (filePath != null) {
			broadcast.putExtra(PlaylistManager_EXTRA_FILENAME, filePath);
		}
		if (playlistId != null) {
			broadcast.putExtra(PlaylistManager_EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * The field feeds the status extra in broadcasts, while the preference copy feeds the static
	 * query methods.
	 */
	private void setStatus(PlaylistStatus playlistStatus) { this.status = playlistStatus;
		this.saveStatus("STATUS", this.status); }

	private void saveStatus(final String key, PlaylistStatus newStatus) {
		final SharedPreferences prefs = this.getSharedPreferences(PlaylistManager_PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit writes synchronously, so the stored status is in place before the worker
				// sends the broadcast that follows.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored; values are written only through name(), so
	 * valueOf finds a match, and the last status stays stored after the service stops.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PlaylistManager_PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			final String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}

	// Query methods
	static boolean isExpanding(ContextWrapper      context) { final PlaylistStatus status = Audio570745_PlaylistManager.readStatus(context); return status == PlaylistStatus.EXPANDING; }
	static boolean isLoadingOrExpanding(ContextWrapper context) { final PlaylistStatus status = Audio570745_PlaylistManager.readStatus(context); return status == PlaylistStatus.LOADING  || status == PlaylistStatus.EXPANDING; }
	static boolean isSavingOrExpanding(ContextWrapper  context) { final PlaylistStatus status = Audio570745_PlaylistManager.readStatus(context); return status == PlaylistStatus.SAVING   || status == PlaylistStatus.EXPANDING; }

	/**
	 * The age extra is 0, so the loaded playlist is accepted however old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filePath) {
		final Intent result = new Intent(ACTION_LOAD, null, context, Audio570745_PlaylistManager.class);
		result.putExtra(PlaylistManager_EXTRA_FILENAME, filePath);
		result.putExtra(PlaylistManager_EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
	/**
	 * Extra names use a prefix without the Audio570745 segment, so unlike the action names they do
	 * not start with PlaylistManager_ACTION_PREFIX.
	 */
	static final String PlaylistManager_EXTRA_FILENAME            = "com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME";
	static final String ACTION_LOAD                             = "com.car.insurance.music.kenny.g.Audio570745.PlaylistManager.action.LOAD";
	static final String PlaylistManager_EXTRA_PLAYLIST_ID         = "com.car.insurance.music.kenny.g.PlaylistManager.extra.PLAYLIST_ID";
	static final String ACTION_EXPAND                           = "com.car.insurance.music.kenny.g.Audio570745.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE                             = "com.car.insurance.music.kenny.g.Audio570745.PlaylistManager.action.SAVE";
	static final String PlaylistManager_PREFS_KEY                 = "com.car.insurance.music.kenny.g.Audio570745.PlaylistManager";
	static final String ACTION_CANCEL                           = "com.car.insurance.music.kenny.g.Audio570745.PlaylistManager.action.CANCEL";
	static final String ACTION_PLAYLIST_LOADED                  = "com.car.insurance.music.kenny.g.Audio570745.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED                = "com.car.insurance.music.kenny.g.Audio570745.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED                   = "com.car.insurance.music.kenny.g.Audio570745.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_PLAYLIST_NOT_LOADED              = "com.car.insurance.music.kenny.g.Audio570745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_ERROR                            = "com.car.insurance.music.kenny.g.Audio570745.PlaylistManager.broadcast.ERROR";
	static final String PlaylistManager_EXTRA_STATUS              = "com.car.insurance.music.kenny.g.PlaylistManager.extra.STATUS";
	static final String PlaylistManager_EXTRA_MAX_AGE_MILLISECS   = "com.car.insurance.music.kenny.g.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String PlaylistManager_EXTRA_FILES_RES_ID        = "com.car.insurance.music.kenny.g.PlaylistManager.extra.FILES_RES_ID";
	static final String PlaylistManager_EXTRA_TITLES_RES_ID       = "com.car.insurance.music.kenny.g.PlaylistManager.extra.TITLES_RES_ID";
	static final String PlaylistManager_EXTRA_DESCRIPTIONS_RES_ID = "com.car.insurance.music.kenny.g.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String PlaylistManager_EXTRA_TRACK_TYPES_RES_ID  = "com.car.insurance.music.kenny.g.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String PlaylistManager_EXTRA_SAVE_AFTER_EXPANDING = "com.car.insurance.music.kenny.g.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


	/**
	 * Every action and broadcast name in this class starts with this prefix, so it can be used to
	 * tell them apart from other actions.
	 */
	public static String getActionPrefix() {
		return PlaylistManager_ACTION_PREFIX;
	}
	static final String PlaylistManager_ACTION_PREFIX = "com.car.insurance.music.kenny.g.Audio570745.PlaylistManager.";
}
