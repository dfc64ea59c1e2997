/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time. It reports each outcome as a local broadcast and writes every status change to shared
 * preferences, where the static helpers read it back. A static current playlist links the actions:
 * a successful LOAD sets it, EXPAND builds a larger playlist from four string-array resources and
 * replaces it, and SAVE writes it to a file. CANCEL is caught in onStartCommand on the main thread
 * before the intent is queued, so it can flag and cancel work that is already running.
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

public class Audio570542_PlaylistManager extends IntentService
{
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread; it
	 * also goes into every error broadcast.
	 */
	private volatile PlaylistStatus status;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives a service instance and is shared with callers of the static
	 * accessors; it is replaced only after a load or expand that was not cancelled.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Replaced on every load and save, and the expander on every expand; volatile so the main
	 * thread's cancel reaches the object currently in use.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared here, so later LOAD or EXPAND intents handled
	 * by this same instance report cancellation.
	 */
	private volatile boolean cancelled;
	
	public Audio570542_PlaylistManager()
	{
		super("Audio570542_PlaylistManager");
		// Only the in-memory status starts as UNKNOWN; shared preferences keep the last persisted
		// value until setStatus runs.
		status = PlaylistStatus.UNKNOWN;
	}
	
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
		// Every broadcast helper uses this manager, so they depend on onCreate having run first.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A running load is marked cancelled on destroy, but not while the status is SAVING, which
		// lets an active save finish writing.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isLoading() || loader.isSaving())
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null)
		{
			if(expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread, unlike onHandleIntent, so it can cancel work in progress; the
		// intent is still passed to super and queued, and there it does nothing.
		if ((intent != null) && ("com.car.insurance.music.kenny.g.Audio570542.PlaylistManager.action.CANCEL".equals(intent.getAction())))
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
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.car.insurance.music.kenny.g.Audio570542.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME");
				// Without the extra, playlists older than 86400000 ms (24 hours) are rejected as
				// stale; createLoadIntent passes 0 instead, which accepts any age.
				long maxAgeMillis = intent.getLongExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename))
				{
					Playlist thisPlaylist = loadPlaylist(filename, maxAgeMillis);
					// A result is thrown away if cancellation came through any route: the service
					// flag, the loader or a leftover expander.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
					{
						if (thisPlaylist != null)
						{
							if (thisPlaylist != null)
							{
								Intent newIntentBroadcast = new Intent();
								newIntentBroadcast.setAction("com.car.insurance.music.kenny.g.Audio570542.PlaylistManager.broadcast.PLAYLIST_LOADED");
								newIntentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = thisPlaylist;
								newIntentBroadcast.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME", filename);
								newIntentBroadcast.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.PLAYLIST_ID", thisPlaylist.id);
								broadcastManager.sendBroadcast(newIntentBroadcast);
							}
						}
						else
						{
							// A null result covers STALE, NOT_FOUND and ERROR_LOADING, and also a
							// loader that ends with LOADING still set; the status name tells
							// receivers which one.
							Intent newIntentBroadcast = new Intent();
							newIntentBroadcast.setAction("com.car.insurance.music.kenny.g.Audio570542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							newIntentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							newIntentBroadcast.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.STATUS", status.name());
							newIntentBroadcast.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(newIntentBroadcast);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, (String) null);
					}
				}
				else
				{
					// A null or empty filename never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, (String) null);
				}
			}
			else if ("com.car.insurance.music.kenny.g.Audio570542.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist thisPlaylist = currentPlaylist;
				if (thisPlaylist != null)
				{
					String pl_id_str = thisPlaylist.id;
					// Each resource id defaults to 0, which names no resource, so callers must
					// supply all four ids.
					int resId = intent.getIntExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILES_RES_ID", 0);
					int filetitlesResId = intent.getIntExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.TITLES_RES_ID", 0);
					int filedescriptionsResId = intent.getIntExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int tracktypesResId = intent.getIntExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off, but a null filename still reads the
					// flag, and savePlaylist then reports ERROR_SAVING.
					boolean shouldSave = "".equals(filename) ? false : intent.getBooleanExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist playlistExpanded = null;
					// Checked before expanding so that a cancel sent earlier skips the resource
					// reads altogether.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, pl_id_str);
						return;
					}
					else
					{
						playlistExpanded = expand(thisPlaylist, resId, filetitlesResId, filedescriptionsResId, tracktypesResId);
					}
					// After expanding, only the expander's own cancel flag is checked.
					if (expander == null || !expander.isCancelled())
					{
						if (playlistExpanded != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the new playlist before the static field is
							// replaced and before the broadcast goes out.
							AudioService.onPlaylistExpanded(playlistExpanded);
							if (playlistExpanded != null)
							{
								Intent newIntentBroadcast = new Intent();
								newIntentBroadcast.setAction("com.car.insurance.music.kenny.g.Audio570542.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								newIntentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlistExpanded;
								newIntentBroadcast.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.PLAYLIST_ID", playlistExpanded.id);
								broadcastManager.sendBroadcast(newIntentBroadcast);
							}
							// The save runs after the EXPANDED broadcast, so the status then moves
							// on to SAVING and then to SAVED or ERROR_SAVING.
							if (shouldSave)
								savePlaylist(playlistExpanded, filename);
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError((String) null, pl_id_str);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, pl_id_str);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// With no current playlist there is neither a filename nor an id to report.
					broadcastError((String) null, (String) null);
				}
			}
			else if ("com.car.insurance.music.kenny.g.Audio570542.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current at the moment; a null playlist or filename
				// ends in an ERROR_SAVING broadcast.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.car.insurance.music.kenny.g.Audio570542.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancellation was already applied in onStartCommand before this intent was
				// queued.
				;
			}
		}
	}
	
	/**
	 * Stores a fresh expander in the field so that CANCEL and onDestroy can reach it, and copies
	 * the source's modes and current index so the expanded playlist continues from the same
	 * position. The four arrays are passed to addTracks in this fixed order. The local reference
	 * keeps the build on this expander even if the field is replaced.
	 */
	private Playlist expand(Playlist playlist, int resId, int filetitlesResId, int filedescriptionsResId, int tracktypesResId)
	{
		Playlist p = null;
		Resources res = getResources();
		if (res != null)
		{
			expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
			if (expander != null)
			{
				String[] files = res.getStringArray(resId);
				String[] filetitles = res.getStringArray(filetitlesResId);
				String[] filedescriptions = res.getStringArray(filedescriptionsResId);
				String[] tracktypes = res.getStringArray(tracktypesResId);
				Playlist.PlaylistExpander currentExpander = expander;
				currentExpander.loadMode = playlist.loadMode;
				currentExpander.shuffleMode = playlist.shuffleMode;
				currentExpander.repeatMode = playlist.repeatMode;
				currentExpander.currentIndex = playlist.currentIndex;
				p = currentExpander.addTracks(files, filetitles, filedescriptions, tracktypes).build();
			}
		}
		return p;
	}
	
	/**
	 * Returns null for a stale, missing, failed or cancelled load, and the status set here tells
	 * these cases apart. Only a fresh playlist is handed to AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before the load, so the load's own duration does not add to
				// the age.
				long timeNow = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before
					// timeNow, age 90000000 exceeds the limit, giving STALE and a null result; a
					// timestamp later than timeNow gives a negative age, which is also stale.
					long age = timeNow - loader.timestamp;
					// a non-positive max age accepts a playlist of any age
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
						setStatus(PlaylistStatus.STALE);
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
			catch (FileNotFoundException err)
			{
				// Must come before the IOException handler because FileNotFoundException is its
				// subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException err)
			{
				err.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}
		return playlist;
	}
	
	/**
	 * Every path except a successful save falls through to a single ERROR_SAVING broadcast. The
	 * status is SAVING while the write runs, so onDestroy leaves this loader alone.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				}
				catch (IOException err)
				{
					err.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, (String) null);
	}
	
	/**
	 * Every change is kept in the field and also persisted, so other components can read it
	 * through getStatus.
	 */
	private void setStatus(PlaylistStatus s)
	{
		status = s;
		saveStatus("STATUS", s);
	}
	
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences("com.car.insurance.music.kenny.g.Audio570542.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString(key, status.name());
				// commit writes synchronously on this worker thread, so the stored status is up to
				// date before the next step or broadcast.
				edit.commit();
			}
		}
	}
	
	/**
	 * Reads the persisted value, not the field, so it works without a running service instance; it
	 * gives UNKNOWN if nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		
		String key = "STATUS";
		
		SharedPreferences pref = context.getSharedPreferences("com.car.insurance.music.kenny.g.Audio570542.PlaylistManager", Context.MODE_PRIVATE);
		
		if (pref != null)
			if (pref.contains(key))
				return PlaylistStatus.valueOf(pref.getString(key, PlaylistStatus.UNKNOWN.name()));
		
		return s;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus s = getStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus s = getStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A max age of 0 turns off the staleness check, so any saved playlist is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.car.insurance.music.kenny.g.Audio570542.PlaylistManager.action.LOAD", null, context, Audio570542_PlaylistManager.class);
		intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.car.insurance.music.kenny.g.Audio570542.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * The current status name is always included; the filename and id are added only when
	 * non-null, so receivers must accept either one being absent.
	 */
	private void broadcastError(String filename, String pl_id_str)
	{
		Intent intent = new Intent();
		intent.setAction("com.car.insurance.music.kenny.g.Audio570542.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME", filename);
		if (pl_id_str != null)
			intent.putExtra("com.car.insurance.music.kenny.g.PlaylistManager.extra.PLAYLIST_ID", pl_id_str);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Action and broadcast names start with this prefix, but the extra keys use a different one.
	 */
	public static String getActionPrefix()
	{
		return "com.car.insurance.music.kenny.g.Audio570542.PlaylistManager.";
	}
}
