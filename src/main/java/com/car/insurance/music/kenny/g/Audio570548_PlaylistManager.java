/*
 * Runs playlist work one intent at a time on the IntentService worker thread. A load reads a named
 * file through a PlaylistLoader and rejects it when it is older than a maximum age. An expand
 * builds a new playlist from the in-memory one plus four string-array resources through a
 * PlaylistExpander. A save writes a playlist through a loader. Each step publishes a
 * PlaylistStatus, both to a volatile field and to private SharedPreferences under STATUS, and ends
 * in a local broadcast. The static currentPlaylist is shared across intents: a successful load or
 * expand replaces it, while expand and save read it.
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

/**
 * Loads, expands and optionally saves a playlist on the worker thread of this service
 * and reports the results through local broadcasts.
 */
public class Audio570548_PlaylistManager extends IntentService {
	//actions
	private static final String ACTION_LOAD = 
			getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = 
			getActionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = 
			getActionPrefix() + "action.CANCEL";
	private static final String ACTION_SAVE = 
			getActionPrefix() + "action.SAVE";
	//extras
	public static final String EXTRA_FILENAME = 
		getExtraPrefix() + "extra.FILENAME";
	/**
	 * Maximum playlist age for a load; when the extra is absent a load uses one day (86400000 ms),
	 * and zero or less turns the age check off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
			getExtraPrefix() + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = 
			getExtraPrefix() + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			getExtraPrefix() + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			getExtraPrefix() + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			getExtraPrefix() + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			getExtraPrefix() + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID =
			getExtraPrefix() + "extra.PLAYLIST_ID";
	/**
	 * Carries PlaylistStatus.name() of the status current at broadcast time, so receivers can tell
	 * why a load or other step ended.
	 */
	private static final String EXTRA_STATUS =
			getExtraPrefix() + "extra.STATUS";
	//broadcast actions
	public static final String BROADCAST_PLAYLIST_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	//the playlist currently held in memory
	private static Playlist currentPlaylist;

	/**
	 * Loader performs the load and parse and creates the Playlist.
	 * We're keeping this here so we can cancel it if needed.
	 */
	private Playlist.PlaylistLoader loader; 
	/**
	 * Expander builds a new playlist from the loaded one and the given resources.
	 * We're keeping this here so we can cancel it if needed.
	 */
	private Playlist.PlaylistExpander expander;
	
	//status of the last attempted operation
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a cancel intent and read on the worker thread, hence volatile;
	 * nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled;

	/**
	 * Created in onCreate; every broadcast goes through it, so results are delivered in-process
	 * only.
	 */
	private LocalBroadcastManager broadcaster;
	
	public Audio570548_PlaylistManager() {
		super("Audio570548_PlaylistManager");
	}

	/**
	 * Set playlist.
	 * This is package private.
	 * @param p the playlist to hold in memory
	 */
	static void setCurrentPlaylist(Playlist p){
		currentPlaylist = p;
	}
	
	/**
	 * Get playlist
	 * This is package private.
	 * @return the playlist held in memory
	 */
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}
	public void onCreate(){
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	/**
	 * Cancels a running loader or expander when the service goes away, but leaves the loader alone
	 * while the published status is SAVING, so a save in progress still finishes.
	 */
	public void onDestroy(){
		if(status != PlaylistStatus.SAVING){
			if(loader != null && (loader.isLoading() || loader.isSaving())){
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(expander != null && (expander.isPending() || expander.isRunning())){
			expander.cancel();
		}
		super.onDestroy();
	}
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the loader or
	 * expander while the worker thread is still inside them; the intent is then handed to super,
	 * and onHandleIntent does nothing with it.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null){
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
	    		cancelled = true;
	    		if(loader != null){
	    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	    		if(expander != null){
	    			expander.cancel();
	    		}
	    		this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Runs on the worker thread, one intent at a time, and dispatches on the action; each branch
	 * publishes a status before sending its broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			Playlist playlist = null;
			if (ACTION_LOAD.equals(action)) {
				publishStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Loads built by createLoadIntent pass 0 here, which disables the age check.
				long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if(filename != null && !"".equals(filename)){
					playlist = loadPlaylist(filename, maxAgeInMilliseconds);
					// A cancel can arrive while loadPlaylist runs, so the flag and both helpers'
					// cancelled states are checked before the result is used.
					if(cancelled || (loader != null && loader.isCancelled()) || 
							(expander != null && expander.isCancelled())){
			    		publishStatus(PlaylistStatus.CANCELLED_LOADING);
			    		broadcastError(filename, null);
					}else if(playlist != null){
						//keep the loaded playlist and announce it
						if(playlist != null){
							Intent n = new Intent();
							n.setAction(BROADCAST_PLAYLIST_LOADED);
							n.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before receivers are told, so a
							// receiver calling getCurrentPlaylist already sees the new one.
							currentPlaylist = playlist;
							n.putExtra(EXTRA_FILENAME, filename);
							n.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(n);						
						}
					}else{
						//nothing has been loaded
						Intent n = new Intent();
						n.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						n.addCategory(Intent.CATEGORY_DEFAULT);
						// This is the status loadPlaylist published: STALE, NOT_FOUND or
						// ERROR_LOADING.
						n.putExtra(EXTRA_STATUS, status.name());
						n.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(n);
					}
				}else{
					// A null or empty filename fails at once, without creating a loader.
					publishStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(filename, null);
				}
			}else if (ACTION_EXPAND.equals(action)) {
				publishStatus(PlaylistStatus.EXPANDING);
				// Expansion starts only from the shared playlist, so a load must have succeeded
				// first; with none it ends in ERROR_EXPANDING and an error broadcast carrying no
				// filename or id.
				Playlist source = currentPlaylist;
				String sourceName = null;
				if(source != null){
					sourceName = source.id;
					// A missing resource id reads as 0, which getStringArray rejects with
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					String[] files, titles, descriptions, identifiers;
					boolean saveAfterExpanding = false;
					// The flag is read unless the filename is the empty string; with a null
					// filename, savePlaylist later reports ERROR_SAVING.
					if(!"".equals(filename)) saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if(cancelled){
			    		publishStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, source.id);
			    		return;
					}else{
						if(source != null){
							Resources r = this.getResources();
							if(r != null){
								// The expander is stored in the field before the work starts, so a
								// cancel on the main thread can reach it during addTracks and
								// build.
								expander = new Playlist.PlaylistExpander(source.id, source.folder);
								if(expander != null){
									files = r.getStringArray(filesResId);
									titles = r.getStringArray(titlesResId);
									descriptions = r.getStringArray(descriptionsResId);
									identifiers = r.getStringArray(trackTypesResId);
									// Load, shuffle and repeat modes and the current index carry
									// over from the source, so the expanded playlist keeps the
									// same settings and position.
									expander.loadMode = source.loadMode;
									expander.shuffleMode = source.shuffleMode;
									expander.repeatMode = source.repeatMode;
									expander.currentIndex = source.currentIndex;
									playlist = expander.addTracks(files, titles, descriptions, identifiers).build();
								}
							}
						}
					}
					// A cancel noticed after build takes priority over a built playlist.
					if(expander != null && expander.isCancelled()){
			    		publishStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, sourceName);
			    		return;
					}else{
						if(playlist != null){
				    		// EXPANDED is published and AudioService is handed the playlist before
				    		// the broadcast goes out and before the shared playlist is replaced.
				    		publishStatus(PlaylistStatus.EXPANDED);
				    		// AudioService is given the expanded playlist.
				    		AudioService.onPlaylistExpanded(playlist);
							if(playlist != null){
								//tell everyone the playlist has been expanded
								Intent n = new Intent();
								n.setAction(BROADCAST_PLAYLIST_EXPANDED);
								n.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								n.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(n);						
							}
							// The save runs inside this same worker call, after the expanded
							// broadcast, and publishes its own SAVING, SAVED or ERROR_SAVING.
							if(saveAfterExpanding){
								savePlaylist(playlist, filename);
							}
						}else{
				    		publishStatus(PlaylistStatus.ERROR_EXPANDING);
				    		broadcastError(null, sourceName);
						}
					}					
				}else{
		    		publishStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, null);
				}
			}else if(ACTION_SAVE.equals(action)){
				publishStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whichever playlist is shared at this moment; with none, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}else if(ACTION_CANCEL.equals(action)){
				
			}
		}
	}
	
	/**
	 * Loads the playlist file with a new loader.
	 * Returns null if the file is missing, stale or could not be read.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds){
		Playlist playlist = null;
		// Storing the new loader in the field lets onDestroy and cancel intents reach this load.
		loader = new Playlist.PlaylistLoader();
		if(loader == null){
			
		}else{
			try{
				long currentTime = System.currentTimeMillis();
				long lastModified;
				loader.load(this, filename);
				// In either case this returns null, after publishing ERROR_LOADING on a failure; a
				// cancel is reported by the caller.
				if(loader.isCancelled() || loader.hasFailed()){
					if(!loader.isCancelled()) publishStatus(PlaylistStatus.ERROR_LOADING);
				}else{
					lastModified = loader.timestamp;
					// With a one-day limit of 86400000, a file stamped 90000000 ms ago gives diff
					// 90000000 and is STALE; a timestamp in the future gives a negative diff and
					// is STALE as well.
					long diff = currentTime - lastModified;
					if(maxAgeInMilliseconds > 0 && (diff < 0 || diff > maxAgeInMilliseconds)){
						publishStatus(PlaylistStatus.STALE);
					}else{
						// Only a fresh file becomes a Playlist, and AudioService hears of it
						// before the caller broadcasts.
						playlist = loader.toPlaylist(this);
						publishStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}catch(FileNotFoundException fnf){
				// A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so receivers
				// can tell the two apart.
				publishStatus(PlaylistStatus.NOT_FOUND);
			}catch(IOException ioe){
				ioe.printStackTrace();
				publishStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	private void savePlaylist(Playlist p, String filename) {
		// Starts as the failure status; every path that does not return after a successful save
		// publishes it and sends an error broadcast.
		PlaylistStatus status = PlaylistStatus.ERROR_SAVING;
		if(p != null && filename != null && !"".equals(filename)){
			publishStatus(PlaylistStatus.SAVING);
			// The saving loader replaces the field, and while SAVING is published onDestroy skips
			// cancelling it.
			loader = new Playlist.PlaylistLoader(p);
			if(loader == null){
				return;
			}else{
				try {
					loader.save(this, filename);
		    		publishStatus(PlaylistStatus.SAVED);
		    		broadcastSaved(filename);
		    		return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		publishStatus(status);
		broadcastError(filename, null);
	}
	/**
	 * Publishes status to shared preferences
	 * @param status the new status
	 */
	private void publishStatus(PlaylistStatus status){
		// The field feeds broadcastError and onDestroy; the preference copy is what readStatus and
		// the static helpers see.
		this.status = status;
		saveStatus("STATUS", status);
	}
	/**
	 * Saves status into SharedPreferences
	 * @param key preference key
	 * @param status status to store
	 */
	private void saveStatus(String key, PlaylistStatus status){
		// The preference file is named after the action prefix and is shared with readStatus.
		SharedPreferences sp = this.getSharedPreferences(getActionPrefix(), Context.MODE_PRIVATE);
		SharedPreferences.Editor ed;
		if(sp != null){
			ed = sp.edit();
			if(ed != null){
				ed.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the stored status is in
				// place before the next broadcast is sent.
				ed.commit();
			}
		}
	}
	/**
	 * Restores the last status by name
	 * @param context context holding the preferences
	 * @return the stored status, or UNKNOWN if none is stored
	 * @see PlaylistStatus
	 */
	static PlaylistStatus readStatus(ContextWrapper context){
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(getActionPrefix(), Context.MODE_PRIVATE);
		if(sp != null && sp.contains("STATUS")){
			String name = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant.
			ps = PlaylistStatus.valueOf(name);
		}	
		
		return ps;
	}
	static boolean isExpanding(ContextWrapper context){
		boolean expanding = false;
		PlaylistStatus status = readStatus(context);
		if(status == PlaylistStatus.EXPANDING) expanding = true;
		return expanding;
	}
	/**
	 * Each helper reads the last stored status, so it reflects the most recent publishStatus call,
	 * not whether work is actually running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context){
		boolean loadingOrExpanding = false;
		PlaylistStatus status = readStatus(context);
		if(status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING) loadingOrExpanding = true;
		return loadingOrExpanding;
	}
	static boolean isSavingOrExpanding(ContextWrapper context){
		boolean savingOrExpanding = false;
		PlaylistStatus status = readStatus(context);
		if(status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING) savingOrExpanding = true;
		return savingOrExpanding;
	}
	static Intent createLoadIntent(Context context, String filename){
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio570548_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check, so loads started from this intent accept a
		// file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	private void broadcastSaved(String filename){
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
    /**
     * Every error broadcast carries the status published just before it, so a cancel, a missing
     * file and a failed save are told apart by EXTRA_STATUS.
     */
    private void broadcastError(String filename, String playlistId){
		Intent intent = new Intent();
		intent.setAction(
				Audio570548_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
    }

	/**
	 * Also names the SharedPreferences file, so changing it loses access to the stored status.
	 */
	public static String getActionPrefix() {
		return "com.car.insurance.music.kenny.g.Audio570548.PlaylistManager.";
	}
	private static String getExtraPrefix() {
		return "com.car.insurance.music.kenny.g.PlaylistManager.";
	}
	/**
	 * Declared last but still initialised correctly, because its value comes from a method call
	 * rather than from an earlier static field.
	 */
	public static final String BROADCAST_ERROR = 
			getActionPrefix() + "broadcast.ERROR";
}
