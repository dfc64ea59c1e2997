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
import java.util.concurrent.TimeUnit;

/**
 * Background service for loading, expanding and saving playlists.
 * 
 */
public class Audio570742_PlaylistManager extends IntentService
{
	private static final String LOAD_ACTION = "com.car.insurance.music.kenny.g.Audio570742.PlaylistManager.action.LOAD";
	private static final String EXPAND_ACTION = "com.car.insurance.music.kenny.g.Audio570742.PlaylistManager.action.EXPAND";
	private static final String SAVE_ACTION = "com.car.insurance.music.kenny.g.Audio570742.PlaylistManager.action.SAVE";
	private static final String CANCEL_ACTION = "com.car.insurance.music.kenny.g.Audio570742.PlaylistManager.action.CANCEL";

	private static final String PLAYLIST_LOADED_ACTION = "com.car.insurance.music.kenny.g.Audio570742.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_ACTION = "com.car.insurance.music.kenny.g.Audio570742.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_ACTION = "com.car.insurance.music.kenny.g.Audio570742.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_ACTION = "com.car.insurance.music.kenny.g.Audio570742.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR_ACTION = "com.car.insurance.music.kenny.g.Audio570742.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.car.insurance.music.kenny.g.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.car.insurance.music.kenny.g.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.car.insurance.music.kenny.g.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.car.insurance.music.kenny.g.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.car.insurance.music.kenny.g.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.car.insurance.music.kenny.g.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.car.insurance.music.kenny.g.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.car.insurance.music.kenny.g.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME = "com.car.insurance.music.kenny.g.Audio570742.PlaylistManager";
	private static final String PREFKEY_STATUS = "STATUS";

	/**
	 * Static, so the playlist outlives any one service instance. Within this class it is replaced
	 * only after a successful load or expansion.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand runs on the main thread while onHandleIntent runs on the
	 * worker thread, and cancellation is handed between them through these fields.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Only ever set to true, by a cancel intent. Once set, every later load and expand on this
	 * instance reports cancellation until the instance is destroyed.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Mirrored into SharedPreferences by setStatus, so readStatus can see it without a reference
	 * to this service.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Returns the action prefix.
	 * 
	 * @return the action prefix
	 */
	public static String getActionPrefix()
	{
		// The action and broadcast constants start with this prefix, e.g. LOAD_ACTION is the
		// prefix plus "action.LOAD". The extra keys do not start with it.
		return "com.car.insurance.music.kenny.g.Audio570742.PlaylistManager.";
	}
	
	/**
	 * Set the current playlist.
	 * 
	 * @param p
	 *            the playlist to use as the current one
	 */
	static void setCurrentPlaylist(final Playlist p)
	{
		currentPlaylist = p;
	}
	
	/**
	 * Get the current playlist.
	 * 
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Constructor.
	 */
	public Audio570742_PlaylistManager()
	{
		super("Audio570742_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// Cancel is handled here on the main thread because the worker handles intents one at a
		// time. A cancel queued behind a running load would only be seen after that load finished.
		if (intent != null && CANCEL_ACTION.equals(intent.getAction()))
		{
			// Cancel everything and shut down this service.
			cancelled = true;

			if (playlistLoader != null)
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}

			stopSelf(); // Shut down the service.
		}

		// The cancel intent is still queued, so it also reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving()))
		{
			// Stop a running load, but never interrupt a save.
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		// A null intent writes no status and sends no broadcast.
		if (intent == null)
		{
			return;
		}

		final String action = intent.getAction();

		if (LOAD_ACTION.equals(action))
		{
			// Persisted before the filename is checked, so isLoadingOrExpanding returns true for
			// the whole load.
			setStatus(PlaylistStatus.LOADING);

			// Load a playlist from a file.
			final String loadFilename = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default (86,400,000 ms) applies only when the extra is absent.
			// createLoadIntent always puts 0, which turns the staleness check off.
			final long loadMaxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TimeUnit.DAYS.toMillis(1));

			// With a null filename, the error broadcast carries no filename extra.
			if (loadFilename == null || "".equals(loadFilename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(loadFilename, null);
				return;
			}

			final Playlist loadedPlaylist = loadPlaylist(loadFilename, loadMaxAgeMilliseconds);

			// Checked after the load, so a cancelled load never replaces the current playlist,
			// even if the file was read.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(loadFilename, null);
			}
			else if (loadedPlaylist == null)
			{
				// A null result covers STALE, NOT_FOUND and ERROR_LOADING, and EXTRA_STATUS tells
				// receivers which one. If the loader failed without throwing, the status is
				// ERROR_LOADING.
				final Intent broadcastIntent = new android.content.Intent();
				broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
				broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, loadFilename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			else if (loadedPlaylist != null)
			{
				// Save the playlist to memory.
				setCurrentPlaylist(loadedPlaylist);

				final Intent broadcastIntent = new android.content.Intent();
				broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
				broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, loadFilename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		else if (EXPAND_ACTION.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			// Expand the current playlist.
			final Playlist playlistToBeExpanded = getCurrentPlaylist();
			// Stays null only when there is no current playlist, so that error broadcast has no
			// playlist id.
			String expandedPlaylistId = null;
			Playlist expandedPlaylist = null;

			if (playlistToBeExpanded != null)
			{
				expandedPlaylistId = playlistToBeExpanded.id;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns the save off, but a null one does not. savePlaylist then
				// reports ERROR_SAVING.
				boolean saveAfterExpansion = !"".equals(saveToFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// A cancel received before this point skips the expansion and returns.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToBeExpanded.id);
					return;
				}
				else if (playlistToBeExpanded != null)
				{
					final Resources resources = getResources();

					if (resources != null)
					{
						// Kept in a field so onStartCommand and onDestroy can cancel it while
						// build() runs on the worker thread.
						playlistExpander = new Playlist.PlaylistExpander(playlistToBeExpanded.id, playlistToBeExpanded.folder);

						if (playlistExpander != null)
						{
							// All four resource-id extras are needed. With the default 0,
							// getStringArray throws Resources.NotFoundException, and nothing here
							// catches it.
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);

							playlistExpander.loadMode = playlistToBeExpanded.loadMode;
							playlistExpander.shuffleMode = playlistToBeExpanded.shuffleMode;
							playlistExpander.repeatMode = playlistToBeExpanded.repeatMode;
							playlistExpander.currentIndex = playlistToBeExpanded.currentIndex;
							expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// A cancel that arrives during build() wins over a built playlist and yields
				// CANCELLED_EXPANDING.
				final boolean playlistExpanderIsCancelled = playlistExpander != null && playlistExpander.isCancelled();

				if (playlistExpanderIsCancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandedPlaylistId);
				}
				else if (expandedPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, expandedPlaylistId);
				}
				else if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist. It becomes current before the
					// broadcast, so receivers already see it as current.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					// Set the expanded playlist to the current one.
					setCurrentPlaylist(expandedPlaylist);

					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);

					// The save runs after the EXPANDED broadcast, so the status moves on to SAVED
					// or ERROR_SAVING.
					if (saveAfterExpansion)
					{
						savePlaylist(expandedPlaylist, saveToFilename);
					}
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, expandedPlaylistId);
			}
		}
		else if (SAVE_ACTION.equals(action))
		{
			// Saves whatever playlist is current when this intent is handled. A null playlist
			// gives ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);

			final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(Audio570742_PlaylistManager.getCurrentPlaylist(), saveFilename);
		}
		else if (CANCEL_ACTION.equals(action))
		{
			// All cancel work is done in onStartCommand.
			;// Do nothing.
		}
	}

	/**
	 * Returns null unless the file loads without cancellation or failure and is fresh. Sets FRESH,
	 * STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long loadMaxAgeMilliseconds)
	{
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist returnPlaylist = null;

		if (playlistLoader != null)
		{
			// FileNotFoundException must be caught before IOException, its superclass.
			try
			{
				// Record the current timestamp so we can determine if this playlist is stale.
				final long now = System.currentTimeMillis();

				// Load the playlist.
				playlistLoader.load(this, filename);

				if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
				{
					if (!playlistLoader.isCancelled())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return returnPlaylist; // Exit -- we aren't going to do anything here.
				}

				// Determine whether the playlist is "fresh" or not.
				final long sloppySeconds = playlistLoader.timestamp;
				// now was read before load(), so time spent loading does not count toward the age.
				final long elapsedMilliseconds = now - sloppySeconds;
				// A max age of 0 or less never marks the playlist stale. A timestamp in the future
				// always does. For example, with a max of 86,400,000 and an elapsed time of
				// 90,000,000, the playlist is stale.
				final boolean isStale = loadMaxAgeMilliseconds > 0 && (elapsedMilliseconds < 0 || elapsedMilliseconds > loadMaxAgeMilliseconds);

				if (isStale)
				{
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					// Built only when fresh. AudioService hears of it before it becomes current
					// and before PLAYLIST_LOADED is sent.
					returnPlaylist = playlistLoader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(returnPlaylist);
				}
			}
			catch (final FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return returnPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast, and
	 * nothing is written.
	 */
	private void savePlaylist(final Playlist playlist, final String saveFilename)
	{
		if (playlist == null || saveFilename == null || "".equals(saveFilename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveFilename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replaces any load loader. While the status is SAVING, onDestroy leaves this loader
		// alone.
		playlistLoader = new Playlist.PlaylistLoader(playlist);

		if (playlistLoader == null)
		{
			return;
		}

		try
		{
			playlistLoader.save(this, saveFilename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(saveFilename);
		}
		catch (final IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveFilename, null);
		}
	}

	/**
	 * Returns the service's last stored status.
	 * 
	 * @return the service's status
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		// Reads the last persisted status, so the value survives the service stopping. A process
		// killed mid-load still reads LOADING.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREFKEY_STATUS))
		{
			// Values are stored as enum names. Renaming or removing a PlaylistStatus constant
			// makes valueOf throw IllegalArgumentException for an older stored value.
			status = PlaylistStatus.valueOf(prefs.getString(PREFKEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Returns whether the playlist manager is in the middle of expanding a playlist.
	 * 
	 * @return <code>true</code> if we are in the middle of expanding a playlist; <code>false</code> if not.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns whether the playlist manager is in the middle of loading or expanding a playlist.
	 * 
	 * @return <code>true</code> if we are in the middle of loading or expanding a playlist; <code>false</code> if not.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns whether the playlist manager is in the middle of saving or expanding a playlist.
	 * 
	 * @return <code>true</code> if we are in the middle of saving or expanding a playlist; <code>false</code> if not.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Creates a <code>Intent</code> that can be used to load a specific playlist file.
	 * 
	 * @param context
	 *            the <code>Context</code>
	 * @param playlistFileName
	 *            the name of the file to be loaded
	 * @return an <code>Intent</code> that can be used to load a playlist
	 */
	static Intent createLoadIntent(final Context context, final String playlistFileName)
	{
		final Intent intent = new Intent(LOAD_ACTION, null, context, Audio570742_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		// A max age of 0 loads the file whatever its age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * The field is set first, because broadcastError reads it. Every error path calls this before
	 * broadcastError.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		saveStatus(PREFKEY_STATUS, status);
	}

	private void saveStatus(final String key, final PlaylistStatus value)
	{
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows.
				editor.commit();
			}
		}
	}

	private void broadcastSaved(final String filename)
	{
		final Intent intent = new Intent(PLAYLIST_SAVED_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(final String filename, final String playlistId)
	{
		// The status extra comes from the current field. The filename and playlist id extras are
		// left out when null.
		final Intent intent = new Intent(ERROR_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}
}
