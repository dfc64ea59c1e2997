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
 * IntentService that handles LOAD, EXPAND and SAVE one at a time on its worker thread. CANCEL is
 * handled on the main thread. Every status change is also written to shared preferences so the
 * static helpers below can read it.
 */
public class Audio570735_PlaylistManager extends IntentService
{
	/**
	 * These four fields are volatile because onStartCommand and onDestroy write or read them on
	 * the main thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile boolean                    cancelled;
	private volatile PlaylistStatus             status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader    fileLoader;
	private volatile Playlist.PlaylistExpander  expander;
	/**
	 * Static, so it outlives a single service instance. It is set by the loaded and expanded
	 * broadcasts and read by EXPAND and SAVE.
	 */
	private static Playlist                     currentPlaylist;
	private LocalBroadcastManager               broadcaster;

	public Audio570735_PlaylistManager()
	{
		super("Audio570735_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist arg_) 
	{
		currentPlaylist = arg_;
	}
	
	static Playlist getCurrentPlaylist() 
	{
		return currentPlaylist;
	}
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public void onDestroy()
	{
		// A loader that is saving is not cancelled, so stopping the service does not interrupt a
		// save.
		if (status != PlaylistStatus.SAVING && fileLoader != null) 
		{
			if (fileLoader.isLoading() || fileLoader.isSaving()) 
			{
				fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null) 
		{
			if (expander.isPending() || expander.isRunning()) 
			{
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	

	/**
	 * Override this method, which is called synchronously, so that we
	 * can set a flag if the user asks to cancel before we spawn a thread
	 * to load a playlist.
	 * 
	 * We first process our additional action(s) then call the super's method.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) 
		{
			String action = intent.getAction();
			// CANCEL must act here: IntentService queues intents, so a CANCEL reaching
			// onHandleIntent would run only after the current job ended.
			if ("com.car.insurance.music.kenny.g.Audio570735.PlaylistManager.action.CANCEL".equals(action)) 
			{
				// Nothing in this class resets this flag, so later LOAD or EXPAND work in the same
				// instance also reports as cancelled.
				cancelled = true;
				
				if (fileLoader != null) 
				{
					fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) 
				{
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		// The CANCEL intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	
	/**
	 * This method is invoked on the worker thread with a request to 
	 * process. Only one Intent is processed at a time, but the processing 
	 * happens on a worker thread that runs independently from other 
	 * application logic. So, if this code takes a long time, it will hold 
	 * up other requests to the same IntentService, but it will not hold up 
	 * anything else.
	 * 
	 * @param intent The value passed to {@link
	 *               android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			if ("com.car.insurance.music.kenny.g.Audio570735.PlaylistManager.action.LOAD".equals(action)) 
			{
				updateStatus(PlaylistStatus.LOADING);
				
				// get the parameters
				String filename = intent.getStringExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME");
				// The default is 86400000 ms, which is 24 hours. A value of 0 or less disables the
				// age check.
				long maxAge = intent.getLongExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				// The error broadcast then carries no FILENAME extra, because sendErrorBroadcast
				// skips a null filename.
				if (filename == null || "".equals(filename)) 
				{
					updateStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAge);
				
				// A cancel overrides the result, even if loadPlaylist already set FRESH and
				// notified AudioService.
				if (cancelled || 
					(fileLoader != null && fileLoader.isCancelled()) ||
					(expander != null && expander.isCancelled())) 
				{
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				
				if (playlist != null)
				{
					sendPlaylistLoadedBroadcast(filename, playlist);
				}
				else 
				{
					// A null result covers STALE, NOT_FOUND, ERROR_LOADING and failed loads. The
					// broadcast sends the current status so receivers can tell which.
					sendNotLoadedBroadcast(filename);
				}
			}
			else if ("com.car.insurance.music.kenny.g.Audio570735.PlaylistManager.action.EXPAND".equals(action)) 
			{
				updateStatus(PlaylistStatus.EXPANDING);
				
				// expand the playlist that should already have been loaded
				Playlist unexpandedPlaylist = getCurrentPlaylist();
				
				if (unexpandedPlaylist == null) 
				{
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				
				String playlistId = unexpandedPlaylist.id;
				
				// get the parameters
				int resIdFiles = intent.getIntExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILES_RES_ID", 0);
				int resIdTitles = intent.getIntExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.TITLES_RES_ID", 0);
				int resIdDescriptions = intent.getIntExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int resIdTrackTypes = intent.getIntExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME");
				// A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
				boolean shouldSave = !"".equals(filename) ? 
					                 intent.getBooleanExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
				Playlist expandedPlaylist = null;
				
				if (cancelled) 
				{
					// don't continue to do expensive expanding
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, unexpandedPlaylist.id);
					return;
				}
				else 
				{
					Resources resources = this.getResources();
					if (resources != null) 
					{
						// try to expand the playlist
						expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.folder);
						
						if (expander != null) 
						{
							String[] tracks = resources.getStringArray(resIdFiles);
							String[] titles = resources.getStringArray(resIdTitles);
							String[] descriptions = resources.getStringArray(resIdDescriptions);
							String[] trackTypes = resources.getStringArray(resIdTrackTypes);
							
							// give the expander the attributes from the unexpanded playlist
							Playlist.PlaylistExpander expander_ = expander;
							expander_.loadMode = unexpandedPlaylist.loadMode;
							expander_.shuffleMode = unexpandedPlaylist.shuffleMode;
							expander_.repeatMode = unexpandedPlaylist.repeatMode;
							expander_.currentIndex = unexpandedPlaylist.currentIndex;
							// and expand it
							expandedPlaylist = expander_.addTracks(tracks, titles, descriptions, trackTypes)
													    .build();
						}
					}
				}
				
				// A cancel that arrives during expansion, from CANCEL or onDestroy, wins over any
				// result.
				if (expander != null && expander.isCancelled())
				{
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistId);
					return;
				}
				
				if (expandedPlaylist != null)
				{
					updateStatus(PlaylistStatus.EXPANDED);
					
					// AudioService receives the expanded playlist. The broadcast that follows
					// makes it the current playlist.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					sendPlaylistExpandedBroadcast(expandedPlaylist);
					// Saving runs after the expanded broadcast, so the status goes EXPANDED, then
					// SAVING, then SAVED or ERROR_SAVING.
					if (shouldSave)
					{
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				}
			}
			else if ("com.car.insurance.music.kenny.g.Audio570735.PlaylistManager.action.SAVE".equals(action)) 
			{
				updateStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is current. A null playlist ends in ERROR_SAVING.
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME");

				savePlaylist(playlist, filename);
			}
			else if ("com.car.insurance.music.kenny.g.Audio570735.PlaylistManager.action.CANCEL".equals(action)) 
			{
				// handled in onStartCommand
			}
		}
	}

	
	/**
	 * Load the playlist from the specified file. If the file is older 
	 * than maxAge (when maxAge is positive) the status is set to "stale" 
	 * and no playlist is returned.
	 * 
	 * @param filename  name of the file from which to load the playlist
	 * @param maxAge    maximum age of the file in milliseconds, 0 for no limit
	 * @return  the loaded playlist or null
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		// Replacing fileLoader lets CANCEL and onDestroy reach this load.
		fileLoader = new Playlist.PlaylistLoader();
		
		long now = 0;
		long timestamp = 0;
		Playlist playlist = null;

		if (fileLoader == null) 
		{
			return playlist;
		}
		
		try 
		{
			now = System.currentTimeMillis();
			fileLoader.load(this, filename);
			// A failed load records ERROR_LOADING; a cancel leaves the status for the caller. Null is returned.
			if (fileLoader.isCancelled() || fileLoader.hasFailed()) 
			{
				// the loading was cancelled or otherwise not loaded
				if (fileLoader.hasFailed())
				{
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			else 
			{
				timestamp = fileLoader.timestamp;
				long age = now - timestamp;
				// A timestamp in the future (age < 0) also counts as stale. Example: with maxAge
				// 86400000 and a file saved 25 hours ago, age is 90000000, which is more than
				// maxAge, so the status is STALE.
				if (maxAge > 0 && (age < 0 || age > maxAge)) 
				{
					// have a max age and the playlist file is stale
					updateStatus(PlaylistStatus.STALE);
				}
				else 
				{
					playlist = fileLoader.toPlaylist(this);
					updateStatus(PlaylistStatus.FRESH);
					// AudioService is told before the loaded broadcast goes out.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		}
		catch (FileNotFoundException fnfe) 
		{
			updateStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ioe) 
		{
			ioe.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}
	
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && 
			filename != null && 
			!"".equals(filename)) 
		{
			updateStatus(PlaylistStatus.SAVING);
			
			// The new loader lets CANCEL reach the save; onDestroy leaves it alone while the
			// status is SAVING.
			fileLoader = new Playlist.PlaylistLoader(playlist);
			
			if (fileLoader == null) 
			{
				return;
			}
			
			try 
			{
				fileLoader.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
				// Returning here skips the error path below.
				return;
			}
			catch (IOException ioe) 
			{
				ioe.printStackTrace();
				// just record the error status after this code block
			}
		}
		
		updateStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	
	/**
	 * Set the "status" member and store the status to a 
	 * shared preference.
	 * 
	 * @param newStatus  the new status
	 */
	private void updateStatus(PlaylistStatus newStatus)
	{
		// The field is set first, so broadcasts sent next report the new status.
		status = newStatus;
		writeStatusPref("STATUS", newStatus);
	}

	private void writeStatusPref(String key, PlaylistStatus value) 
	{
		SharedPreferences prefs = getSharedPreferences("com.car.insurance.music.kenny.g.Audio570735.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) 
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) 
			{
				// commit() writes synchronously, so the stored status is current before any
				// broadcast that follows.
				editor.putString(key, value.name()).commit();
			}
		}
	}

	
	/**
	 * Read the current status from the shared prefs and return it.
	 * 
	 * @return  the stored status, or UNKNOWN if none is stored
	 */
	static PlaylistStatus readStatus(ContextWrapper context) 
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.car.insurance.music.kenny.g.Audio570735.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) 
		{
			status = prefs.contains("STATUS") ? 
					 PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : status;
		}
		return status;
	}

	
	/**
	 * This reads the stored value, which holds the last status written even if the service has
	 * since stopped.
	 */
	static boolean isExpanding(ContextWrapper context) 
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}


	static boolean isLoadingOrExpanding(ContextWrapper context) 
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING ||
		        status == PlaylistStatus.EXPANDING);
	}


	static boolean isSavingOrExpanding(ContextWrapper context) 
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING ||
		        status == PlaylistStatus.EXPANDING);
	}


	/**
	 * Creates and returns an intent to have this IntentService load the external 
	 * text file, without a maximum age.
	 * It is here just for convenience, and is not required.
	 * @param context   Context of the intending application
	 * @param filename  String providing the name of the external file
	 * @return  an Intent ready to pass to start/bind/Service()
	 */
	static Intent createLoadIntent(Context context, String filename) 
	{
		// A max age of 0 turns off the staleness check in loadPlaylist.
		Intent intent = new Intent("com.car.insurance.music.kenny.g.Audio570735.PlaylistManager.action.LOAD", null, context, Audio570735_PlaylistManager.class);
		intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		return intent;
	}

	
	private void sendSavedBroadcast(String filename) 
	{
		Intent i = new Intent();
		i.setAction("com.car.insurance.music.kenny.g.Audio570735.PlaylistManager.broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(i);
	}


	private void sendPlaylistLoadedBroadcast(String filename, Playlist playlist) 
	{
		if (playlist != null) 
		{
			Intent i = new Intent();
			i.setAction("com.car.insurance.music.kenny.g.Audio570735.PlaylistManager.broadcast.PLAYLIST_LOADED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is stored before sending, so receivers that call
			// getCurrentPlaylist see it.
			Audio570735_PlaylistManager.setCurrentPlaylist(playlist);
			i.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME", filename);
			i.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcaster.sendBroadcast(i);
		}
	}
	

	private void sendNotLoadedBroadcast(String filename) 
	{
		Intent i = new Intent();
		i.setAction("com.car.insurance.music.kenny.g.Audio570735.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status at send time, such as STALE or NOT_FOUND.
		i.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.STATUS", status.name());
		i.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(i);
	}
	

	private void sendPlaylistExpandedBroadcast(Playlist expandedPlaylist) 
	{
		if (expandedPlaylist != null) 
		{
			Intent i = new Intent();
			i.setAction("com.car.insurance.music.kenny.g.Audio570735.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			Audio570735_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
			i.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
			broadcaster.sendBroadcast(i);
		}
	}
	
	
	private void sendErrorBroadcast(String filename, String playlistId)
	{
		Intent i = new Intent();
		i.setAction("com.car.insurance.music.kenny.g.Audio570735.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) 
		{
			i.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) 
		{
			i.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(i);
	}

	
	/**
	 * Covers action and broadcast names only. Extras use the
	 * "com.car.insurance.music.kenny.g.PlaylistManager.extra." prefix instead.
	 */
	public static String getActionPrefix() 
	{
		return "com.car.insurance.music.kenny.g.Audio570735.PlaylistManager.";
	}
}
