/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * and reports each result as a local broadcast. The playlist in use lives in the static
 * currentPlaylist, which the broadcastLoaded and broadcastExpanded methods set and which EXPAND
 * and SAVE read, so an expand or save only has something to work on after a load or
 * setCurrentPlaylist. Each status change is also saved to SharedPreferences, so other components
 * can query progress through the static getStatus helpers without a service instance. CANCEL is
 * handled in onStartCommand on the main thread: it sets volatile flags and cancels the current
 * loader or expander, which the worker checks after its load or build returns.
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

/** An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio570545_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance; the broadcast methods set it before announcing
	 * a result.
	 */
	private static Playlist			currentPlaylist;		// The currently active playlist
	private LocalBroadcastManager	broadcastManager;
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
	 * setStatus keeps the stored copy in step.
	 */
	private volatile PlaylistStatus	status			= PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader	loader;
	private volatile Playlist.PlaylistExpander	expander;
	/**
	 * Only ever set to true, so once a CANCEL arrives, any later LOAD or EXPAND handled by this
	 * instance reports cancellation.
	 */
	private volatile boolean			cancelled;									// Use this to flag cancellation

	/**
	 * Every ACTION_ and BROADCAST_ constant below starts with this prefix, so code outside can
	 * build or match those strings from it.
	 */
	public static String getActionPrefix() {
		return "com.car.insurance.music.kenny.g.Audio570545.PlaylistManager.";
	}

	private static final String		ACTION_LOAD				= "com.car.insurance.music.kenny.g.Audio570545.PlaylistManager.action.LOAD";
	private static final String		ACTION_EXPAND			= "com.car.insurance.music.kenny.g.Audio570545.PlaylistManager.action.EXPAND";
	private static final String		ACTION_SAVE				= "com.car.insurance.music.kenny.g.Audio570545.PlaylistManager.action.SAVE";
	private static final String		ACTION_CANCEL			= "com.car.insurance.music.kenny.g.Audio570545.PlaylistManager.action.CANCEL";
	private static final String		BROADCAST_LOADED			= "com.car.insurance.music.kenny.g.Audio570545.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String		BROADCAST_NOT_LOADED		= "com.car.insurance.music.kenny.g.Audio570545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String		BROADCAST_EXPANDED		= "com.car.insurance.music.kenny.g.Audio570545.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String		BROADCAST_SAVED			= "com.car.insurance.music.kenny.g.Audio570545.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String		BROADCAST_ERROR			= "com.car.insurance.music.kenny.g.Audio570545.PlaylistManager.broadcast.ERROR";
	private static final String		EXTRA_FILENAME			= "com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME";
	private static final String		EXTRA_FILES_RES_ID		= "com.car.insurance.music.kenny.g.PlaylistManager.extra.FILES_RES_ID";
	private static final String		EXTRA_TITLES_RES_ID		= "com.car.insurance.music.kenny.g.PlaylistManager.extra.TITLES_RES_ID";
	private static final String		EXTRA_DESCRIPTIONS_RES_ID	= "com.car.insurance.music.kenny.g.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String		EXTRA_TRACK_TYPES_RES_ID	= "com.car.insurance.music.kenny.g.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String		EXTRA_SAVE_AFTER_EXPANDING	= "com.car.insurance.music.kenny.g.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String		EXTRA_MAX_AGE_MILLISECS	= "com.car.insurance.music.kenny.g.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String		EXTRA_STATUS			= "com.car.insurance.music.kenny.g.PlaylistManager.extra.STATUS";
	private static final String		EXTRA_PLAYLIST_ID		= "com.car.insurance.music.kenny.g.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; this is still below the int limit, so the int
	 * product does not overflow before it widens to long.
	 */
	private static final long			DEFAULT_MAX_AGE_MILLISECS	= 24 * 60 * 60 * 1000;

	public Audio570545_PlaylistManager() {
		super(Audio570545_PlaylistManager.class.getSimpleName());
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
		// Every broadcast method uses this manager, and they run only from onHandleIntent, which
		// is called after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is running its loader is not flagged as cancelled; loads and any pending or
		// running expansion are stopped when the service is destroyed.
		if (PlaylistStatus.SAVING != status) {
			if ((null != loader) && (loader.isLoading() || loader.isSaving()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((null != expander) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
		// effect at once instead of waiting behind the request the worker is handling.
		if ((null != intent) && ACTION_CANCEL.equals(intent.getAction())) {
			// Use this to flag cancellation
			cancelled = true;

			// Cancel the loader, if any.
			if (null != loader)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

			// Cancel the expander, if any.
			if (null != expander)
				expander.cancel();

			// stopSelf() without a start id ends the service, so onDestroy runs and any requests
			// still queued are dropped.
			stopSelf();
		}
		// Every intent, CANCEL included, is still passed to super so that it is queued for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else. When all
	 * requests have been handled, the IntentService stops itself, so you should
	 * not call {@link #stopSelf}.
	 * 
	 * @param intent
	 *            The value passed to {@link android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			Playlist p = null;
			String fileName = null;

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Intents from createLoadIntent carry 0 here; the one-day default applies only
				// when the extra is absent.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if ((null == fileName) || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					// loadPlaylist leaves FRESH, STALE, NOT_FOUND or ERROR_LOADING in status, and
					// it returns a playlist only when the status is FRESH.
					p = loadPlaylist(fileName, maxAgeMillisecs);
					// Cancellation is checked after the load returns and takes priority, so a
					// playlist loaded at the same moment is dropped.
					if (cancelled
							|| ((null != loader) && loader.isCancelled())
							|| ((null != expander) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (p != null) {
						if (null != p)
							broadcastLoaded(fileName, p);
					} else
						broadcastNotLoaded(fileName);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the static field once, so a concurrent setCurrentPlaylist cannot change
				// the playlist partway through the expansion.
				Playlist current = currentPlaylist;
				if (null != current) {
					String plId = current.id;
					// Callers must pass all four array resource ids; a missing one reads as 0,
					// which getStringArray cannot resolve.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					fileName = intent.getStringExtra(EXTRA_FILENAME);
					// Save afterwards only if a filename was given and saving
					// was requested
					boolean shouldSavePlaylist = (!"".equals(fileName))
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else if (null != current) {
						Resources r = getResources();
						if (null != r) {
							// Stored in the field so that a CANCEL or onDestroy can reach it while
							// addTracks and build run.
							expander = new Playlist.PlaylistExpander(current.id, current.folder);
							if (null != expander) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								// Copying the modes and currentIndex carries the current
								// playlist's playback settings and position into the expanded
								// playlist.
								expander.loadMode = current.loadMode;
								expander.shuffleMode = current.shuffleMode;
								expander.repeatMode = current.repeatMode;
								expander.currentIndex = current.currentIndex;
								p = expander
										.addTracks(files, titles, descriptions, trackTypes).build();
							} else
								p = null;
						} else
							p = null;
					} else
						p = null;

					// A cancellation during the build wins over a playlist that was built.
					if ((null != expander) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plId);
					} else if (null != p) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the newly built playlist.
						AudioService.onPlaylistExpanded(p);
						if (null != p)
							broadcastExpanded(p);
						// savePlaylist then moves the status on from EXPANDED to SAVED or
						// ERROR_SAVING, so the stored status ends up reflecting the save.
						if (shouldSavePlaylist)
							savePlaylist(p, fileName);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current when this request reaches the worker, not
				// when it was sent.
				savePlaylist(currentPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	/**
	 * Accepts the file only when maxAgeMillisecs <= 0 or 0 <= now - timestamp <= maxAgeMillisecs.
	 * For example, with the one-day limit, a timestamp one hour back gives an age of 3,600,000 ms,
	 * so the playlist is FRESH; a timestamp in the future gives a negative age, so it is STALE.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist p = null;
		// Kept in the field so onStartCommand and onDestroy can flag it as cancelled during
		// load().
		loader = new Playlist.PlaylistLoader();
		if (null != loader) {
			try {
				// The time is taken before load(), so time spent reading does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				// A cancelled load leaves the status at LOADING and returns null; onHandleIntent
				// then sets CANCELLED_LOADING.
				if (!loader.isCancelled()) {
					if (!loader.hasFailed()) {
						long fileAge = (now - loader.timestamp);
						if ((maxAgeMillisecs <= 0L)
								|| ((fileAge >= 0L) && (fileAge <= maxAgeMillisecs))) {
							p = loader.toPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(p);
						} else
							setStatus(PlaylistStatus.STALE);
					} else
						setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch comes before the IOException one because FileNotFoundException is its
				// subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * Success returns early; a null playlist, a null or empty filename, or an IOException all fall
	 * through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if ((null != playlist) && (null != fileName) && (!"".equals(fileName))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (null == loader)
				return;
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(fileName);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * The stored copy under "STATUS" lets getStatus answer from any context, even after this
	 * service has gone.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus("STATUS", status);
	}

	private void storeStatus(String key, PlaylistStatus value) {
		SharedPreferences sp = getSharedPreferences(
				"com.car.insurance.music.kenny.g.Audio570545.PlaylistManager", Context.MODE_PRIVATE);
		if (null != sp) {
			SharedPreferences.Editor editor = sp.edit();
			if (null != editor) {
				editor.putString(key, value.name());
				// commit() writes synchronously, so the status is stored before the broadcast that
				// follows, and receivers calling getStatus see the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences("com.car.insurance.music.kenny.g.Audio570545.PlaylistManager",
				Context.MODE_PRIVATE);
		if ((null != sp)
				&& (sp.contains("STATUS")))
			ps = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return ps;
	}

	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == getStatus(context);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus ps = getStatus(context);
		return ((PlaylistStatus.LOADING == ps) || (PlaylistStatus.EXPANDING == ps));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus ps = getStatus(context);
		return ((PlaylistStatus.SAVING == ps) || (PlaylistStatus.EXPANDING == ps));
	}

	private void broadcastLoaded(String fileName, Playlist p) {
		Intent i = new Intent();
		i.setAction(BROADCAST_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending so that receivers calling getCurrentPlaylist get the playlist this
		// broadcast announces.
		currentPlaylist = p;
		i.putExtra(EXTRA_FILENAME, fileName);
		i.putExtra(EXTRA_PLAYLIST_ID, p.id);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastNotLoaded(String fileName) {
		Intent i = new Intent();
		i.setAction(BROADCAST_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		i.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastExpanded(Playlist p) {
		Intent i = new Intent();
		i.setAction(BROADCAST_EXPANDED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = p;
		i.putExtra(EXTRA_PLAYLIST_ID, p.id);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastSaved(String fileName) {
		Intent i = new Intent();
		i.setAction(BROADCAST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells which step failed or was cancelled; the filename and playlist id are
		// added only when known.
		i.putExtra(EXTRA_STATUS, status.name());
		if (null != fileName)
			i.putExtra(EXTRA_FILENAME, fileName);
		if (null != playlistId)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Builds an explicit intent aimed at this service, so startService delivers it here.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		// Create the parameters for loading a playlist with the specified
		// file name.
		// A zero maximum age disables the staleness check.
		Intent i = new Intent(ACTION_LOAD, null, context, Audio570545_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, fileName);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return i;
	}
}
