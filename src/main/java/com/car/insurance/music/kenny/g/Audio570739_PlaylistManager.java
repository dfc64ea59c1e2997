/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome with local broadcasts. Each step records a
 * PlaylistStatus in a volatile field and in private shared preferences, so other components can
 * poll it through readStatus and the is... helpers. The last loaded or expanded playlist lives in
 * a static field that expand and save read, so a successful load or a setLoadedPlaylist call has
 * to come first, or those requests end in an error broadcast. Cancellation arrives through
 * onStartCommand on the main thread, which flags the active loader and expander while the worker
 * is busy.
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

public class Audio570739_PlaylistManager
extends IntentService
{
	/**
	 * Last status passed to setStatus. broadcastError and the not-loaded broadcast send its name
	 * so receivers can tell why a request ended. It is volatile because onDestroy reads it on the
	 * main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader for the current load or save, replaced on each one. onStartCommand and onDestroy mark
	 * it CANCELLED from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	/**
	 * Only the expand branch assigns this. It stays null until an expansion gets far enough to
	 * build one.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only a CANCEL intent sets this, and no shown code clears it. Once it is set, later load and
	 * expand requests handled by the same instance end as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single service instance. It is replaced by a successful load, a
	 * successful expand or setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Action names are built from getActionPrefix during static initialisation. Callers must use
	 * these exact strings, because onHandleIntent matches actions with equals.
	 */
	static final String ACTION_LOAD   = getActionPrefix() + "action.LOAD";
	static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	static final String ACTION_SAVE   = getActionPrefix() + "action.SAVE";
	static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	static final String BROADCAST_PLAYLIST_LOADED        = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED    = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED      = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED         = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR                  = getActionPrefix() + "broadcast.ERROR";
	
	/**
	 * Extra keys are shared by request intents and result broadcasts. EXTRA_FILENAME and
	 * EXTRA_PLAYLIST_ID appear in both directions.
	 */
	static final String EXTRA_FILENAME                   = "com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID                = "com.car.insurance.music.kenny.g.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS          = "com.car.insurance.music.kenny.g.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS                     = "com.car.insurance.music.kenny.g.PlaylistManager.extra.STATUS";
	static final String EXTRA_SAVE_AFTER_EXPANDING       = "com.car.insurance.music.kenny.g.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILES_RES_ID               = "com.car.insurance.music.kenny.g.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID              = "com.car.insurance.music.kenny.g.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID        = "com.car.insurance.music.kenny.g.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID         = "com.car.insurance.music.kenny.g.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Private preferences file and key where setStatus mirrors the current status for readStatus.
	 */
	private static final String PREFERENCES    = "com.car.insurance.music.kenny.g.Audio570739.PlaylistManager";
	private static final String KEY_STATUS     = "STATUS";

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms. A load request uses this maximum age when it carries no
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	static final long ONE_DAY_MILLISECS        = 86400000L;
	
	
	static void setLoadedPlaylist(Playlist playlist) {loadedPlaylist = playlist;}
	static Playlist getLoadedPlaylist() {return loadedPlaylist;}
	
	
	
	public Audio570739_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio570739_PlaylistManager");
		
	}
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Obtained here so it exists before any onHandleIntent call sends a broadcast.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public void onDestroy()
	{
		// The loader is not flagged while the status is SAVING, so a save in progress is not
		// marked cancelled. An active load is cancelled.
		if(status!=PlaylistStatus.SAVING && playlistFile!=null && (playlistFile.isLoading() || playlistFile.isSaving()))
		{
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander!=null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread before the intent is queued. A CANCEL therefore takes
		// effect right away, instead of waiting behind a long load or expand. super still queues
		// the intent, and onHandleIntent ignores it.
		if(intent!=null)
		{
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if(playlistFile!=null)
				{
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander!=null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent!=null)
		{
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action))
			{
				/** Load playlist from file. */
				setStatus(PlaylistStatus.LOADING);
				
				Playlist list;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means one day. createLoadIntent passes 0, which turns off the
				// age check in loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
				// A null or empty filename ends the request with ERROR_LOADING and an error
				// broadcast, and no loader is created.
				if((filename==null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				list = loadPlaylist(filename, maxAgeMillis);
				// This is checked after loading, so a cancel that arrives during the load discards
				// even a playlist that did load.
				if(cancelled || (playlistFile!=null && (playlistFile.isCancelled()))
							 || (expander!=null && (expander.isCancelled())))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if(list!=null)
				{
					if(list != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The playlist is stored before sending, so receivers can fetch it through
						// getLoadedPlaylist.
						loadedPlaylist = list;
						
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, list.id);
						broadcaster.sendBroadcast(broadcast);
					}
				}
				else
				{
					// EXTRA_STATUS carries whatever status loadPlaylist left, for example STALE or
					// NOT_FOUND.
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				/** Expand playlist. */
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist expandedList = null;
				
				// Read the static playlist once, so a concurrent setLoadedPlaylist cannot swap it
				// partway through the expansion.
				final Playlist list = loadedPlaylist;
				String listId = null;
				if(list!=null)
				{
					listId = list.id;
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
								
				// These four ids name string-array resources. They are read with getStringArray
				// and handed to addTracks in the order files, titles, descriptions, track types.
				final int filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename       = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename forces no save. For example, filename "" with
				// SAVE_AFTER_EXPANDING true gives false. A null filename keeps the extra's value,
				// and savePlaylist then rejects it with ERROR_SAVING.
				final boolean shouldSave    = (("".equals(filename)) ? false :
										            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
				if(cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, list.id);
					return;
				}
				else if(list != null)
				{
					Resources resources = Audio570739_PlaylistManager.this.getResources();
					if(resources != null)
					{
						// The expander starts from the loaded playlist's id, folder, load, shuffle
						// and repeat modes and current index.
						expander = new Playlist.PlaylistExpander(list.id, list.folder);
						if(expander != null)
						{
							final String files[]        = resources.getStringArray(filesResId);
							final String titles[]       = resources.getStringArray(titlesResId);
							final String descriptions[] = resources.getStringArray(descriptionsResId);
							final String trackTypes[]   = resources.getStringArray(trackTypesResId);
							
							expander.loadMode   = list.loadMode;
							expander.shuffleMode        = list.shuffleMode;
							expander.repeatMode      = list.repeatMode;
							expander.currentIndex       = list.currentIndex;
							expandedList = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// A cancel during addTracks or build wins over any list that was built.
				if(expander!=null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, listId);
				}
				else  if(expandedList != null)
				{
					// Order of steps: set status, notify AudioService, replace the stored playlist
					// and broadcast, then optionally save. The save then moves the status on to
					// SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					
					AudioService.onPlaylistExpanded(expandedList);
					
					if(expandedList != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						loadedPlaylist = expandedList;
						
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);
						broadcaster.sendBroadcast(broadcast);
					}
					
					if(shouldSave)
					{
						savePlaylist(expandedList, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, listId);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				/** Save playlist. */
				setStatus(PlaylistStatus.SAVING);
				// Saves the stored playlist. If nothing is loaded or the filename is null or
				// empty, the request ends in ERROR_SAVING.
				final Playlist list = loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(list, filename);
			}
			else if(ACTION_CANCEL.equals(action))
			{
				/** Cancellation is handled in onStartCommand. */
			}
		}
	}
	
	
	/**
	 * Returns a playlist only when the file loads, is not cancelled and passes the age check.
	 * Otherwise it returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist list = null;
		playlistFile = new Playlist.PlaylistLoader();
		if(playlistFile != null)
		{
			try
			{
				// The time is taken before the load, so the file's age is measured from when the
				// request started.
				final long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if(!playlistFile.isCancelled() && !playlistFile.hasFailed())
				{
					long age = now - playlistFile.timestamp;
					// Example: the maximum age is one day and the timestamp is two hours before
					// now, so the age is 7,200,000 ms, which is within 86,400,000, and the result
					// is FRESH. A timestamp later than now gives a negative age, which is STALE
					// unless the maximum age is 0 or less.
					if(maxAgeMillis<=0 || (age>=0 && age<=maxAgeMillis))
					{
						list = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(list);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if(playlistFile.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return list;
	}
	
	/**
	 * Only a completed save returns early. Every other path falls through to ERROR_SAVING and an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist list, String filename)
	{
		if(list != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// The new loader wraps the list and replaces playlistFile, so a cancel or onDestroy
			// acts on this save.
			playlistFile = new Playlist.PlaylistLoader(list);
			if(playlistFile == null)
			{
				return;
			}
			try
			{
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);		
	}
	
	private void setStatus(PlaylistStatus s)
	{
		// Every status change goes to both the field and preferences, so readStatus in other
		// components sees the same value.
		status = s;
		persistStatus(KEY_STATUS, s);
	}
	
	private void persistStatus(String key, PlaylistStatus status)
	{
		SharedPreferences sPrefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if(sPrefs != null)
		{
			SharedPreferences.Editor sPrefsEditor = sPrefs.edit();
			if(sPrefsEditor != null)
			{
				sPrefsEditor.putString(key, status.name());
				// commit writes synchronously. Every setStatus call comes from onHandleIntent, so
				// the write happens on the worker thread.
				sPrefsEditor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been saved yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences sPrefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if(sPrefs != null)
		{
			if(sPrefs.contains(KEY_STATUS))
			{
				s = PlaylistStatus.valueOf(sPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return s;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context)==PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Lets callers check whether a load or expand is marked in progress without binding to the
	 * service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
	}
	
	static Intent createLoadIntent(Context c, String filename)
	{
		// An explicit intent aimed at this service with the LOAD action.
		final Intent i = new Intent(ACTION_LOAD, null, c, Audio570739_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 accepts the saved playlist regardless of its age.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	
	private void broadcastSaved(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcast);
	}
	
	/**
	 * Always carries the current status name, so receivers can tell the kind of error. Filename
	 * and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}
	
	
	
	/**
	 * Also called during static initialisation to build the ACTION_ and BROADCAST_ constants.
	 */
	public static String getActionPrefix()
	{
		return "com.car.insurance.music.kenny.g.Audio570739.PlaylistManager.";
	}
}
