/*
 * Runs playlist work on an IntentService worker thread, where it loads playlists from files,
 * expands the current playlist from string-array resources, and saves playlists back to files.
 * Each step records a PlaylistStatus both in memory and in shared preferences, and results go out
 * as local broadcasts. onHandleIntent dispatches on the intent action: loading goes through
 * loadPlaylist, expansion through a PlaylistExpander, and saving through savePlaylist. The static
 * currentPlaylist is replaced by the load and expand broadcasts and read by expand and save, so
 * one of those steps or setCurrentPlaylist must come first. Cancel intents are acted on in
 * onStartCommand on the main thread by setting volatile flags that the worker checks after its
 * long steps.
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

public class Audio570549_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "com.car.insurance.music.kenny.g.Audio570549.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	/**
	 * The last '.' in ACTION_PREFIX is its trailing dot, so this is the prefix without that dot,
	 * e.g. "...Audio570549.PlaylistManager." becomes "...Audio570549.PlaylistManager".
	 */
	private static final String SHARED_PREFS_KEY = ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf('.'));
	private static final String PREF_KEY_STATUS = "STATUS";

	private static final String EXTRA_FILENAME = "com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.car.insurance.music.kenny.g.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.car.insurance.music.kenny.g.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.car.insurance.music.kenny.g.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.car.insurance.music.kenny.g.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.car.insurance.music.kenny.g.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.car.insurance.music.kenny.g.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.car.insurance.music.kenny.g.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.car.insurance.music.kenny.g.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Global status
	private volatile boolean cancelled;
	/**
	 * broadcastError and the not-loaded broadcast send this value's name, so setStatus must run
	 * before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Variables for loading playlists
	private volatile Playlist.PlaylistLoader loader;
	
	// Variables for expanding dynamic playlists
	private volatile Playlist.PlaylistExpander expander;
	
	// Variables for saving playlists
	private static Playlist currentPlaylist;
	
	/**
	 * Set in onCreate; every broadcast method depends on it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	public Audio570549_PlaylistManager()
	{
		super("Audio570549_PlaylistManager");
	}
	
	/**
	 * Expand and save work on this playlist, and both report an error when it is null.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// While a save is recorded, the loader field holds the saving loader, and it is left alone
		// so its state is not overwritten.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isLoading() || loader.isSaving()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread while onHandleIntent may still be busy on the worker, so
		// cancellation works by flipping the volatile flags the worker checks. The cancel intent
		// is still queued by super and reaches onHandleIntent, which ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Missing extra means a 24-hour limit (86400000 ms); createLoadIntent passes 0,
				// which turns the age check off.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				// A null filename yields an error broadcast with no filename extra.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAge);
				// A cancel from any of the three sources wins, even if the file was read
				// successfully.
				if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
				{
					if (playlist != null)
					{
						broadcastPlaylistLoaded(playlist, filename);
					}
					else
					{
						// The status extra carries the reason loadPlaylist recorded, such as
						// STALE, NOT_FOUND or ERROR_LOADING.
						Intent statusBroadcast = new Intent();
						statusBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						statusBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						statusBroadcast.putExtra(EXTRA_STATUS, status.name());
						statusBroadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(statusBroadcast);
						
					}
				}
				else
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				if (currentPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// The id is captured now because broadcastPlaylistExpanded replaces
				// currentPlaylist, and the error broadcasts must name the original playlist.
				String playlistId = currentPlaylist.id;
				// Each resource id defaults to 0 and is passed to getStringArray unchecked, so
				// callers must supply all four.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean save = false;
				
				// A null filename passes this test, so save may be requested, and savePlaylist
				// then reports ERROR_SAVING.
				if (!"".equals(filename))
					save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
				Playlist playlist = null;
				
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				}
				else
				{
					if (currentPlaylist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);
							if (expander != null)
							{
								String[] origFilenames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								// The playback modes and position are copied so that the built
								// playlist keeps the current playback state.
								expander.loadMode = currentPlaylist.loadMode;
								expander.shuffleMode = currentPlaylist.shuffleMode;
								expander.repeatMode = currentPlaylist.repeatMode;
								expander.currentIndex = currentPlaylist.currentIndex;
								playlist = expander.addTracks(origFilenames, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				
				// Cancellation is checked first, so a playlist built just before a cancel is
				// dropped.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before the broadcast goes out; the broadcast also makes
					// the result the new currentPlaylist.
					AudioService.onPlaylistExpanded(playlist);
					broadcastPlaylistExpanded(playlist);
					
					if (save)
					{
						savePlaylist(playlist, filename);
					}
					
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the last load, expansion or setCurrentPlaylist stored.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns a playlist only when the file was read and is fresh; otherwise it returns null and
	 * the status says why. The loader is stored in the field so a cancel can reach it. The age is
	 * measured from a time taken before the read. For example, with maxAge 86400000 and a
	 * timestamp 90000000 ms before that time, the age exceeds the limit and the status becomes
	 * STALE. A future timestamp gives a negative age and is also STALE. If the loader was
	 * cancelled without failing, the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = now - loader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}	
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Wraps the playlist in a new loader that writes the file. A null playlist, a null or empty
	 * filename, or an IOException all end in ERROR_SAVING plus an error broadcast. Because the
	 * loader field is replaced here, a cancel that arrives during the save targets this loader.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				// fall through to send error broadcast
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so readStatus in other components sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus s)
	{
		status = s;
		persistStatus(PREF_KEY_STATUS, s);
	}
	
	private void persistStatus(String key, PlaylistStatus value)
	{
		SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_KEY, MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS_KEY, MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(PREF_KEY_STATUS))
		{
			status = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Max age 0 skips the staleness check, so any file that loads successfully is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio570549_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return loadIntent;
	}
	
	/**
	 * Besides broadcasting, this makes the loaded playlist the currentPlaylist used by later
	 * expand and save requests.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename)
	{
		Intent statusBroadcast;
		if (playlist != null)
		{
			statusBroadcast = new Intent();
			statusBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			statusBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			statusBroadcast.putExtra(EXTRA_FILENAME, filename);
			statusBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(statusBroadcast);
		}
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		Intent statusBroadcast;
		if (playlist != null)
		{
			statusBroadcast = new Intent();
			statusBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			statusBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			statusBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(statusBroadcast);
		}
	}
	
	private void broadcastSaved(String filename)
	{
		Intent statusBroadcast = new Intent();
		statusBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		statusBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		statusBroadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(statusBroadcast);
	}
	
	/**
	 * Filename and playlist id are added only when they are non-null, so receivers must handle
	 * either extra being absent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent statusBroadcast;
		statusBroadcast = new Intent();
		statusBroadcast.setAction(BROADCAST_ERROR);
		statusBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		statusBroadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			statusBroadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			statusBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(statusBroadcast);
	}

	/**
	 * Lets receivers build the broadcast action names, which all start with this prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
