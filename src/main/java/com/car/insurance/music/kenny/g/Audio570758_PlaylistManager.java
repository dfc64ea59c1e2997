/*
 * Runs playlist load, expand and save requests one at a time on a background thread and reports
 * each outcome to in-process listeners. onHandleIntent dispatches on the action: LOAD reads a file
 * through a PlaylistLoader and checks its age, EXPAND builds a fuller playlist from the shared one
 * plus string-array resources, and SAVE writes the shared playlist through a loader. The static
 * loadedPlaylist links the three: load and expand replace it, expand and save read it. Each step
 * records a PlaylistStatus in a field and in shared preferences for readStatus, while CANCEL flags
 * the running loader and expander from the main thread.
 */
package com.car.insurance.music.kenny.g;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio570758_PlaylistManager extends IntentService
{
	// Playlist being managed.
	private static Playlist loadedPlaylist;
	/**
	 * Lets other code install the playlist that EXPAND uses as its template and SAVE writes; it is
	 * a plain static field, so a LOAD or EXPAND finishing on the worker thread later overwrites
	 * it.
	 */
	static void setLoadedPlaylist(final Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	/**
	 * Returns null until a load or expand has succeeded or a playlist has been set here.
	 */
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	// Status.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Loader for doing some of the work.
	private volatile Playlist.PlaylistLoader loader;
	
	// Expander for doing some of the work.
	private volatile Playlist.PlaylistExpander expander;
	
	// Whether work has been cancelled
	private volatile boolean cancelled;
	
	// Broadcast manager for sending status updates.
	private LocalBroadcastManager broadcastManager;
	
	// Default constructor.
	public Audio570758_PlaylistManager()
	{
		// IntentService names its worker thread with this, and onHandleIntent runs there for one
		// queued intent at a time.
		super("Audio570758_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		// Every outcome is reported through the broadcast manager, so it must exist before any
		// intent is handled.
		super.onCreate();
		
		// Get a hold of the broadcast manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
    
    /**
     * Runs on the main thread when the service stops, after the queue empties or a CANCEL's
     * stopSelf; unfinished work is flagged for the worker thread to see, except that a loader is
     * left alone while the status is SAVING so a write in progress is not cut off.
     */
    @Override
    public void onDestroy()
    {
    	// Cancel any work that hasn't completed.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
    	{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (expander != null && (expander.isPending() || expander.isRunning()))
    	{
    		expander.cancel();
    	}
    	
    	super.onDestroy();
    }
    
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches
	 * work already running on the worker thread instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// The flag covers the gap before a loader or expander exists; onHandleIntent
				// checks it after loading and before expanding.
				cancelled = true;
				
				// Cancel the loader and the expander.
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				
				// The cancel intent is still passed on below and queued, where onHandleIntent
				// ignores it.
				stopSelf();
			}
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
				
				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// With the extra absent the age limit is 86400000 ms, one day; zero or less
				// disables the age check in loadPlaylist.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// An empty or missing name fails before any loader is made; the error broadcast
				// carries ERROR_LOADING and, for a null name, no filename extra.
				if (playlistFilename == null || "".equals(playlistFilename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
					
					return;
				}
				
				// Attempt to load the playlist.
				final Playlist playlist = loadPlaylist(playlistFilename, maxAge);
				// Checked after loading so a result produced while a cancel was in flight is not
				// published; the expander test also sees an expander stored by an earlier EXPAND.
				if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFilename, null);
					
					return;
				}
				
				// With no cancellation, a null result means loadPlaylist has already set
				// NOT_FOUND, STALE or ERROR_LOADING, which the broadcast passes on.
				if (playlist == null)
				{
					// Loading failed.
					
					final Intent messageIntent = new Intent();
					// LocalBroadcastManager delivers only to receivers registered in this process.
					messageIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
			    	// Carries NOT_FOUND, STALE or ERROR_LOADING.
			    	messageIntent.putExtra(EXTRA_STATUS, status.name());
					messageIntent.putExtra(EXTRA_FILENAME, playlistFilename);
			    	
					broadcastManager.sendBroadcast(messageIntent);
					
					return;
				}
				
				// Tell listeners that the playlist was loaded.
				if (playlist != null)
				{
					final Intent messageIntent = new Intent();
					messageIntent.setAction(ACTION_PLAYLIST_LOADED);
					messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// The status is already FRESH from loadPlaylist, and the shared playlist is
					// replaced before listeners are told, so a receiver calling getLoadedPlaylist
					// sees the new one.
					loadedPlaylist = playlist;
					
					messageIntent.putExtra(EXTRA_FILENAME, playlistFilename);
					messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					
					broadcastManager.sendBroadcast(messageIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// The template is the last loaded or expanded playlist; the local copy stays fixed
				// even if the static field is replaced during the run.
				final Playlist playlistTemplate = loadedPlaylist;
				if (playlistTemplate == null)
				{
					// Nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					
					return;
				}
				final String playlistTemplateId = playlistTemplate.id;
				
				// Each of the four extras must name a string-array resource; the arrays are read
				// below and handed to addTracks together.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				final String expandedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the SAVE_AFTER_EXPANDING flag; a missing filename still passes this
				// test and is then rejected by savePlaylist with ERROR_SAVING.
				final boolean saveExpandedPlaylist = !"".equals(expandedPlaylistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				final Playlist expandedPlaylist;
				// Only the service-wide flag can be checked here, because the new expander does
				// not exist yet.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistTemplate.id);
					expandedPlaylist = null;
					return;
				}
				else if (playlistTemplate != null)
				{
					final Resources resources = this.getResources();
					if (resources != null)
					{
						// The expander is stored in the field before its work starts so
						// onStartCommand and onDestroy can cancel it.
						expander = new Playlist.PlaylistExpander(playlistTemplate.id, playlistTemplate.folder);
						if (expander != null)
						{
							final String[] filenames = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							// Copying the modes and current index keeps the template's settings in
							// the expanded playlist.
							expander.loadMode = playlistTemplate.loadMode;
							expander.shuffleMode = playlistTemplate.shuffleMode;
							expander.repeatMode = playlistTemplate.repeatMode;
							expander.currentIndex = playlistTemplate.currentIndex;
							
							expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
						}
						else
						{
							expandedPlaylist = null;
						}
					}
					else
					{
						expandedPlaylist = null;
					}
				}
				else
				{
					expandedPlaylist = null;
				}
				
				// The cancel check wins over any playlist addTracks built, so a playlist built
				// under cancellation is not published.
				if (expander != null && expander.isCancelled())
				{
					// Expansion was cancelled.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistTemplateId);
					
					return;
				}
				
				if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before listeners are, and the expanded playlist becomes
					// the shared one, so a later SAVE writes it.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					// Tell listeners that the playlist was expanded.
					if (expandedPlaylist != null)
					{
						final Intent messageIntent = new Intent();
						messageIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						loadedPlaylist = expandedPlaylist;
						
						messageIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						
						broadcastManager.sendBroadcast(messageIntent);
					}
					
					if (saveExpandedPlaylist)
					{
						// Runs on the same worker thread before the next queued intent, moving the
						// status from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						savePlaylist(expandedPlaylist, expandedPlaylistFilename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistTemplateId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Writes whatever playlist is currently shared; savePlaylist rejects a null
				// playlist or an empty filename with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, playlistFilename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	// Load the specified playlist.  This must be called from a background thread.
    private Playlist loadPlaylist(final String filename, final long maxAge)
    {
    	Playlist playlist = null;
    	
    	// Now try to load the playlist.
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null)
    	{
			// FileNotFoundException gives NOT_FOUND and any other IOException ERROR_LOADING; in
			// both cases null is returned.
			try
			{
		    	// Tell the loader which file to try to load.
		    	final long startTimeMillis = System.currentTimeMillis();
		    	loader.load(this, filename);
		    	
		    	// A cancelled loader returns null without changing the status, leaving LOADING for
		    	// the caller's cancellation check to replace.
		    	if (loader.isCancelled() || loader.hasFailed())
		    	{
		    		if (loader.hasFailed())
		    		{
		    			setStatus(PlaylistStatus.ERROR_LOADING);
		    		}
		    		return playlist;
		    	}
		    	else
		    	{
		    		// Example: a request started at 10,000 ms for a file stamped 4,000 ms gives an
		    		// age of 6,000 ms, fresh under the one-day default; a stamp later than the
		    		// start gives a negative age, stale unless maxAge is zero or less.
		    		final long cacheAge = startTimeMillis - loader.timestamp;
		    		if (maxAge <= 0 || (cacheAge >= 0 && cacheAge <= maxAge))
		    		{
		    	    	// Try to actually load the playlist itself.
		    			playlist = loader.toPlaylist(this);
		    			// FRESH is set only after toPlaylist returns, and AudioService hears of
		    			// the playlist before the LOAD branch broadcasts it.
		    			setStatus(PlaylistStatus.FRESH);
		    			
		    			// Inform the service about the currently loaded playlist.
		    			AudioService.onPlaylistLoaded(playlist);
		    		}
		    		else
		    		{
		    			// Stale.
		    			setStatus(PlaylistStatus.STALE);
		    		}
		    	}
			}
	    	catch (final FileNotFoundException e)
	    	{
	    		// File not found.  Set the load status and carry on.
	    		setStatus(PlaylistStatus.NOT_FOUND);
	    	}
	    	catch (final IOException e)
	    	{
	    		// Problem.  Record the error and give up.
	    		e.printStackTrace();
	    		
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    	}
    	}
    	
    	return playlist;
    }
    
    // Save the specified playlist.  This must be called from a background thread.
    private void savePlaylist(final Playlist playlist, final String filename)
    {
    	if (playlist == null || filename == null || "".equals(filename))
    	{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			
			return;
    	}
    	
    	// The new loader replaces the field so a CANCEL during the save can reach it, while
    	// onDestroy leaves it alone as long as the status stays SAVING.
    	setStatus(PlaylistStatus.SAVING);
    	
    	// Save the playlist.
    	loader = new Playlist.PlaylistLoader(playlist);
    	if (loader != null)
    	{
    		try
    		{
    			// Tell the loader which file to save the playlist to.
    			loader.save(this, filename);
    			
    			// Record success.
    			setStatus(PlaylistStatus.SAVED);
    			
    			// Tell anyone listening that we've saved the playlist. 
    			broadcastSaved(filename);
    		}
    		catch (final IOException e)
    		{
    			// Problem.
    			e.printStackTrace();
    			
   				// The status is set before broadcasting because broadcastError reads it, so
   				// listeners see ERROR_SAVING.
   				setStatus(PlaylistStatus.ERROR_SAVING);
    			broadcastError(filename, null);
    		}
    	}
    }
    
    // Set the playlist status, and also record it in the shared preferences.
    private void setStatus(final PlaylistStatus status)
    {
    	// The field serves this instance's own checks such as onDestroy's; the stored copy lets
    	// readStatus answer callers that hold only a context.
    	this.status = status;
    	saveStatus(STATUS, status);
    }
    private void saveStatus(final String key, final PlaylistStatus status)
    {
    	final SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    	if (prefs != null)
    	{
    		final SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null)
    		{
    			editor.putString(key, status.name());
    			// commit writes synchronously on the calling thread, so the stored status is
    			// current before the next step or broadcast.
    			editor.commit();
    		}
    	}
    }
    
    // Read the current status from the shared preferences.
    static PlaylistStatus readStatus(final ContextWrapper context)
    {
    	// UNKNOWN is returned when no status was ever stored; a stored name becomes an enum again
    	// through valueOf, which throws if it matches no constant.
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	
    	final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    	if (prefs != null && prefs.contains(STATUS))
    	{
    		result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	
    	return result;
    }
    
    // Convenience methods.
    static boolean isExpanding(final ContextWrapper context)
    {
    	// Each helper reads the stored status once, so its answer reflects the last setStatus
    	// call, even after the service has stopped.
    	final PlaylistStatus status = readStatus(context);
    	final boolean result = status == PlaylistStatus.EXPANDING;
    	
    	return result;
    }
    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
    	final PlaylistStatus status = readStatus(context);
    	final boolean result = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    	
    	return result;
    }
    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
    	final PlaylistStatus status = readStatus(context);
    	final boolean result = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    	
    	return result;
    }
    
    // Constants.
    public static String getActionPrefix()
    {
    	// Actions are built from this prefix, so LOAD becomes
    	// com.car.insurance.music.kenny.g.Audio570758.PlaylistManager.action.LOAD; extras use a
    	// different stem without the Audio570758 part, so senders and receivers must use these
    	// constants.
    	return PACKAGE_NAME + ".Audio570758.PlaylistManager.";
    }
    /**
     * As a compile-time constant this is inlined, so getActionPrefix can use it in the static
     * initializers below whatever their order.
     */
    private static final String PACKAGE_NAME = "com.car.insurance.music.kenny.g";
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
    private static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
    
    /**
     * Preference file and key under which setStatus stores the status name and readStatus looks
     * for it.
     */
    private static final String PREFERENCES_NAME = PACKAGE_NAME + ".Audio570758.PlaylistManager";
    private static final String STATUS = "STATUS";
    
    // Broadcasters.
    private void broadcastSaved(final String filename)
    {
		final Intent messageIntent = new Intent();
		messageIntent.setAction(ACTION_PLAYLIST_SAVED);
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		messageIntent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(messageIntent);
    }
    /**
     * The status extra is whatever the field holds at send time, so callers set the failure status
     * first; filename and playlist ID are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
		final Intent messageIntent = new Intent();
		messageIntent.setAction(ACTION_ERROR);
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		messageIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			messageIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(messageIntent);
    }

	// Convenience method that calculates the appropriate intent for loading a playlist.
	static Intent createLoadIntent(final Context context, final String filename)
	{
		// The explicit component routes the request to this service, and a max age of 0 skips the
		// staleness check, so any readable file is loaded.
		final Intent intent = new Intent(ACTION_LOAD, (Uri) null, context, Audio570758_PlaylistManager.class);
		intent.putExtra(Audio570758_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio570758_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
}
