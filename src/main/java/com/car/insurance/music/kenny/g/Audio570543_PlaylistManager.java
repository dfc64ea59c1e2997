/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. onStartCommand handles CANCEL at once on
 * the main thread by setting the cancel flag and cancelling the live loader or expander.
 * onHandleIntent then works through LOAD, EXPAND and SAVE in arrival order. A successful LOAD or
 * EXPAND stores its playlist in a static field, which later EXPAND and SAVE requests read. Every
 * status change goes through setStatus into SharedPreferences, so other components can query
 * progress through the static read helpers without binding to the service.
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

public class Audio570543_PlaylistManager extends IntentService
{
   /**
    * Replaced by each loadPlaylist and savePlaylist call; the main thread reads it in onDestroy
    * and onStartCommand to cancel it, which is why it is volatile.
    */
   private volatile Playlist.PlaylistLoader   playlistLoader;
   /**
    * Set by the EXPAND branch so that a cancel on the main thread can reach it while the worker
    * thread builds; it keeps the last expander after the build finishes.
    */
   private volatile Playlist.PlaylistExpander expander;

   /**
    * Only ever set to true in this class, so once a CANCEL arrives it stays set for the life of
    * this service instance.
    */
   private volatile boolean                   cancelled;

   /**
    * The in-memory copy of the status; setStatus writes the same value to preferences, which is
    * what the static helpers read.
    */
   private volatile PlaylistStatus            status = PlaylistStatus.UNKNOWN;
   private LocalBroadcastManager              broadcaster;

   /**
    * Static so it outlives the service instance, which stops once its queue drains; EXPAND expands
    * this playlist and SAVE writes it.
    */
   static private Playlist                    currentPlaylist;


   public Audio570543_PlaylistManager()
   {
      super("Audio570543_PlaylistManager");
   }

   /**
    * Lets callers supply the playlist that EXPAND and SAVE work on without a prior LOAD.
    */
   static void setCurrentPlaylist(Playlist p)
   {
      currentPlaylist = p;
   }

   static
   Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   @Override
   public
   void onCreate()
   {
      super.onCreate();
      // Obtained before any intent is handled, because every result, success or error, goes out
      // through this broadcaster.
      broadcaster = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public
   void onDestroy()
   {
      // Interrupt in-progress load or expansion if possible:
      if(status != PlaylistStatus.SAVING)
      {
       // Reached only when status is not SAVING, so a save in progress keeps its loader state; the
       // expander below is cancelled whatever the status.
       if(playlistLoader != null)
          if(playlistLoader.isLoading() || playlistLoader.isSaving()) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if(expander != null)
         if(expander.isPending() || expander.isRunning())
            expander.cancel();

      super.onDestroy();
   }

   /**
    * Runs on the main thread before the intent is queued, so CANCEL takes effect while a job is
    * running instead of waiting behind it in the queue.
    */
   @Override
   public
   int onStartCommand(Intent intent, int flags, int startId)
   {
      if(intent != null)
      {
         final String action = intent.getAction();

         if((ACTIONPREFIX + "action.CANCEL").equals(action))
         {
            cancelled = true;
            // Interrupt in-progress load or expansion if possible:
            if(playlistLoader != null)
               playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if(expander != null) expander.cancel();
            stopSelf();
         }
      }

      // The CANCEL intent still passes to super and is queued, so it also reaches onHandleIntent,
      // which does nothing with it.
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected
   void onHandleIntent(Intent intent)
   {
      if(intent != null)
      {
         final String action = intent.getAction();

         if((ACTIONPREFIX + "action.LOAD").equals(action))
         {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra falls back to 86,400,000 ms (24 hours); a value of 0 or below turns
            // the age check off.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAXAGEMILLISECS, DefaultMaxAgeMillisecs);

            // A null or empty name is rejected before any file access; with null, the error
            // broadcast carries no filename extra.
            if(filename == null || "".equals(filename))
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
            else
            {
               // Sets the status to FRESH, STALE, NOT_FOUND or ERROR_LOADING and returns a
               // playlist only in the FRESH case.
               Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

               // Any cancel signal turns the outcome into CANCELLED_LOADING even when the file
               // loaded: the flag, the loader, or an expander left over from an earlier EXPAND.
               if(!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) &&
                  (expander == null || !expander.isCancelled()))
               {
                  if(loadedPlaylist != null)
                  {
                     if(loadedPlaylist != null)
                     {
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction(ACTIONPREFIX + "broadcast.PLAYLIST_LOADED");
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on success, so a failed load keeps the
                        // previous playlist for EXPAND and SAVE.
                        currentPlaylist = loadedPlaylist;
                        bcastIntent.putExtra(EXTRA_FILENAME, filename);
                        bcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcaster.sendBroadcast(bcastIntent);
                     }
                  }
                  else
                  {
                     Intent bcastIntent = new Intent();
                     bcastIntent.setAction(ACTIONPREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                     bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                     bcastIntent.putExtra(EXTRA_STATUS, status.name());
                     bcastIntent.putExtra(EXTRA_FILENAME, filename);
                     broadcaster.sendBroadcast(bcastIntent);
                  }
               }
               else
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
            }
         }
         else if((ACTIONPREFIX + "action.EXPAND").equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;

            // EXPAND needs a playlist from an earlier LOAD or from setCurrentPlaylist.
            if(playlist == null)
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
            else
            {
               String playlistID = playlist.id;
               Playlist expandedPlaylist = null;
               int filesResID = 0, titlesResID = 0, descriptionsResID = 0, trackTypesResID = 0;
               String filename = null;
               boolean saveAfterExpanding = false;

               // Each ID defaults to 0 when absent; all four must name string-array resources,
               // because getStringArray throws Resources.NotFoundException otherwise and nothing
               // here catches it.
               filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               filename = intent.getStringExtra(EXTRA_FILENAME);
               // A null filename passes the empty check, so with the flag set savePlaylist is
               // still called and reports ERROR_SAVING.
               saveAfterExpanding = !"".equals(filename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

               // The flag is checked before building, so a CANCEL that arrived earlier skips the
               // work entirely.
               if(cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistID);
                  return;
               }
               else
               {
                  if(playlist != null)
                  {
                     Resources resources = getResources();
                     if(resources != null)
                     {
                        // A new expander for each request replaces the old one in the field, so a
                        // CANCEL during this build reaches it.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                        if(expander != null)
                        {
                           String[] files = resources.getStringArray(filesResID),
                           titles = resources.getStringArray(titlesResID),
                           descriptions = resources.getStringArray(descriptionsResID),
                           trackTypes = resources.getStringArray(trackTypesResID);

                           // Copy static metadata describing entire playlist from old playlist to expanded playlist:
                           expander.loadMode = playlist.loadMode;
                           expander.shuffleMode = playlist.shuffleMode;
                           expander.repeatMode = playlist.repeatMode;
                           expander.currentIndex = playlist.currentIndex;
                           Playlist.PlaylistExpander fluidExpander = expander.addTracks(
                              files, titles, descriptions, trackTypes);
                           // A null result from build falls through to ERROR_EXPANDING below.
                           expandedPlaylist = fluidExpander.build();
                        }
                     }
                  }
               }

               // Checked after the build, so a cancel that lands during the build outranks a
               // playlist that was built anyway.
               if(expander != null && expander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistID);
               }
               else
               {
                  if(expandedPlaylist != null)
                  {
                     setStatus(PlaylistStatus.EXPANDED);
                     // AudioService gets the playlist before the broadcast goes out and before
                     // currentPlaylist is replaced.
                     AudioService.onPlaylistExpanded(expandedPlaylist);

                     if(expandedPlaylist != null)
                     {
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction(ACTIONPREFIX + "broadcast.PLAYLIST_EXPANDED");
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(bcastIntent);
                     }

                     // The save runs after the EXPANDED broadcast, so the status then moves on to
                     // SAVING and then SAVED or ERROR_SAVING.
                     if(saveAfterExpanding)
                        savePlaylist(expandedPlaylist, filename);
                  }
                  else
                  {
                     setStatus(PlaylistStatus.ERROR_EXPANDING);
                     broadcastError(null, playlistID);
                  }
               }
            }
         }
         else if((ACTIONPREFIX + "action.SAVE").equals(action))
         {
            setStatus(PlaylistStatus.SAVING);
            // A null current playlist or a null or empty filename ends in ERROR_SAVING without
            // touching storage.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
         }
         else if((ACTIONPREFIX + "action.CANCEL").equals(action))
         {
            // Handled in onStartCommand.
         }
      }
   }

   /**
    * Returns the playlist only when it loaded, was not cancelled and is fresh enough; in every
    * other case it returns null and leaves the reason in status.
    */
   private
   Playlist loadPlaylist(String filename, long maxAgeMillis)
   {
      playlistLoader = new Playlist.PlaylistLoader();
      Playlist playlist = null;

      if(playlistLoader != null)
      {
         try
         {
            // The time is read before the load, so the load's own duration does not count toward
            // the file's age.
            long currTimeMillis = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            // A cancelled loader matches neither branch and sets no status here, leaving LOADING
            // until the caller sets CANCELLED_LOADING.
            if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
            {
               long ageMillis = currTimeMillis - playlistLoader.timestamp;
               // With maxAge 86,400,000, a timestamp 2 hours old gives 7,200,000 and the playlist
               // is FRESH; 25 hours old gives 90,000,000 and it is STALE. A future timestamp gives
               // a negative age, which is also STALE.
               if(maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis))
               {
                  playlist = playlistLoader.toPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  AudioService.onPlaylistLoaded(playlist);
               }
               else
                  setStatus(PlaylistStatus.STALE);
            }
            else if(playlistLoader.hasFailed())
               setStatus(PlaylistStatus.ERROR_LOADING);
         }
         catch(FileNotFoundException e)
         {
            // This catch must come before the IOException catch, because FileNotFoundException is
            // a subclass of IOException.
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch(IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   /**
    * Every path ends either in SAVED plus a saved broadcast or in ERROR_SAVING plus an error
    * broadcast; the early return on success skips the error tail.
    */
   private
   void savePlaylist(Playlist playlist, String filename)
   {
      if(playlist != null && filename != null && !"".equals(filename))
      {
         setStatus(PlaylistStatus.SAVING);
         // Replaces the field so onDestroy sees the saving loader; it leaves that loader alone
         // while status is SAVING.
         playlistLoader = new Playlist.PlaylistLoader(playlist);
         if(playlistLoader == null) return;
         try
         {
            playlistLoader.save(this, filename);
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

   /**
    * Every status change goes through here, so the preference value never lags behind the field
    * for readers in other components.
    */
   private
   void setStatus(PlaylistStatus s)
   {
      status = s;
      persistStatus(STATUS, s);
   }

   private
   void persistStatus(String key, PlaylistStatus value)
   {
      SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if(prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null)
         {
            editor.putString(key, value.name());
            // commit writes synchronously on the worker thread, so the new status is stored by the
            // time setStatus returns.
            editor.commit();
         }
      }
   }

   /**
    * Returns UNKNOWN if no status was ever stored; valueOf throws IllegalArgumentException if the
    * stored name matches no enum constant.
    */
   static
   PlaylistStatus readStatus(ContextWrapper context)
   {
      SharedPreferences prefs;
      PlaylistStatus status = PlaylistStatus.UNKNOWN;

      prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if(prefs != null)
      {
         if(prefs.contains(STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
      }

      return status;
   }

   static
   boolean isExpanding(ContextWrapper context)
   {
      return readStatus(context) == PlaylistStatus.EXPANDING;
   }

   static
   boolean isLoadingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus s = readStatus(context);
      // True while a LOAD or an EXPAND request is being handled.
      return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
   }

   static
   boolean isSavingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus s = readStatus(context);
      return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
   }

   /**
    * Sets the max age to 0, which turns the staleness check off, so any readable file loads as
    * FRESH.
    */
   static
   Intent createLoadIntent(Context context, String filename)
   {
      Intent intent = new Intent(ACTIONPREFIX + "action.LOAD", null, context,
                                 Audio570543_PlaylistManager.class);

      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAXAGEMILLISECS, 0L);

      return intent;
   }

   private
   void broadcastSaved(String filename)
   {
      Intent bcastIntent = new Intent();
      bcastIntent.setAction(ACTIONPREFIX + "broadcast.PLAYLIST_SAVED");
      bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      bcastIntent.putExtra(EXTRA_FILENAME, filename);
      broadcaster.sendBroadcast(bcastIntent);
   }

   /**
    * EXTRA_STATUS carries the status set just before this call, which is how receivers tell which
    * operation failed and why.
    */
   private
   void broadcastError(String filename, String playlistID)
   {
      Intent bcastIntent = new Intent();
      bcastIntent.setAction(ACTIONPREFIX + "broadcast.ERROR");
      bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      bcastIntent.putExtra(EXTRA_STATUS, status.name());
      if(filename != null) bcastIntent.putExtra(EXTRA_FILENAME, filename);
      if(playlistID != null) bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
      broadcaster.sendBroadcast(bcastIntent);
   }

   public static
   String getActionPrefix()
   {
      return ACTIONPREFIX;
   }

   /**
    * 1000 * 60 * 60 * 24 = 86,400,000 ms, which is 24 hours.
    */
   private static final long           DefaultMaxAgeMillisecs = 1000 * 60 * 60 * 24;

   private static final String         PACKAGEPREFIX          = "com.car.insurance.music.kenny.g.";
   public final static String          ABBREV_                = "Audio570543" + ".PlaylistManager";
   /**
    * Actions include ABBREV_, giving for example
    * com.car.insurance.music.kenny.g.Audio570543.PlaylistManager.action.LOAD; extras use
    * EXTRAPREFIX, which does not.
    */
   private static final String         ACTIONPREFIX           = PACKAGEPREFIX + ABBREV_ + '.';
   private static final String         PREFS_NAME             = PACKAGEPREFIX + ABBREV_;
   private static final String         EXTRAPREFIX            = PACKAGEPREFIX + "PlaylistManager.";

   // Intent extras
   public final static String          EXTRA_FILENAME              = EXTRAPREFIX + "extra.FILENAME";
   public final static String          EXTRA_MAXAGEMILLISECS       = EXTRAPREFIX + "extra.MAX_AGE_MILLISECS";
   public final static String          EXTRA_STATUS                = EXTRAPREFIX + "extra.STATUS";
   public final static String          EXTRA_PLAYLIST_ID           = EXTRAPREFIX + "extra.PLAYLIST_ID";
   public final static String          EXTRA_FILES_RES_ID          = EXTRAPREFIX + "extra.FILES_RES_ID";
   public final static String          EXTRA_TITLES_RES_ID         = EXTRAPREFIX + "extra.TITLES_RES_ID";
   public final static String          EXTRA_DESCRIPTIONS_RES_ID   = EXTRAPREFIX + "extra.DESCRIPTIONS_RES_ID";
   public final static String          EXTRA_TRACK_TYPES_RES_ID    = EXTRAPREFIX + "extra.TRACK_TYPES_RES_ID";
   public final static String          EXTRA_SAVE_AFTER_EXPANDING  = EXTRAPREFIX + "extra.SAVE_AFTER_EXPANDING";

   /**
    * The key of the stored status inside the PREFS_NAME preferences file.
    */
   private final static String         STATUS                      = "STATUS";
}
