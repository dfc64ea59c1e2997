package com.car.insurance.music.kenny.g;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service for events related to playlist loading/expanding/saving.
 */
public class Audio570747_PlaylistManager
        extends IntentService
{
    /** The action prefix used on all of this service's Intent objects. */
    private static final String ACTION_PREFIX =
        "com.car.insurance.music.kenny.g.Audio570747.PlaylistManager.";

    /** The action prefix used on all broadcasts from this service. */
    private static final String BROADCAST_PREFIX =
        "com.car.insurance.music.kenny.g.Audio570747.PlaylistManager.broadcast.";

    /** Action used by activities/services to request a playlist load. */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /** Action used by activities/services to request a playlist expansion. */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /** Action used by activities/services to request a playlist save. */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /** Action used by activities/services to cancel a playlist load or expansion. */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /** Playlist to be loaded or expanded. */
    private static Playlist currentPlaylist;

    /** Name of the file to load or save the playlist. */
    public static final String EXTRA_FILENAME =
        "com.car.insurance.music.kenny.g.PlaylistManager.extra.FILENAME";

    /** If the cached copy of the playlist is fresher than this, it needn't be reloaded. */
    public static final String EXTRA_MAX_AGE_MILLISECS =
        "com.car.insurance.music.kenny.g.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** ID of the files array resource used for expanding the playlist. */
    public static final String EXTRA_FILES_RES_ID =
        "com.car.insurance.music.kenny.g.PlaylistManager.extra.FILES_RES_ID";

    /** ID of the titles array resource used for expanding the playlist. */
    public static final String EXTRA_TITLES_RES_ID =
        "com.car.insurance.music.kenny.g.PlaylistManager.extra.TITLES_RES_ID";

    /** ID of the descriptions array resource used for expanding the playlist. */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.car.insurance.music.kenny.g.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** ID of the track types array resource used for expanding the playlist. */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.car.insurance.music.kenny.g.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** Whether the playlist should be saved after expanding. */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.car.insurance.music.kenny.g.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** ID of the playlist that a broadcast refers to. */
    public static final String EXTRA_PLAYLIST_ID =
        "com.car.insurance.music.kenny.g.PlaylistManager.extra.PLAYLIST_ID";

    /** Current status from playlist persistence operations broadcast. */
    public static final String EXTRA_STATUS =
        "com.car.insurance.music.kenny.g.PlaylistManager.extra.STATUS";

    /**
     * Request status. Values are set by the playlist load, expand,
     * and save methods through setStatus().
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Playlist file reader and writer. */
    private volatile Playlist.PlaylistLoader loader;

    /** Playlist expander. */
    private volatile Playlist.PlaylistExpander expander;

    /** Sends the local broadcasts with the results. */
    private LocalBroadcastManager broadcaster;

    /** Flag used when a CANCEL intent is received. */
    private volatile boolean cancelled = false;

    /** Constructor. */
    public Audio570747_PlaylistManager()
    {
        // IntentService uses this name for the worker thread that runs onHandleIntent().
        super("Audio570747_PlaylistManager");
    }

    /** Set currentPlaylist so that it can be loaded and expanded in the background. */
    static void setCurrentPlaylist(Playlist playlist)
    {
        // The playlist is shared through this static field because the broadcasts carry only its
        // ID. Callers and the worker thread both read and write it.
        currentPlaylist = playlist;
    }

    /** Get currentPlaylist, or null if there is none. */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    @Override
    /**
     * Called when the service is first created.
     */
    public void onCreate()
    {
        super.onCreate();

        // This must be set here, because onHandleIntent() only runs after onCreate() and every
        // broadcast goes through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    /**
     * Cancels a pending or running load unless a save is in progress,
     * and a pending or running expansion.
     */
    public void onDestroy()
    {
        // Only cancel the loader if not saving.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null)
            {
                if (loader.isLoading() || loader.isSaving())
                {
                    // The state is set directly, so a load in progress sees isCancelled() once it
                    // returns to onHandleIntent().
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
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

    /** Called by the system each time a client starts the service. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // CANCEL is acted on here, on the main thread, so it does not wait in the queue behind the
        // request it is meant to stop.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // Nothing in this class resets the flag. Once set, every later LOAD or EXPAND
                // handled by this instance reports as cancelled.
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // stopSelf() without a start id ends the service even with requests still queued.
                // onDestroy() then cancels anything still pending.
                stopSelf();
            }
        }
        // The superclass queues every intent for onHandleIntent(), CANCEL included, which is why
        // CANCEL is ignored there.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handle "LOAD", "EXPAND" and "SAVE" requests, one at a time and in order.
     * The status is stored in the shared preferences and the results are sent
     * as local broadcasts with the category DEFAULT.
     *
     * @param intent The command for any playlist operation.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            // Get playlist action from the Intent.
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // The status is set before the filename is checked, so readers of the preferences
                // see LOADING for the whole request.
                setStatus(PlaylistStatus.LOADING);

                String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
                // The default is 86,400,000 ms, which is 24 hours. createLoadIntent() sends 0
                // instead, and loadPlaylist() treats that as no age limit.
                long maxAgeMillis = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename is reported as ERROR_LOADING without creating a loader.
                if (filename != null && !"".equals(filename))
                {
                    Playlist result =
                        loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load, because CANCEL can arrive on the
                    // main thread while loadPlaylist() runs. The expander field still holds the
                    // object from the last EXPAND, so a cancelled earlier expansion also marks
                    // this load as cancelled.
                    if (cancelled ||
                        loader != null && loader.isCancelled() ||
                        expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        if (result != null)
                        {
                            if (result != null)
                            {
                                // Send the last Playlist loaded as a broadcast
                                // so that it can be assigned to the Activity.
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // The playlist itself is handed over through the static field.
                                Audio570747_PlaylistManager.currentPlaylist = result;

                                // currentPlaylist is assigned before sending, so a receiver
                                // handling this broadcast finds the loaded playlist through
                                // getCurrentPlaylist().
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                                broadcaster.sendBroadcast(broadcast);
                            }
                        }
                        else
                        {
                            // Send an ERROR for the LOAD as a broadcast.
                            Intent error = new Intent();
                            // EXTRA_STATUS gives the reason set by loadPlaylist().
                            error.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
                            error.addCategory(Intent.CATEGORY_DEFAULT);
                            error.putExtra(EXTRA_STATUS, status.name());
                            error.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(error);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is copied once, so a setCurrentPlaylist() call during the
                // expansion does not change which list is expanded.
                Playlist list = currentPlaylist;
                String listId = null;
                Playlist returned = null;

                if (list != null)
                {
                    listId = list.id;
                    // A missing resource ID extra defaults to 0. getStringArray() rejects 0 with
                    // Resources.NotFoundException, so all four IDs must be sent.
                    int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID,
                            0);
                    int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID,
                            0);
                    int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                            0);
                    int track_typesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                            0);
                    String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename still passes this test,
                    // and savePlaylist() then reports it as ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Only a CANCEL received before this point is caught here. One that arrives
                    // during expand() is caught by the isCancelled() check below.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, list.id);
                        return;
                    }
                    else
                    {
                        if (list != null)
                        {
                            if (getResources() != null)
                            {
                                // The field is replaced before expanding, so CANCEL and
                                // onDestroy() reach this expander and not an older one.
                                expander =
                                    new Playlist.PlaylistExpander(
                                        list.id,
                                        list.folder);
                                if (expander != null)
                                {
                                    String[] files = getResources().getStringArray(
                                        filesResId);
                                    String[] titles = getResources().getStringArray(
                                        titlesResId);
                                    String[] descriptions = getResources().getStringArray(
                                        descriptionsResId);
                                    String[] tracktypes = getResources().getStringArray(
                                        track_typesResId);

                                    // Set the properties on the expander.
                                    expander.loadMode =
                                        list.loadMode;
                                    expander.shuffleMode =
                                        list.shuffleMode;
                                    expander.repeatMode =
                                        list.repeatMode;
                                    expander.currentIndex =
                                        list.currentIndex;

                                    // A null result is reported as ERROR_EXPANDING below.
                                    returned = expander.addTracks(files, titles, descriptions, tracktypes).build();
                                }
                            }
                        }
                    }
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, listId);
                    }
                    else
                    {
                        if (returned != null)
                        {
                            // EXPANDED is set before the broadcast. If a save follows, the status
                            // moves on to SAVING and then to SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService gets the expanded list. Broadcast
                            // receivers get the expanded list through currentPlaylist.
                            AudioService.onPlaylistExpanded(returned);

                            if (returned != null)
                            {
                                // Send the last Playlist expanded as a broadcast
                                // so that it can be assigned to the Activity.
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // The playlist itself is handed over through the static field.
                                Audio570747_PlaylistManager.currentPlaylist = returned;

                                broadcast.putExtra(EXTRA_PLAYLIST_ID, returned.id);
                                broadcaster.sendBroadcast(broadcast);
                            }

                            if (saveAfterExpanding)
                            {
                                String saveAsName =
                                    intent.getStringExtra(EXTRA_FILENAME);
                                savePlaylist(returned, saveAsName);
                            }
                        }
                        else
                        {
                            // Send an ERROR for the EXPAND as a broadcast.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, listId);
                        }
                    }
                }
                else
                {
                    // With no current playlist there is no list ID to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                String saveAsName =
                    intent.getStringExtra(EXTRA_FILENAME);
                // This saves whatever currentPlaylist holds when the request is handled. A LOAD or
                // EXPAND queued before it therefore decides which playlist is written.
                savePlaylist(currentPlaylist, saveAsName);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // CANCEL is handled in onStartCommand().
            }
        }
    }

    /**
     * Load the named playlist, and update the status according to the result.
     * @param filename Location of the playlist.
     * @param maxAgeMillis If the cached copy of the playlist is fresher than this,
     *                     it needn't be reloaded.
     * @return Playlist object read from the file, or null.
     */
    private Playlist loadPlaylist(String filename,
        long maxAgeMillis)
    {
        Playlist result = null;
        // The loader is kept in the field so CANCEL and onDestroy() can mark it cancelled while it
        // runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before open(), so time spent opening does not count toward the
                // file's age.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() &&
                    !loader.hasFailed())
                {
                    // With lastModified 10 hours back, the age is 36,000,000 ms, which passes the
                    // 86,400,000 ms default. A future lastModified gives a negative age and counts
                    // as stale.
                    long ageMillis = currentTime - loader.timestamp;
                    // A maximum age of 0 or less accepts a file of any age.
                    if (maxAgeMillis <= 0L ||
                        ageMillis >= 0L &&
                        ageMillis <= maxAgeMillis)
                    {
                        result = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Save the playlist to the named file,
     * and update the status according to the result.
     * @param playlist The Playlist object to save.
     * @param saveAsFilename Location of the playlist for saving. */
    private void savePlaylist(
        Playlist playlist,
        String saveAsFilename)
    {
        // A null playlist or a null or empty filename falls through to ERROR_SAVING at the end.
        if (playlist != null &&
            saveAsFilename != null &&
            !"".equals(saveAsFilename))
        {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now holds the saving loader, and the status is SAVING, so
            // onDestroy() leaves this save running.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, saveAsFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(saveAsFilename);
                // Returning here skips the error report below. An IOException falls through to it.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(saveAsFilename, null);
    }

    /** Set the status and save it to Shared Preferences. */
    private void setStatus(PlaylistStatus newStatus)
    {
    	// The field is set before the write, so broadcastError() right after this call sends the
    	// new status.
    	status = newStatus;
    	saveStatus("STATUS", newStatus);
	}
	
	/** Save the status to Shared Preferences. */
		private void saveStatus(String label, PlaylistStatus newStatus)
		{
			final SharedPreferences prefs = 
				getSharedPreferences(
					"com.car.insurance.music.kenny.g.Audio570747.PlaylistManager",
					MODE_PRIVATE);
		
			if (null != prefs)
			{
				SharedPreferences.Editor editor = prefs.edit();
		
				if (null != editor)
				{
					editor.putString(label, newStatus.name());
					// commit() writes synchronously on the worker thread before setStatus()
					// returns.
					editor.commit();
				}
			}
		}
		
		/** 
		 * Read the status from Shared Preferences.
		 *	@return PlaylistStatus UNKNOWN if not found, the stored status otherwise.
		 *  */
		static PlaylistStatus readStatus(ContextWrapper caller)
		{
			// UNKNOWN is returned when no status has been saved yet.
			PlaylistStatus result = PlaylistStatus.UNKNOWN;
			
			final String label = "STATUS";
		
			final SharedPreferences prefs = 
				caller.getSharedPreferences(
					"com.car.insurance.music.kenny.g.Audio570747.PlaylistManager",
					MODE_PRIVATE);
		
			if (null != prefs && prefs.contains(label))
			{
				// valueOf() throws IllegalArgumentException if the stored name is not a current
				// PlaylistStatus constant.
				result = 
					PlaylistStatus.valueOf(
						prefs.getString(label, PlaylistStatus.UNKNOWN.name()));
			}
			return result;
		}
		
		/**
		* Return true if the current status read from Shared Preferences matches
		* EXPANDING.
		* @param caller Either an activity or a service.
		*/
		static boolean isExpanding(ContextWrapper caller)
		{
			return readStatus(caller) == PlaylistStatus.EXPANDING;
		}
		
		/**
		* Return true if the current status read from Shared Preferences matches
		* LOADING or EXPANDING.
		* @param caller Either an activity or a service.
		*/
		static boolean isLoadingOrExpanding(ContextWrapper caller)
		{
			PlaylistStatus status = readStatus(caller);
			return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		}
		
		/**
		* Return true if the current status read from Shared Preferences matches
		* SAVING or EXPANDING.
		* @param caller Either an activity or a service.
		*/
		static boolean isSavingOrExpanding(ContextWrapper caller)
		{
			PlaylistStatus status = readStatus(caller);
			return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		}
		
		/**
		* Create an Intent for loading the playlist at filename.
		* @param context Used to create the intent.
		* @param filename URL or relative path.
		* @return Intent for attempting to load filename.
		*/
		static Intent createLoadIntent(Context context, String filename)
		{
			Intent loadIntent =
				new Intent(
					ACTION_LOAD,
					null,
					context,
					Audio570747_PlaylistManager.class);
		
			loadIntent.putExtra(EXTRA_FILENAME, filename);
			// A maximum age of 0 makes the load accept the file however old it is.
			loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
			return loadIntent;
		}

    /**
     * Broadcast the playlist filename after saving.
     * @param filename Name of the playlist that was saved.
     */
    private void broadcastSaved(String filename)
    {
        Intent saved = new Intent();
        saved.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(saved);
    }

    /**
     * Broadcast the current status after an error or cancellation.
     * @param filename Name of the playlist that was in error, or null.
     * @param listId ID of the list that was in error, or null.
     */
    private void broadcastError(String filename, String listId)
    {
        // Send an ERROR as a broadcast.
        Intent saveError = new Intent();
        saveError.setAction(BROADCAST_PREFIX + "ERROR");
        saveError.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the status before calling, so the broadcast carries the reason for this
        // error.
        saveError.putExtra(EXTRA_STATUS,
            status.name());
        if (filename != null)
        {
            saveError.putExtra(EXTRA_FILENAME, filename);
        }
        if (listId != null)
        {
            saveError.putExtra(EXTRA_PLAYLIST_ID, listId);
        }
        broadcaster.sendBroadcast(saveError);
    }

    /**
     * Action prefix used on all of this service's Intent objects.
     *
     * @return the action prefix used on all of this service's Intent objects.
     */
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }
}
