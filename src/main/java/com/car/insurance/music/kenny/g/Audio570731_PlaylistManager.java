/*
 * Loads, expands and saves playlists on the intent service's worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. The last loaded or expanded playlist
 * lives in a static field shared by all instances, and both expand and save work on it, so a load
 * or setCurrentPlaylist must come first. Each action records its status in a volatile field and
 * also in private shared preferences, so the static readers can report progress to other
 * components. Cancel intents are caught on the main thread in onStartCommand, which sets flags the
 * worker checks after loading or expanding.
 */
package com.car.insurance.music.kenny.g;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio570731_PlaylistManager extends IntentService  {

	public Audio570731_PlaylistManager() {
		super("Audio570731_PlaylistManager");
	}
	
	/**
	 * Shared by every instance; it is replaced after a successful load or expand, and expand and
	 * save read it.
	 */
	private static Playlist currentPlaylist;
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * The broadcasts copy this value's name into EXTRA_STATUS, so it must be set before
	 * broadcastError or the not-loaded broadcast is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is handled, so the broadcast helpers can use this field
		// without a null check.
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// While a save is under way the loader is left alone so the write is not cut short;
		// otherwise any unfinished loader is flagged cancelled.
		if (status != PlaylistStatus.SAVING) {
			// PlaylistManager cannot cancel a Loader that is currently saving the playlist.
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				// Loader has not finished its work yet, so mark it as cancelled
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		// The expander is cancelled whatever the status is.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Set only by a cancel intent and never cleared, so every later load and expand on this
	 * instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile because the main thread reads these in onStartCommand and onDestroy while the
	 * worker thread replaces them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	//
	// Intent receipt and subsequent actions
	//

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();
			// The cancel runs here at once, even while another intent is being handled. The intent
			// still goes to super, so it is also queued and reaches onHandleIntent, where it does
			// nothing.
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
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				// A null or empty filename fails before any loader is created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after loading, so a cancel that arrives mid-load wins even when a
					// playlist came back. The expander check sees whatever expander is left from
					// an earlier expand on this instance.
					if (cancelled == true || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						
						if (playlist != null) {
							
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_BROADCAST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Assigned before the broadcast, so receivers that call
								// getCurrentPlaylist get the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(broadcastIntent);
							}
							
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// This is the status loadPlaylist left behind, such as NOT_FOUND,
							// STALE or ERROR_LOADING, and it tells receivers why nothing loaded.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				
				// Captured up front so the error broadcasts can name the playlist that was being
				// expanded.
				final String originalId = Audio570731_PlaylistManager.currentPlaylist != null ? Audio570731_PlaylistManager.currentPlaylist.id : null;
				
				if (Audio570731_PlaylistManager.currentPlaylist != null) {
					
					final Playlist sourcePlaylist = Audio570731_PlaylistManager.currentPlaylist;
					// Each ID defaults to 0, and Resources.getStringArray throws NotFoundException
					// for an ID it cannot find, so all four extras are required.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
					boolean save = false;
					// An empty filename turns saving off, but a missing (null) one does not, and
					// savePlaylist then ends in ERROR_SAVING.
					if (!"".equals(expandedFilename)) {
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) == true;
					}
					
					if (cancelled == true) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
						
					} else if (sourcePlaylist != null) {
						
						final Resources resources = getResources();
						
						if (resources != null) {

							this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
							if (this.expander != null) {

								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] typeStrings = resources.getStringArray(trackTypesResId);
								
								// The expanded playlist keeps the source's load, shuffle and
								// repeat modes and its current index; only tracks are added to it.
								expander.loadMode = sourcePlaylist.loadMode;
								expander.shuffleMode = sourcePlaylist.shuffleMode;
								expander.repeatMode = sourcePlaylist.repeatMode;
								expander.currentIndex = sourcePlaylist.currentIndex;
								
								playlist = expander.addTracks(files, titles, descriptions, typeStrings).build();
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
				
					// A cancel that arrives while tracks are being added or built is only noticed
					// here, so a finished playlist is thrown away.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalId);
						return;
					}
					
					
					if (playlist != null) {
						
						setStatus(PlaylistStatus.EXPANDED);
						// This receives the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the current playlist here means a later save intent writes
							// the expanded playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// The save runs on this same worker thread, so the status goes EXPANDED,
						// then SAVING, then SAVED or ERROR_SAVING before the next queued intent
						// starts.
						if (save == true) {
							savePlaylist(playlist, expandedFilename);
						}
						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalId);
					}
				} else {
					// With no current playlist the error broadcast carries neither a filename nor
					// an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is current; if it is null the save ends in ERROR_SAVING.
				savePlaylist(Audio570731_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand, which runs even while another intent is being processed.
			}
		}
	}
	
	/**
	 * Returns null when the load is cancelled, fails, is stale or the file is missing. Status is
	 * set for each outcome except cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;

		// Kept in the field rather than a local so that a cancel intent or onDestroy on the main
		// thread can flag this loader.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from the moment loading began, so time spent reading the file
				// does not count toward it.
				final long startedAt = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if (loader.isCancelled() || loader.hasFailed()) {
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					// Cancellation is handled in calling method
				} else {
				
					final long age = startedAt - loader.timestamp;
	
					// With maxAgeMillis at 86,400,000, a file stamped 25 hours earlier gives an
					// age of 90,000,000 and is STALE. A negative age, meaning a timestamp in the
					// future, is also stale. A maxAgeMillis of 0 or less accepts any age.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before the caller broadcasts that it
						// loaded.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must stay above the IOException one, because FileNotFoundException is
				// a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			
		} else {
			
			setStatus(PlaylistStatus.SAVING);
			
			// Saving reuses the loader field, which lets onDestroy's isSaving check see this save.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;

			
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				broadcastSaved(filename);
				
			} catch (IOException e) {
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
		
	//
	// Loading status management
	//

	private void setStatus(PlaylistStatus newStatus) {
		// The field serves this instance's broadcasts, while the preference copy is what
		// readStatus returns to other components.
		status = newStatus;
		putStatusPref(KEY_STATUS, newStatus);
	}

	private void putStatusPref(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(IN_PROGRESS_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the new status can already be read through
				// readStatus when setStatus returns.
				editor.commit();
			}
		}
	}
	
	
	/**
	 * The stored value persists, so it can outlive the service that wrote it; UNKNOWN is returned
	 * only when the key is absent.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(IN_PROGRESS_PREFS, MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			// Enum valueOf throws IllegalArgumentException if the stored name matches no constant.
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		
		boolean expanding = false;
		final PlaylistStatus status = readStatus(context);
		
		if (status == PlaylistStatus.EXPANDING) {
			expanding = true;
		}
		
		return expanding;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		
		boolean loadingOrExpanding = false;
		final PlaylistStatus status = readStatus(context);
		
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			loadingOrExpanding = true;
		}
		
		return loadingOrExpanding;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		
		boolean savingOrExpanding = false;
		final PlaylistStatus status = readStatus(context);
		
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			savingOrExpanding = true;
		}
		
		return savingOrExpanding;
	}
	
	//
	// Intent creation methods for initiating actions on this service
	//
	
	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(ACTION_LOAD, null, context, com.car.insurance.music.kenny.g.Audio570731_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns the staleness check off, so a load started this way accepts a file
		// of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	private void broadcastSaved(String filename) {
		
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * EXTRA_STATUS is always included, but the filename and id are added only when non-null, so
	 * receivers must allow for either one to be missing.
	 */
	private void broadcastError(String filename, String playlistId) {
			
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}
	
	//
	// Constants
	//


	private static final String ACTION_PREFIX = "com.car.insurance.music.kenny.g.Audio570731.PlaylistManager.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String ACTION_BROADCAST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String EXTRA_PREFIX = "com.car.insurance.music.kenny.g.PlaylistManager.extra.";
	
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Also the name of the preferences file that readStatus opens; it is public so other
	 * components can open the same file.
	 */
	public static final String IN_PROGRESS_PREFS = "com.car.insurance.music.kenny.g.Audio570731.PlaylistManager";
	
	private static final String KEY_STATUS = "STATUS";

	/**
	 * One day, 1000 × 60 × 60 × 24 = 86,400,000 ms, used only when a load intent carries no
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
}
