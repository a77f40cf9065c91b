/*
 * Runs playlist work in the background as an IntentService: it loads a playlist file, expands the
 * current playlist with tracks from string-array resources, and saves a playlist to a file,
 * handling one request at a time. A successful load or expand is stored in the static
 * currentPlaylist, which later expand and save requests read as their input. Each status change is
 * kept in a field and also committed to private SharedPreferences, so the static isLoading,
 * isSaving and isExpanding checks can query progress from other components. Outcomes are reported
 * through LocalBroadcastManager, and cancel requests are intercepted in onStartCommand before they
 * are queued.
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

public class Audio582181_PlaylistManager extends IntentService {
    static final String ACTION_EXPAND = "com.dralerio.tembangkenanganoffline.Audio582181.PlaylistManager.action.EXPAND";
    static final String ACTION_LOAD = "com.dralerio.tembangkenanganoffline.Audio582181.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = "com.dralerio.tembangkenanganoffline.Audio582181.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.dralerio.tembangkenanganoffline.Audio582181.PlaylistManager.action.CANCEL";
    static final String EXTRA_FILENAME = "com.dralerio.tembangkenanganoffline.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.dralerio.tembangkenanganoffline.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.dralerio.tembangkenanganoffline.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dralerio.tembangkenanganoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.dralerio.tembangkenanganoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dralerio.tembangkenanganoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.dralerio.tembangkenanganoffline.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.dralerio.tembangkenanganoffline.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.dralerio.tembangkenanganoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String BROADCAST_PLAYLIST_LOADED = "com.dralerio.tembangkenanganoffline.Audio582181.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.dralerio.tembangkenanganoffline.Audio582181.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.dralerio.tembangkenanganoffline.Audio582181.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dralerio.tembangkenanganoffline.Audio582181.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ERROR = "com.dralerio.tembangkenanganoffline.Audio582181.PlaylistManager.broadcast.ERROR";
    private static final String PREFS_NAME = "com.dralerio.tembangkenanganoffline.Audio582181.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    /**
     * Static, so the playlist outlives any one service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist for as long as the class stays loaded.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read and change these fields on the main
     * thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast put its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    public Audio582181_PlaylistManager() {
        super("Audio582181_PlaylistManager");
    }
    /**
     * Sets the max age to 0, which turns off the staleness check in loadPlaylist; an intent
     * without this extra gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio582181_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    /**
     * Returns a playlist only when the file opened cleanly and passed the age check; every other
     * path returns null and records the reason through setStatus.
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAgeMilliseconds)
    {
        Playlist result = null;
        // Stored in the field, not a local, so a cancel or onDestroy on the main thread can mark
        // this loader cancelled while open or readPlaylist is running.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open, so the time spent opening does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long diff = now - loader.timestamp;
                    // With a one-day limit of 86400000 and a timestamp 90000000 ms before now,
                    // diff is 90000000 and the playlist is STALE. A negative diff, meaning the
                    // timestamp is in the future, is also stale. A limit of 0 or less skips the
                    // check.
                    if (maxAgeMilliseconds > 0 && (diff < 0 || diff > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // checks for cancellation or sends its loaded broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else {
                    setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }
    /**
     * Returns UNKNOWN when the key has never been written. Otherwise it converts the stored enum
     * name with valueOf, which matches what writeStatus stores.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                result = PlaylistStatus.valueOf(prefs.getString(
                        KEY_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }
    /**
     * Appends a period to PREFS_NAME. readStatus and writeStatus open the preferences under
     * PREFS_NAME without it.
     */
    public static String getPrefsName()
    {
        return PREFS_NAME + ".";
    }
    static void setCurrentPlaylist(Playlist value)
    {
        currentPlaylist = value;
    }
    private void savePlaylist(Playlist toSave, String filename)
    {
        // Checks arguments before the loader is replaced, so a rejected save leaves any running
        // loader in the field.
        if (toSave == null || filename == null || filename.equals("")) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING also stops onDestroy from cancelling the loader while the save is running.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(toSave);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
    /**
     * Every status change goes through here, so the field and the stored preference stay equal
     * after each call.
     */
    private void setStatus(PlaylistStatus value)
    {
        status = value;
        writeStatus(KEY_STATUS,
                status);
    }
    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    private void writeStatus(String key,
                             PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key,  status.name());
                // commit writes synchronously on the worker thread, so a readStatus call made
                // after setStatus returns sees the new value.
                editor.commit();
            }
        }
    }
    /**
     * The receiver learns the kind of failure only from EXTRA_STATUS, so callers must call
     * setStatus with the error status first. The filename and playlist id extras are added only
     * when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, so either check reports an
        // expand in progress.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created before any intent is handled; every broadcast method uses it without a null
        // check.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy()
    {
        // A running save is left to finish, but an expander is cancelled no matter what the status
        // is.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService calls this on a single worker thread, one queued intent at a time, in
        // arrival order.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoading is true for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // A null or empty filename is reported as ERROR_LOADING without creating a loader.
                if (filename != null && !filename.equals("")) {
                    Playlist result = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation wins over a non-null result, so a playlist read just before a
                    // cancel does not replace currentPlaylist and is reported as
                    // CANCELLED_LOADING.
                    if (cancelled || ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (result != null) {
                        if (result != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast, so receivers that call getCurrentPlaylist
                            // get the new playlist.
                            currentPlaylist = result;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // Status still holds what loadPlaylist set, for example STALE or
                        // NOT_FOUND, so receivers can tell why nothing was loaded.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once into a local so that it can be reassigned during
                // the expand without changing its input.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // A missing resource id extra defaults to 0. Android never assigns 0 as a
                    // resource id, so getStringArray would throw for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty string disables the save. A null filename with the flag set
                    // still reaches savePlaylist, which then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist result = null;
                    // A cancel that arrived before this request started ends it before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before building, so onStartCommand or onDestroy
                            // can cancel it while addTracks or build runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.ownerClassName);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The expanded playlist takes its folder and its repeat and
                                // shuffle modes from the current playlist. Only the tracks come
                                // from the resources.
                                expander.folder = playlist.folder;
                                expander.repeatMode = playlist.repeatMode;
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.context = this;
                                result = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after build, so a cancel during expansion discards the result even
                    // if build returned one.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (result != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Order: notify AudioService, replace currentPlaylist, broadcast, then
                            // optionally save. The save writes the result directly, not whatever
                            // currentPlaylist holds by then.
                            AudioService.onPlaylistExpanded(result);
                            if (result != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = result;
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                                broadcastManager.sendBroadcast(expandedIntent);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(result, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // There is no current playlist to expand, so the error broadcast carries no
                    // filename and no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If currentPlaylist is null, savePlaylist changes SAVING to ERROR_SAVING and
                // broadcasts an error.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
    /**
     * This runs on the main thread when the intent arrives, so a cancel takes effect even while
     * the worker thread is busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    // The loader's state is set directly, which both loader checks in
                    // onHandleIntent then see as cancelled.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, cancel included, is still passed on and queued, so a cancel later reaches
        // the empty branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
