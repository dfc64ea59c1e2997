/*
 * Runs as a background worker that loads, expands and saves one shared playlist, and reports each
 * outcome through local broadcasts. Requests arrive as intents with the LOAD, EXPAND, SAVE or
 * CANCEL actions. IntentService hands them to onHandleIntent one at a time on a worker thread.
 * CANCEL is also caught in onStartCommand on the main thread, so it can reach work that is already
 * running. Each step goes through updateStatus, which keeps the status in a field and in shared
 * preferences, so readStatus and the is* helpers can query it without a service instance. The
 * static currentPlaylist is what EXPAND and SAVE act on, and a successful LOAD or EXPAND replaces
 * it.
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

public class Audio570555_PlaylistManager extends IntentService {
	/**
	 * Holds the last status set by updateStatus; it is volatile because onDestroy reads it on the
	 * main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader for the latest load or save; loadPlaylist and savePlaylist each replace it,
	 * and CANCEL or onDestroy mark it CANCELLED from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only a CANCEL intent sets this; the worker thread checks it during LOAD and EXPAND.
	 */
	private volatile boolean cancelled;
	/**
	 * Shared by every instance in the process: a successful LOAD or EXPAND sets it, as does
	 * setCurrentPlaylist, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;

	public Audio570555_PlaylistManager() {
		super("Audio570555_PlaylistManager");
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
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left running; a loader that is loading or saving is marked
		// CANCELLED only when the status is something other than SAVING.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isLoading() || playlistFile.isSaving()) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending()) {
				expander.cancel();
			} else if (expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here rather than in onHandleIntent because queued intents wait behind the
			// one running, so setting the flags now lets the busy worker see them.
			if (CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
			if (LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 86400000 ms (24 hours) when the extra is missing; a value of 0 or
				// less turns off the age check in loadPlaylist.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					// Cancellation wins over any result: even a playlist that loaded is dropped
					// and reported as CANCELLED_LOADING.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_LOADED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = loadedPlaylist;
							intent2.putExtra(EXTRA_FILENAME, filename);
							intent2.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcaster.sendBroadcast(intent2);
						}
					} else {
						// A null result that is not a cancellation carries the status that
						// loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING, so
						// receivers can tell why the load failed.
						Intent intent2 = new Intent();
						intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						intent2.putExtra(EXTRA_STATUS, status.name());
						intent2.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(intent2);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				final Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					final String filesId = oldPlaylist.id;
					// Each id names a string array resource that is passed to addTracks; filename
					// is used only for the optional save afterwards.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int namesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after the expansion needs both the flag and a filename other than the
					// empty string.
					final boolean saveAfterExpand = !"".equals(filename)? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false): false;
					Playlist newPlaylist = null;
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.folder);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] names = res.getStringArray(namesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// The built playlist takes over the old playlist's load, shuffle
								// and repeat modes and its current index.
								expander.loadMode = oldPlaylist.loadMode;
								expander.shuffleMode = oldPlaylist.shuffleMode;
								expander.repeatMode = oldPlaylist.repeatMode;
								expander.currentIndex = oldPlaylist.currentIndex;
								newPlaylist = expander.addTracks(files, names, descriptions, trackTypes).build();
							}
						}
					}
					// Checked before newPlaylist, so a cancel that arrives during addTracks or
					// build throws away the result.
					if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, filesId);
					} else if (newPlaylist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						// Notified with the new playlist, before currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							intent2.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcaster.sendBroadcast(intent2);
						}
						// The save sends its own SAVED or ERROR broadcast after EXPANDED, so
						// receivers get two broadcasts.
						if (saveAfterExpand) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, filesId);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; a null playlist or an empty filename ends
				// in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the file loaded, was not cancelled and is fresh; every other
	 * outcome returns null and leaves the reason in status. For example, with maxAge 86400000 and
	 * a file timestamp 90000000 ms before now, fileAge 90000000 exceeds maxAge and the result is
	 * STALE; a timestamp in the future gives a negative age and is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The time is taken before load, so the age is measured from the start of the
				// request.
				final long time = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					final long fileAge = time - playlistFile.timestamp;
					if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
						updateStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.toPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						// AudioService learns of the playlist here, before onHandleIntent stores
						// it in currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistFile.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * On success the method returns early after the SAVED broadcast; a null playlist, a null or
	 * empty filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			// Replacing playlistFile lets a CANCEL sent during the save mark this loader.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Every state change goes through here, so the field and the stored copy stay equal.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus("STATUS", status);
	}

	private void persistStatus(String actionPrefix, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences("com.car.insurance.music.kenny.g.Audio570555.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(actionPrefix, status.name());
				// commit writes synchronously, so a readStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Reads the value stored by updateStatus under the same file and key, and gives UNKNOWN when
	 * nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.car.insurance.music.kenny.g.Audio570555.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 skips the staleness test, so a LOAD built here accepts a file of any age.
		Intent intent = new Intent(Audio570555_PlaylistManager.LOAD, null, context, Audio570555_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Carries the current status name so receivers learn which step failed; the filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Actions and broadcasts share this prefix text; extras use EXTRA_PREFIX, which is a different
	 * string.
	 */
	private static final String ACTION_PREFIX = "com.car.insurance.music.kenny.g.Audio570555.PlaylistManager.";

	public static final String EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_PREFIX = "com.car.insurance.music.kenny.g.PlaylistManager.";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_PREFIX = "com.car.insurance.music.kenny.g.Audio570555.PlaylistManager.";

	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "broadcast.ERROR";
}
