/*
 * Runs playlist load, expand and save requests on a background worker, one intent at a time, and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the intent action:
 * loading reads a playlist file subject to a maximum age, expanding appends tracks from four
 * string-array resources to the current playlist and can then save it, and saving writes the
 * current playlist to a file. The current playlist lives in a static field shared with static
 * callers. The last status is kept both in a volatile field and in shared preferences, so static
 * helpers can query it from any context. Cancel intents are handled in onStartCommand, which flags
 * the running loader or expander and stops the service.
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

public class Audio628253_PlaylistManager extends IntentService {
    /**
     * getPackagePrefix returns this same string, so action names built from either match.
     */
    static final String ACTION_PREFIX = "com.dralerio.tembangkenanganoffline.Audio628253.PlaylistManager.";

    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    static final String EXTRA_FILENAME = "com.dralerio.tembangkenanganoffline"
            + ".PlaylistManager.extra.FILENAME";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dralerio.tembangkenanganoffline"
            + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_TITLES_RES_ID = "com.dralerio.tembangkenanganoffline"
            + ".PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dralerio.tembangkenanganoffline"
            + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_FILES_RES_ID = "com.dralerio.tembangkenanganoffline"
            + ".PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.dralerio.tembangkenanganoffline"
            + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_STATUS = "com.dralerio.tembangkenanganoffline"
            + ".PlaylistManager.extra.STATUS";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.dralerio.tembangkenanganoffline"
            + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.dralerio.tembangkenanganoffline"
            + ".PlaylistManager.extra.PLAYLIST_ID";

    /**
     * These actions are sent only through LocalBroadcastManager, so receivers must register with
     * the local manager of the same process to see them.
     */
    static final String BROAD_ACTION_PREFIX = "com.dralerio.tembangkenanganoffline"
            + ".Audio628253.PlaylistManager.broadcast.";
    static final String BROAD_PLAYLIST_LOADED = BROAD_ACTION_PREFIX + "PLAYLIST_LOADED";
    static final String BROAD_PLAYLIST_NOT_LOADED = BROAD_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROAD_PLAYLIST_EXPANDED = BROAD_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROAD_PLAYLIST_SAVED = BROAD_ACTION_PREFIX + "PLAYLIST_SAVED";
    static final String BROAD_ERROR = BROAD_ACTION_PREFIX + "ERROR";

    /**
     * Static so the playlist outlives this service instance and can be read and replaced through
     * the static accessors; it is replaced only after a successful load or expansion, or through
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * The loader, expander, status and cancel flag are volatile because onStartCommand and
     * onDestroy write them on the main thread while onHandleIntent reads them on the worker
     * thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    public Audio628253_PlaylistManager() {
        super("Audio628253_PlaylistManager");
    }

    /**
     * Passes a max age of 0, which loadPlaylist treats as no age limit, overriding the one-day
     * default onHandleIntent uses when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio628253_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the read playlist only when the file opens without cancel or failure and is young
     * enough; every other path sets a status explaining why and returns null. On success
     * AudioService is told before the caller publishes the playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            Playlist playlist = null;
            try {
                // Taken before open so the time spent opening the file does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    // The loader's timestamp is read after open; a timestamp later than now gives
                    // a negative age, which is rejected unless the age limit is off.
                    long age = now - playlistLoader.timestamp;
                    // A non-positive max age accepts a playlist of any age
                    if (maxAgeMilliSecs <= 0 || (age >= 0) && (age <= maxAgeMilliSecs)) {
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else {
                    // The loader's own cancel state is checked first, so a cancel during open is
                    // reported as CANCELLED_LOADING rather than as a load error.
                    setStatus(playlistLoader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }
        return null;
    }

    /**
     * Reads the status persisted by writeStatus under the same preferences name and key, returning
     * UNKNOWN when nothing was stored. Enum valueOf throws IllegalArgumentException if the stored
     * text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences
                = contextWrapper.getSharedPreferences("com.dralerio.tembangkenanganoffline"
                + ".Audio628253.PlaylistManager", 0);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPackagePrefix() {
        return "com.dralerio.tembangkenanganoffline" + ".Audio628253.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null or empty filename or a null playlist skips straight to ERROR_SAVING; an IOException
     * from save falls through to the same error path. Only a completed save reports SAVED and
     * broadcasts the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change is written to preferences as well, which is what lets the static
     * is-loading, is-saving and is-expanding checks see it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROAD_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences
                = getSharedPreferences("com.dralerio.tembangkenanganoffline"
                + ".Audio628253.PlaylistManager", 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is on disk before the worker goes
                // on to its next step or broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so callers must set the failure status before calling;
     * filename and playlist id are added only when given.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROAD_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status, so it reflects the last state written by any instance of this
     * service, not just a live one.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is left alone, so a write already under way is
        // not marked cancelled; the expander is cancelled regardless.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day: a file whose timestamp is 25 hours old
                // gives an age of 90,000,000 ms, over 86,400,000, so the status becomes STALE and
                // PLAYLIST_NOT_LOADED is sent with STATUS set to STALE.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked after the load returns and wins over a loaded
                    // playlist, so a cancel arriving mid-load is reported even if reading
                    // finished.
                    if (cancelled
                            || playlistLoader != null && playlistLoader.isCancelled()
                            || playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROAD_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before broadcasting so receivers
                            // that call getCurrentPlaylist see the new one.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Reached for STALE, NOT_FOUND and load errors; the status extra tells
                        // receivers which case applied.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROAD_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy keeps this expansion working on one playlist even if the static
                // field is replaced meanwhile.
                Playlist currentPlaylist = Audio628253_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    String currentPlaylistId = currentPlaylist.id;
                    Playlist expandedPlaylist = null;
                    // A missing resource id extra leaves 0, which is not a valid resource id, so
                    // callers must supply all four arrays.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so saving is then attempted and ends in
                    // ERROR_SAVING from savePlaylist's null check.
                    boolean write = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(
                                    currentPlaylist.id,
                                    currentPlaylist.ownerClassName);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The expanded playlist inherits folder, repeat mode and shuffle
                                // mode from the current one, and the expander gets this service as
                                // its context.
                                playlistExpander.folder = currentPlaylist.folder;
                                playlistExpander.repeatMode = currentPlaylist.repeatMode;
                                playlistExpander.shuffleMode = currentPlaylist.shuffleMode;
                                playlistExpander.context = this;
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel seen on the expander takes precedence over its result, so even a
                    // built playlist is discarded and reported as CANCELLED_EXPANDING.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROAD_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced only after AudioService has been told and before the
                                // broadcast, so receivers read the expanded playlist.
                                Audio628253_PlaylistManager.currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // Saving runs after the EXPANDED broadcast, so receivers see EXPANDED
                            // first and then either PLAYLIST_SAVED or an error.
                            if (write) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, currentPlaylistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; this earlier write covers the case where
                // it rejects its input before doing so.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    // The loader is cancelled by setting its state directly, while the expander
                    // exposes a cancel method.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
