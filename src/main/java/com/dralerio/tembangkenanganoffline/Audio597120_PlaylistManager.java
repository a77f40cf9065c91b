package com.dralerio.tembangkenanganoffline;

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
 * IntentService runs one queued intent at a time on its worker thread, so LOAD, EXPAND and SAVE
 * never overlap; only CANCEL is acted on early, in onStartCommand.
 */
public class Audio597120_PlaylistManager extends IntentService
{
   // Constants for PlaylistManager service's onHandleIntent actions.
   private static final String ACTION_CANCEL = "com.dralerio.tembangkenanganoffline.Audio597120.PlaylistManager.action.CANCEL";
   private static final String ACTION_LOAD = "com.dralerio.tembangkenanganoffline.Audio597120.PlaylistManager.action.LOAD";
   private static final String ACTION_EXPAND = "com.dralerio.tembangkenanganoffline.Audio597120.PlaylistManager.action.EXPAND";
   private static final String ACTION_SAVE = "com.dralerio.tembangkenanganoffline.Audio597120.PlaylistManager.action.SAVE";

   // Constants for PlaylistManager service's onHandleIntent intent extras.

   // Filename of the Playlist to load / save.
   private static final String INTENT_EXTRA_FILENAME = "com.dralerio.tembangkenanganoffline.PlaylistManager.extra.FILENAME";
   // Unique ID of a Playlist.
   private static final String INTENT_EXTRA_PLAYLIST_ID = "com.dralerio.tembangkenanganoffline.PlaylistManager.extra.PLAYLIST_ID";
   // Current status of the PlaylistManager.
   private static final String INTENT_EXTRA_STATUS = "com.dralerio.tembangkenanganoffline.PlaylistManager.extra.STATUS";

   // (LOAD)
   // Max allowable age of a playlist (in milliseconds); if older than this then set status to "STALE".
   private static final String EXTRA_MAX_AGE_MILLISECS = "com.dralerio.tembangkenanganoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";

   // (EXPAND)
   private static final String EXTRA_FILES_RES_ID = "com.dralerio.tembangkenanganoffline.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = "com.dralerio.tembangkenanganoffline.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dralerio.tembangkenanganoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dralerio.tembangkenanganoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dralerio.tembangkenanganoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

   // Default values.
   private static final String DEFPREF_FILE = "com.dralerio.tembangkenanganoffline.Audio597120.PlaylistManager";
   private static final String DEFPREF_KEY_PREFIX = "com.dralerio.tembangkenanganoffline.Audio597120.PlaylistManager.";
   private static final String DEFPREF_KEY_STATUS = "STATUS";
   /**
    * Static so the playlist outlives each service instance; EXPAND and SAVE work on whatever a
    * previous LOAD or EXPAND left here.
    */
   private static Playlist loadedPlaylist = null;

   // Local broadcast manager.
   private LocalBroadcastManager localBroadcaster;

   // Use these classes to load/expand/save Playlists.
   private volatile Playlist.PlaylistLoader loader;
   /**
    * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
    * uses these on the worker thread.
    */
   private volatile Playlist.PlaylistExpander expander;


   // Status of the PlaylistManager; also persisted to SharedPreferences.
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   // Set by PlaylistManager to "true" when told to cancel.
   private volatile boolean cancelled;


   // ==========================================================================
   // Constructor.
   // ==========================================================================
   public Audio597120_PlaylistManager()
   {
      super("Audio597120_PlaylistManager");
   }


   // ==========================================================================
   // Returns an Intent for loading a playlist with the PlaylistManager service.
   // ==========================================================================
   static Intent createLoadIntent(Context context, String filename)
   {
      Intent intent = new Intent(ACTION_LOAD, null, context, Audio597120_PlaylistManager.class);

      intent.putExtra(INTENT_EXTRA_FILENAME, filename);
      // A max age of 0 disables the staleness check in loadPlaylist, so intents built here always
      // accept the file whatever its age.
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

      return intent;
   }


   // ===========================================================================
   // Loads the Playlist from the file specified.
   // ===========================================================================
   private Playlist loadPlaylist(String filename, long maxage)
   {
      Playlist playlist = null;

      // Create the PlaylistLoader before loading so that a cancel request can reach it.
      loader = new Playlist.PlaylistLoader();

      if (loader != null)
      {
         PlaylistStatus loadStatus;

         try
         {
            long timestamp = System.currentTimeMillis();

            loader.open(this, filename);
            if (loader.isCancelled() == false && loader.isFailed() == false)
            {
               // Turns the current time into the file's age, e.g. now 1,000,000 minus timestamp
               // 400,000 gives an age of 600,000 ms.
               timestamp -= loader.timestamp;
               // A negative age (file stamped in the future) counts as stale unless maxage is 0 or
               // less, which accepts any age.
               if (maxage <= 0 || (timestamp >= 0 && timestamp <= maxage))
               {
                  playlist = loader.readPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);

                  // Status is set to FRESH before AudioService is told, so a status read during
                  // that call already sees the load as done.
                  AudioService.onPlaylistLoaded(playlist);
               }
               else
               {
                  setStatus(PlaylistStatus.STALE);
                  // A stale file is never read; returning null makes the caller broadcast
                  // PLAYLIST_NOT_LOADED with status STALE.
                  playlist = null;
               }
            }
            else
            {
               setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
            }

            return(playlist);
         }
         catch (FileNotFoundException fnf)
         {
            loadStatus = PlaylistStatus.NOT_FOUND;
         }
         catch (IOException ioe)
         {
            ioe.printStackTrace();
            loadStatus = PlaylistStatus.ERROR_LOADING;
         }

         // Reached only after an exception; the status set here travels in the PLAYLIST_NOT_LOADED
         // broadcast sent by the caller.
         setStatus(loadStatus);
      }

      return(playlist);
   }


   // =========================================================
   // Obtain the PlaylistStatus from a ContextWrapper object.
   // =========================================================
   static PlaylistStatus readStatus(ContextWrapper wrapper)
   {
      // UNKNOWN is returned when nothing has been persisted yet.
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences pref = wrapper.getSharedPreferences(DEFPREF_FILE, 0);

      if (pref != null)
      {
         if (pref.contains(DEFPREF_KEY_STATUS))
         {
            String name = pref.getString(DEFPREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // constant name.
            status = PlaylistStatus.valueOf(name);
         }
      }

      return(status);
   }


   // ===========================================================================================
   // Returns the key prefix used by the Audio597120_PlaylistManager.
   // ===========================================================================================
   public static String getKeyPrefix()
   {
      return(DEFPREF_KEY_PREFIX);
   }

   // =========================================================================================
   // setLoadedPlaylist - Sets the already loaded / expanded Playlist into the playlist storage.
   // =========================================================================================
   static void setLoadedPlaylist(Playlist playlist)
   {
      loadedPlaylist = playlist;
   }

   // ==========================================================
   // Saves the specified Playlist to the file specified.
   // ==========================================================
   private void savePlaylist(Playlist playlist, String filename)
   {
      if (playlist == null || filename == null || "".equals(filename))
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
      else
      {
         setStatus(PlaylistStatus.SAVING);

         // Replacing the loader means a later onDestroy sees this save loader and, while status is
         // SAVING, leaves it running.
         loader = new Playlist.PlaylistLoader(playlist);
         if (loader != null)
         {
            try
            {
               loader.save(this, filename);

               setStatus(PlaylistStatus.SAVED);
               broadcastSaved(filename);
            }
            catch (IOException ioe)
            {
               ioe.printStackTrace();
               setStatus(PlaylistStatus.ERROR_SAVING);

               broadcastError(filename, null);
            }
         }
      }
   }

   // ===========================================================================
   // Sets the current status of the PlaylistManager.
   // ===========================================================================
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;
      // Persisted as well, so readStatus and the static is... checks can see the state from any
      // Context, even after this service is gone.
      writeStatus(DEFPREF_KEY_STATUS, status);
   }

   // ===========================================================================
   // Broadcasts that the playlist was saved.
   // ===========================================================================
   private void broadcastSaved(String filename)
   {
      Intent intent = new Intent();

      intent.setAction("com.dralerio.tembangkenanganoffline.Audio597120.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(INTENT_EXTRA_FILENAME, filename);

      localBroadcaster.sendBroadcast(intent);
   }

   // ===========================================================================
   // Writes the specified status to the SharedPreferences storage.
   // ===========================================================================
   private void writeStatus(String key, PlaylistStatus status)
   {
      SharedPreferences pref = getSharedPreferences(DEFPREF_FILE, 0);

      if (pref != null)
      {
         SharedPreferences.Editor editor = pref.edit();

         if (editor != null)
         {
            editor.putString(key, status.name());
            // commit writes synchronously, so the status is on disk before the next step
            // broadcasts or returns.
            editor.commit();
         }
      }
   }

   // ===========================================================================
   // Broadcasts an error along with the current status.
   // ===========================================================================
   private void broadcastError(String filename, String playlistId)
   {
      Intent intent = new Intent();

      intent.setAction("com.dralerio.tembangkenanganoffline.Audio597120.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Sends the status field as it is at this moment, so callers must call setStatus before
      // broadcastError.
      intent.putExtra(INTENT_EXTRA_STATUS, status.name());

      if (filename != null)
      {
         intent.putExtra(INTENT_EXTRA_FILENAME, filename);
      }

      if (playlistId != null)
      {
         intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
      }

      localBroadcaster.sendBroadcast(intent);
   }

   // ===========================================================================
   // Obtains the currently loaded playlist.
   // ===========================================================================
   static Playlist getLoadedPlaylist()
   {
      return(loadedPlaylist);
   }

   // ===========================================================================
   // Returns "true" if the PlaylistManager is expanding a playlist.
   // ===========================================================================
   static boolean isExpanding(ContextWrapper wrapper)
   {
      // Based on the persisted status, so a service that died mid-expand can leave this returning
      // true until the status is next written.
      boolean result = (readStatus(wrapper) == PlaylistStatus.EXPANDING);
      return(result);
   }

   // ===========================================================================
   // Returns "true" if the PlaylistManager is loading or expanding.
   // ===========================================================================
   static boolean isLoadingOrExpanding(ContextWrapper wrapper)
   {
      PlaylistStatus status = readStatus(wrapper);
      boolean result = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);

      return(result);
   }

   // ===========================================================================
   // Returns "true" if the PlaylistManager is saving or expanding.
   // ===========================================================================
   static boolean isSavingOrExpanding(ContextWrapper wrapper)
   {
      PlaylistStatus status = readStatus(wrapper);
      boolean result = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);

      return(result);
   }


   // =================================================================================================
   // Overrides.
   // =================================================================================================

   @Override
   public void onCreate()
   {
      super.onCreate();
      localBroadcaster = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // Tell playlist loader to stop unless we're busy saving down the playlist.
      if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
      {
         // Skipped while SAVING so that destroying the service does not interrupt a half-written
         // playlist file.
         loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      // Tell playlist expander to stop.
      if (expander != null && (expander.isRunning() || expander.isPending()))
      {
         expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();

         // If requested to LOAD a playlist...
         if (ACTION_LOAD.equals(action))
         {
            setStatus(PlaylistStatus.LOADING);

            // Obtain parameters required for the loading of the playlist.
            final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
            // The 24-hour default (86,400,000 ms) applies only when the extra is absent;
            // createLoadIntent always supplies 0.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

            // If we aren't given a valid filename...
            if (filename == null || "".equals(filename))
            {
               // Broadcast that we have an invalid filename.
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }

            // If successful...
            else
            {
               // If we load the playlist...
               Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

               // If neither the service, the loader nor the expander has been cancelled...
               if (cancelled == false &&
                     (loader == null || loader.isCancelled() == false) &&
                     (expander == null || expander.isCancelled() == false))
               {
                  // If the playlist was obtained correctly...
                  if (playlist != null)
                  {
                     // Handle PLAYLIST_LOADED status.
                     if (playlist != null)
                     {
                        // Broadcast that the playlist is available.
                        Intent success = new Intent();

                        success.setAction("com.dralerio.tembangkenanganoffline.Audio597120.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        success.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored statically before broadcasting so receivers can fetch it through
                        // getLoadedPlaylist as soon as they get the id.
                        loadedPlaylist = playlist;
                        success.putExtra(INTENT_EXTRA_FILENAME, filename);
                        success.putExtra(INTENT_EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                        localBroadcaster.sendBroadcast(success);
                     }
                  }

                  // Broadcast that something went wrong.
                  else
                  {
                     // Broadcast that we didn't load the playlist.
                     Intent error = new Intent();

                     error.setAction("com.dralerio.tembangkenanganoffline.Audio597120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                     error.addCategory(Intent.CATEGORY_DEFAULT);
                     // Carries NOT_FOUND, STALE or ERROR_LOADING from loadPlaylist.
                     error.putExtra(INTENT_EXTRA_STATUS, status.name());
                     error.putExtra(INTENT_EXTRA_FILENAME, filename);

                     localBroadcaster.sendBroadcast(error);
                  }
               }

               // Broadcast that loading has been cancelled.
               else
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
            }
         }

         // If requested to EXPAND a playlist...
         else if (ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);

            // Obtain parameters required for the expanding of the playlist.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
            // A null filename passes this check, but savePlaylist rejects it and broadcasts
            // ERROR_SAVING.
            final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            // By this point we should've already loaded the playlist, so use the playlist loaded by PlaylistManager.
            Playlist playlist = null;
            // Captured once so a setLoadedPlaylist call from another thread cannot swap the stub
            // partway through the expansion.
            Playlist stub = loadedPlaylist;

            // Nothing to expand if no playlist has been loaded.
            if (stub == null)
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
               return;
            }

            if (cancelled)
            {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, stub.id);
               return;
            }
            else if (stub != null)
            {
               Resources res = getResources();
               if (res != null)
               {
                  // Expand the playlist with the track resources given in the intent.
                  expander = new Playlist.PlaylistExpander(stub.id, stub.ownerClassName);

                  if (expander != null)
                  {
                     String[] trackFiles = res.getStringArray(filesResId);
                     String[] trackTitles = res.getStringArray(titlesResId);
                     String[] trackDescriptions = res.getStringArray(descriptionsResId);
                     String[] trackTypes = res.getStringArray(trackTypesResId);

                     // Set up the playlist information prior to performing the actual playlist expansion.
                     expander.folder = stub.folder;
                     expander.repeatMode = stub.repeatMode;
                     expander.shuffleMode = stub.shuffleMode;
                     expander.context = this;

                     playlist = expander.addTracks(trackFiles,
                                             trackTitles,
                                             trackDescriptions,
                                             trackTypes).build();
                  }
               }
            }

            // A cancel that reaches the expander while it runs drops its result.
            if (expander != null && expander.isCancelled())
            {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, stub.id);
            }
            else if (playlist != null)
            {
               setStatus(PlaylistStatus.EXPANDED);
               AudioService.onPlaylistExpanded(playlist);

               if (playlist != null)
               {
                  // Broadcast that the playlist was expanded.
                  Intent success = new Intent();

                  success.setAction("com.dralerio.tembangkenanganoffline.Audio597120.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                  success.addCategory(Intent.CATEGORY_DEFAULT);

                  loadedPlaylist = playlist;
                  success.putExtra(INTENT_EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                  localBroadcaster.sendBroadcast(success);
               }

               // If we're asked to save the playlist after expanding...
               if (saveAfterExpanding)
               {
                  savePlaylist(playlist, filename);
               }
            }
            // Broadcast that something went wrong.
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, stub.id);
            }
         }

         // If requested to SAVE a playlist...
         else if (ACTION_SAVE.equals(action))
         {
            // savePlaylist sets SAVING again or ERROR_SAVING; setting it here makes a SAVE with a
            // null loaded playlist briefly read as SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(loadedPlaylist, intent.getStringExtra(INTENT_EXTRA_FILENAME));
         }

         // If requested to CANCEL...
         else if (ACTION_CANCEL.equals(action))
         {
            // Nothing to do here; we're taken care of by onStartCommand.
         }
      }
   }


   // ===========================================================================
   // onStartCommand
   //
   // This helps us to ensure that we pick up the ACTION_CANCEL intent straight
   // away, instead of waiting for it to be handled "in turn" by the
   // IntentService.  Without this, we don't get around to handling the
   // ACTION_CANCEL straight away; we have to wait for the service to actually
   // pick up the ACTION_LOAD intent before dealing with it.
   // ===========================================================================
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         if (ACTION_CANCEL.equals(intent.getAction()))
         {
            // Runs on the main thread straight away, before the queued LOAD or EXPAND ends, so the
            // worker sees the flag when it checks afterwards.
            cancelled = true;
            if (loader != null) {loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;}
            if (expander != null) {expander.cancel();}

            // stopSelf causes onDestroy, which cancels the loader unless it is saving; the CANCEL
            // intent itself still reaches onHandleIntent, which ignores it.
            stopSelf();
         }
      }

      // Passing to super queues the intent for onHandleIntent, which IntentService needs to run
      // its worker.
      return(super.onStartCommand(intent, flags, startId));
   }
}
