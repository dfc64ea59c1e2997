package com.car.insurance.music.kenny.g;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.car.insurance.music.kenny.g.Playlist.PlaylistExpander;
import com.car.insurance.music.kenny.g.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves {@link Playlist}'s in the background and reports the results through local broadcasts.
 */
public class Audio570740_PlaylistManager extends IntentService {
	/**
	 * Prefix for every action and broadcast name. Its trailing dot is stripped to form the
	 * preferences file name, so changing the prefix also moves the stored status.
	 */
	private static final String ACTION_PREFIX = "com.car.insurance.music.kenny.g.Audio570740.PlaylistManager.";

	/** Name of SharedPreferences file for PlaylistManager. */
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

	/** Action that loads the specified playlist from its file. */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/**
	 * Action that expands the currently loaded playlist into audio items from array resources and builds a new
	 * playlist, optionally saving it afterwards.
	 */
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/** Action that saves the currently loaded playlist to the specified file. */
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/** Cancels any current PlaylistManager action. */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/** Emitted when a playlist is loaded. */
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	/** Emitted when a playlist is not loaded. */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	/** Emitted when a playlist is saved. */
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/** Emitted when a playlist is expanded. */
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/** Emitted when an error occurs. */
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Extra keys do not start with ACTION_PREFIX, so senders and receivers must use these
	 * constants rather than building keys from the prefix.
	 */
	public static final String EXTRA_FILENAME = "com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.car.insurance.music.kenny.g.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.car.insurance.music.kenny.g.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.car.insurance.music.kenny.g.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** Resource ID of array resource containing file values for a playlist to be expanded. */
	public static final String EXTRA_FILES_RES_ID = "com.car.insurance.music.kenny.g.PlaylistManager.extra.FILES_RES_ID";
	/** Resource ID of array resource containing title values for a playlist to be expanded. */
	public static final String EXTRA_TITLES_RES_ID = "com.car.insurance.music.kenny.g.PlaylistManager.extra.TITLES_RES_ID";
	/** Resource ID of array resource containing description values for a playlist to be expanded. */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.car.insurance.music.kenny.g.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** Resource ID of array resource containing trackType values for a playlist to be expanded. */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.car.insurance.music.kenny.g.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** Indicates the playlist should be saved after it is expanded. */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.car.insurance.music.kenny.g.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/** Name of Shared Preferences value that contains the current playlist status. */
	public static final String PLAYLIST_STATUS = "STATUS";
	/** Reference to currently loaded playlist. */
	private static Playlist sPlaylist;

	/** Sets the currently loaded playlist. */
	static void setCurrentPlaylist(Playlist playlist) {
		// The current playlist is static, so it outlives this service instance and is shared by
		// every caller in the process.
		sPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return sPlaylist;
	}

	/** Current operational status of PlaylistManager. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields so that onStartCommand and onDestroy, which run on the main thread, can
	 * cancel work running in onHandleIntent on the worker thread. They are volatile so each thread
	 * sees the other's changes.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	/** Indicates this class has received an ACTION_CANCEL Intent. */
	private volatile boolean cancelled;

	/** Broadcast manager. */
	private LocalBroadcastManager broadcastManager;

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio570740_PlaylistManager() {
		super("Audio570740_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/** Create a locally scoped broadcast manager. */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader is not cancelled while the status is SAVING, so a write in progress is allowed to
	 * finish. Reads, and writes under any other status, are cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving()))
				playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	/** Captures ACTION_CANCEL intents. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here because onHandleIntent runs queued intents one at a time, so a
		// queued cancel would reach it only after the running job had ended. Once set, cancelled
		// stays set for the life of this instance.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is also passed on and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String intentAction = intent.getAction();

			if (ACTION_LOAD.equals(intentAction)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the maximum age is 86400000 ms, which is 24 h. A value of 0
				// or less turns off the age check, as in createLoadIntent.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null filename adds no filename extra to the error broadcast.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel takes priority over a successfully loaded playlist.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// The not-loaded status is whatever loadPlaylist left. That is STALE,
						// NOT_FOUND or ERROR_LOADING.
						if (newPlaylist != null)
							broadcastPlaylistLoaded(filename, newPlaylist);
						else
							broadcastPlaylistNotLoaded(filename, status);
					}
				}
			}

			else if (ACTION_EXPAND.equals(intentAction)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is kept for the error broadcasts, since a successful broadcast replaces
				// the current playlist.
				final String currentPlaylistId = currentPlaylist.id;
				Playlist expandedPlaylist = null;
				// A missing extra yields 0, which is not a resource ID, so all four array IDs must
				// be supplied.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check; savePlaylist then rejects it with
				// ERROR_SAVING.
				boolean doSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;

				} else if (currentPlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						playlistExpander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);
						if (playlistExpander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Carries the index, position, mode and flags over to the expanded
							// playlist.
							playlistExpander.currentIndex = currentPlaylist.currentIndex;
							playlistExpander.loadMode = currentPlaylist.loadMode;
							playlistExpander.shuffleMode = currentPlaylist.shuffleMode;
							playlistExpander.repeatMode = currentPlaylist.repeatMode;
							expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// A cancel takes priority over a built playlist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
				} else {
					if (expandedPlaylist != null) {
						// The status is set and AudioService is notified before the broadcast.
						// Saving comes last and moves the status on to SAVING, then SAVED or
						// ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null)
							broadcastPlaylistExpanded(expandedPlaylist);
						if (doSave)
							savePlaylist(expandedPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				}
			}

			else if (ACTION_SAVE.equals(intentAction)) {
				// With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist currentPlaylist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}

			else if (ACTION_CANCEL.equals(intentAction))
				;
		}
	}

	/**
	 * Loads and returns the specified Playlist.
	 * @param filename playlist filename
	 * @return playlist if it was located and is younger than maxAge, null otherwise
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		playlistLoader = new PlaylistLoader();

		if (playlistLoader != null) {
			try {
				// The time is taken before reading, so the read time does not count toward the
				// age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// Example: a timestamp 2 h old with the 24 h default is fresh; 25 h old is STALE.
				// A timestamp in the future gives a negative age and is also STALE.
				final long ageMillisecs = now - playlistLoader.timestamp;

				// A cancelled read leaves the status unchanged, a failed one sets ERROR_LOADING;
				// both return null.
				if (playlistLoader.isCancelled())
					;

				else if (playlistLoader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);

				else if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
					setStatus(PlaylistStatus.STALE);

				else {
					result = playlistLoader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Saves the specified Playlist.
	 * @param filename playlist filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Every path that does not reach SAVED falls through to ERROR_SAVING and an error
		// broadcast. A successful save returns early.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the field lets a cancel reach the writer, though onDestroy spares it while
			// the status is SAVING.
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader == null)
				return;
			else {
				try {
					playlistLoader.save(this, filename);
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

	/** Sets the status field and writes it to Shared Preferences. */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reads it. It is also persisted so other
		// components can read it through readStatus.
		this.status = status;
		storeStatus(PLAYLIST_STATUS, status);
	}

	/**
	 * Writes the specified PlaylistStatus to Shared Preferences.
	 * @param key Shared Preferences key for the value being written.
	 * @param status PlaylistStatus being written
	 */
	private void storeStatus(String key, PlaylistStatus status) {
		// Mode 0 is MODE_PRIVATE. commit() writes synchronously, so readers see the value once
		// setStatus returns.
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/** Reads and returns the status value from Shared Preferences. */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, 0);
		// UNKNOWN is used when nothing has been stored. A stored string must match a
		// PlaylistStatus name, since valueOf throws otherwise.
		if (prefs != null && prefs.contains(PLAYLIST_STATUS))
			result = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	/** Indicates whether PlaylistManager is currently expanding a Playlist. */
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/** Indicates whether PlaylistManager is currently loading or expanding a Playlist. */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/** Indicates whether PlaylistManager is currently saving or expanding a Playlist. */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/** Creates an ACTION_LOAD Intent for the specified filename, with no maximum age. */
	static Intent createLoadIntent(Context ctx, String filename) {
		// Explicit intent for this service, with maximum age 0 so the file is never treated as
		// stale.
		final Intent result = new Intent(ACTION_LOAD, null, ctx, Audio570740_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/** Emits a BROADCAST_PLAYLIST_LOADED Intent with the specified filename and playlist ID. */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is replaced before the broadcast, so receivers calling
			// getCurrentPlaylist see the new one.
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/** Emits a BROADCAST_PLAYLIST_EXPANDED Intent with the specified expanded playlist ID. */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/** Emits a status message indicating the playlist was not loaded. */
	private void broadcastPlaylistNotLoaded(String filename, PlaylistStatus status) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// status must not be null.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/** Emits a BROADCAST_PLAYLIST_SAVED Intent with the specified filename. */
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/** Creates and emits a BROADCAST_ERROR Intent with the specified status, filename, and playlistId. */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status field at call time, so setStatus must come before broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
}
