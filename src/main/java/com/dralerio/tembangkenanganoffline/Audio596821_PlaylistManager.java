/*
 * Runs playlist work on a background worker thread: it loads a saved playlist from a file, expands
 * the current playlist with tracks taken from string-array resources, and saves it back.
 * onHandleIntent takes queued intents one at a time and branches on the action. Each step records
 * progress through setStatus, which keeps the status field and also persists it in shared
 * preferences, so the static helpers can read it from other components. Results go out as local
 * broadcasts carrying filename, status or playlist id extras. The static currentPlaylist is the
 * hand-off point: load and expand replace it, while expand and save read it.
 */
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
 * The volatile fields are written by onStartCommand and onDestroy on the main thread and read by
 * the worker thread inside onHandleIntent, so both threads see each change.
 */
public class Audio596821_PlaylistManager extends IntentService {
    /**
     * Static, so the playlist outlives any one service instance for as long as the process lives,
     * and the static getters and setters work without a running service.
     */
    private static Playlist currentPlaylist = null;
    private volatile PlaylistStatus status;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager localBroadcastManager;

    public Audio596821_PlaylistManager() {
        super("Audio596821_PlaylistManager");
        // Only the in-memory status starts as UNKNOWN; the persisted value keeps whatever was last
        // written until the first setStatus call.
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * createLoadIntent
     *
     * @param context
     * @param filename name of the playlist file to load
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Passing 0L as the max age turns off the staleness check in loadPlaylist, unlike the
        // one-day default onHandleIntent uses when the extra is absent.
        Intent intent = new Intent("com.dralerio.tembangkenanganoffline.Audio596821.PlaylistManager.action.LOAD",
                null,
                context,
                Audio596821_PlaylistManager.class);
        intent.putExtra("com.dralerio.tembangkenanganoffline.PlaylistManager.extra.FILENAME",
                filename);
        intent.putExtra("com.dralerio.tembangkenanganoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);
        return intent;
    }

    /**
     * loadPlaylist
     *
     * @param filename      path and filename of saved playlist
     * @param maxAgeMillisecs maximum age of saved playlist, in milliseconds; 0 or less means no limit
     * @return loaded Playlist object, or null
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // The loader is kept in a field rather than a local so onStartCommand and onDestroy can
        // mark the load in progress as cancelled.
        this.loader = new Playlist.PlaylistLoader();

        if (this.loader == null) {
            return playlist;
        }

        try {
            // The time is taken before open, so the age is measured from when the load began, not
            // from when the file finished opening.
            long currentTime = System.currentTimeMillis();
            this.loader.open(this, filename);

            if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                long age = currentTime - this.loader.timestamp;
                // Example: with maxAgeMillisecs 86,400,000 and a saved timestamp 90,000,000 ms
                // old, age exceeds the limit and the result is STALE with null; a timestamp in the
                // future gives a negative age and is also STALE.
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = this.loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears about the playlist here, before onHandleIntent stores it in
                // currentPlaylist and sends the loaded broadcast.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            setStatus(this.loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING
                    : PlaylistStatus.ERROR_LOADING);
        } catch (FileNotFoundException e) {
            // This catch must come before the IOException one, because FileNotFoundException is a
            // subclass and would otherwise be reported as ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // A load that ends cancelled or failed without throwing also returns null here.
        return playlist;
    }

    /**
     * getStatus
     *
     * @param context
     * @return stored playlist status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(
                "com.dralerio.tembangkenanganoffline.Audio596821.PlaylistManager", Context.MODE_PRIVATE
        );

        // Without a stored value the result stays UNKNOWN; a stored string that is not a constant
        // name of the enum makes valueOf throw IllegalArgumentException.
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())
            );
        }
        return status;
    }

    public static String getActionPrefix() {
        // Every action and broadcast name used by this service begins with this string, so
        // receivers can match on it.
        return "com.dralerio.tembangkenanganoffline.Audio596821.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Lets other code seed the playlist that EXPAND and SAVE intents work on, without a LOAD.
        currentPlaylist = playlist;
    }

    /**
     * savePlaylist
     *
     * @param filename filename
     */
    private void savePlaylist(Playlist toSave, String filename) {
        // A null playlist, or a null or empty filename, skips the save and falls through to the
        // ERROR_SAVING path below, as does an IOException from save.
        if (null != toSave && !(null == filename || "".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Storing this loader in the field, with status SAVING, makes onDestroy leave it alone
            // rather than cancel a save halfway.
            this.loader = new Playlist.PlaylistLoader(toSave);

            if (this.loader == null) {
                return;
            }

            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here is what keeps a successful save from reaching the error status
                // and broadcast below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * setStatus
     *
     * @param status playlist status
     */
    private void setStatus(PlaylistStatus status) {
        // The field and the stored preference are updated together, so callers of broadcastError
        // can read this.status right after.
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dralerio.tembangkenanganoffline.Audio596821.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dralerio.tembangkenanganoffline.PlaylistManager.extra.FILENAME",
                filename);
        // localBroadcastManager is set in onCreate, which runs before any intent is handled;
        // receivers must be registered in this process.
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(
                "com.dralerio.tembangkenanganoffline.Audio596821.PlaylistManager", Context.MODE_PRIVATE
        );

        if (preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();

        if (editor == null) {
            return;
        }
        editor.putString(key, status.name());
        // commit writes synchronously on the worker thread, so a getStatus call made after
        // setStatus returns sees the new value.
        editor.commit();
    }

    /**
     * broadcastError
     *
     * @param filename
     * @param playlistId
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.dralerio.tembangkenanganoffline.Audio596821.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast carries the status set just before, so every caller must call setStatus
        // before broadcastError; receivers tell error kinds apart by it.
        intent.putExtra("com.dralerio.tembangkenanganoffline.PlaylistManager.extra.STATUS",
                this.status.name());

        if (filename != null) {
            intent.putExtra("com.dralerio.tembangkenanganoffline.PlaylistManager.extra.FILENAME",
                    filename);
        }

        if (playlistId != null) {
            intent.putExtra("com.dralerio.tembangkenanganoffline.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * getCurrentPlaylist
     *
     * @return current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * isExpanding
     *
     * @param context
     * @return true if playlist is expanding
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, so it works from any component that has a context, not only
        // from inside the service.
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * isLoading
     *
     * @param context
     * @return true if playlist is loading or expanding
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here, so callers treat an expansion the same as a load in
        // progress.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * isBusy
     *
     * @param context
     * @return true if playlist is being saved or expanded
     */
    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // SAVING and EXPANDING count as busy, while LOADING does not.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load is marked cancelled unless the status is SAVING, in which case the loader
        // field holds a save that is left to finish.
        if (this.status != PlaylistStatus.SAVING && this.loader != null
                && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent ends handling without touching the status.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        if ("com.dralerio.tembangkenanganoffline.Audio596821.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored before the filename is checked, so a missing filename still moves
            // through LOADING to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(
                    "com.dralerio.tembangkenanganoffline.PlaylistManager.extra.FILENAME");
            long maxAge = intent.getLongExtra(
                    "com.dralerio.tembangkenanganoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAge);

            // Any cancel flag wins over the result: even a playlist that loaded in full is dropped
            // and reported as CANCELLED_LOADING.
            if (this.cancelled || (this.loader != null && this.loader.isCancelled())
                    || (this.expander != null && this.expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist == null) {
                Intent failureIntent = new Intent();
                failureIntent.setAction("com.dralerio.tembangkenanganoffline.Audio596821.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                failureIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the status loadPlaylist left behind (STALE, NOT_FOUND or ERROR_LOADING).
                failureIntent.putExtra("com.dralerio.tembangkenanganoffline.PlaylistManager.extra.STATUS",
                        this.status.name());
                failureIntent.putExtra("com.dralerio.tembangkenanganoffline.PlaylistManager.extra.FILENAME",
                        filename);
                this.localBroadcastManager.sendBroadcast(failureIntent);
                return;
            }

            if (playlist != null) {
                Intent successIntent = new Intent();
                successIntent.setAction("com.dralerio.tembangkenanganoffline.Audio596821.PlaylistManager.broadcast.PLAYLIST_LOADED");
                successIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // currentPlaylist changes only on a successful load, so failed or stale loads keep
                // the previous playlist.
                currentPlaylist = playlist;

                successIntent.putExtra("com.dralerio.tembangkenanganoffline.PlaylistManager.extra.FILENAME",
                        filename);
                successIntent.putExtra("com.dralerio.tembangkenanganoffline.PlaylistManager.extra.PLAYLIST_ID",
                        playlist.id);
                this.localBroadcastManager.sendBroadcast(successIntent);
            }
        } else if ("com.dralerio.tembangkenanganoffline.Audio596821.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // The static is read once, so a concurrent setCurrentPlaylist does not change which
            // playlist this expansion uses.
            Playlist toExpand = currentPlaylist;

            if (toExpand == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = toExpand.id;
            // All four resource ids must be supplied; a missing extra leaves 0, which
            // getStringArray cannot resolve and throws Resources.NotFoundException.
            int filesResId = intent.getIntExtra("com.dralerio.tembangkenanganoffline.PlaylistManager.extra.FILES_RES_ID",
                    0);
            int titlesResId = intent.getIntExtra("com.dralerio.tembangkenanganoffline.PlaylistManager.extra.TITLES_RES_ID",
                    0);
            int descriptionsResId = intent.getIntExtra("com.dralerio.tembangkenanganoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    0);
            int trackTypesResId = intent.getIntExtra("com.dralerio.tembangkenanganoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    0);
            String filename = intent.getStringExtra("com.dralerio.tembangkenanganoffline.PlaylistManager.extra.FILENAME");
            // Only the empty string fails this test; a null filename passes, and savePlaylist then
            // reports ERROR_SAVING if saving was requested.
            boolean saveFilename = !("".equals(filename));
            boolean saveAfterExpanding = (saveFilename && intent.getBooleanExtra(
                    "com.dralerio.tembangkenanganoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

            Playlist expanded = null;

            if (this.cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, toExpand.id);
                return;
            } else if (toExpand != null) {
                Resources resources = getResources();

                if (resources != null) {
                    // The new playlist takes the id, owner class name, folder, repeat mode and
                    // shuffle mode of the current one, so receivers can match it by id.
                    this.expander = new Playlist.PlaylistExpander(
                            toExpand.id,
                            toExpand.ownerClassName);

                    if (this.expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        this.expander.folder = toExpand.folder;
                        this.expander.repeatMode = toExpand.repeatMode;
                        this.expander.shuffleMode = toExpand.shuffleMode;
                        this.expander.context = this;
                        expanded = this.expander
                                .addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A cancel that arrives while addTracks or build runs causes any expanded result to be
            // discarded.
            if (this.expander != null && this.expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expanded != null) {
                // The order is: set status EXPANDED, tell AudioService, store and broadcast the
                // playlist, then optionally save, which moves the status on to SAVED or
                // ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expanded);

                if (expanded != null) {
                    Intent successIntent = new Intent();
                    successIntent.setAction("com.dralerio.tembangkenanganoffline.Audio596821.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    successIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    currentPlaylist = expanded;

                    successIntent.putExtra("com.dralerio.tembangkenanganoffline.PlaylistManager.extra.PLAYLIST_ID",
                            expanded.id);
                    this.localBroadcastManager.sendBroadcast(successIntent);
                }

                if (saveAfterExpanding) {
                    savePlaylist(expanded, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ("com.dralerio.tembangkenanganoffline.Audio596821.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets SAVING again; a null currentPlaylist or a missing filename ends as
            // ERROR_SAVING with an error broadcast.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist,
                    intent.getStringExtra(
                            "com.dralerio.tembangkenanganoffline.PlaylistManager.extra.FILENAME"));

        } else if ("com.dralerio.tembangkenanganoffline.Audio596821.PlaylistManager.action.CANCEL".equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();

            if ("com.dralerio.tembangkenanganoffline.Audio596821.PlaylistManager.action.CANCEL".equals(action)) {
                // This runs on the main thread while the worker may be busy, which is why the flag
                // is volatile; it stays set for the rest of this instance, so pending LOAD and
                // EXPAND work ends as cancelled.
                this.cancelled = true;

                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (this.expander != null) {
                    this.expander.cancel();
                }
                // stopSelf asks the service to stop once handling is done, leading to onDestroy,
                // which cancels anything still pending or running.
                stopSelf();
            }
        }
        // The super call still queues every intent, CANCEL included, for onHandleIntent, which
        // does nothing for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
