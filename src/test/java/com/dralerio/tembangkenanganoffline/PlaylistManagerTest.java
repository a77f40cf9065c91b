/*
 * Runs Audio582181_PlaylistManager one intent at a time, each in a new instance, and checks the
 * broadcasts it sends; the last part of each action names the outcome. The manager keeps its list
 * in static state, so tests hand it a list with setCurrentPlaylist and read the result with
 * getCurrentPlaylist. SAVE writes the list to FILE in the app's files folder and LOAD reads it
 * back, so a test can save, load and compare. staleOrMissingFileIsNotLoaded also edits that file
 * directly to age it.
 */
package com.dralerio.tembangkenanganoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The PlaylistManagers driven by the intents a screen sends them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action names carry the screen's name; extra keys use the shorter PlaylistManager prefix.
     */
    private static final String ACTION = "com.dralerio.tembangkenanganoffline.Audio582181.PlaylistManager.action.";
    private static final String EXTRA = "com.dralerio.tembangkenanganoffline.PlaylistManager.extra.";
    private static final String FILE = "Audio582181_playlist.json";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();

    /** Runs one intent through a new manager, as Android would, and returns its broadcasts. */
    private List<Intent> run(Intent intent) {
        received.clear();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction("com.dralerio.tembangkenanganoffline.Audio582181.PlaylistManager.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                received.add(i);
            }
        };
        // The receiver is registered only for this one run, so broadcasts from other runs are
        // never collected.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // handleIntent runs the intent synchronously; the idle then delivers the broadcasts it
        // posted.
        Robolectric.buildIntentService(Audio582181_PlaylistManager.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        return received;
    }

    private static String suffix(Intent intent) {
        // Keeps the text after the last '.', so an action ending in .broadcast.PLAYLIST_SAVED
        // gives "PLAYLIST_SAVED".
        return intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
    }

    /**
     * maxAge is in milliseconds; the tests pass 86400000, one day.
     */
    private Intent load(long maxAge) {
        Intent intent = new Intent(ACTION + "LOAD", null, context, Audio582181_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    private Playlist fromResources() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.folder = "Audio582181/playlist_0";
        return expander.fromResources(context, R.array.Audio582181_track_files, R.array.Audio582181_track_titles,
                R.array.Audio582181_track_descriptions, R.array.Audio582181_track_types).build();
    }

    private void save(Playlist playlist) {
        // SAVE writes the manager's current list, so the list is set first; the first broadcast
        // must then be PLAYLIST_SAVED.
        Audio582181_PlaylistManager.setCurrentPlaylist(playlist);
        Intent intent = new Intent(ACTION + "SAVE", null, context, Audio582181_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        assertEquals("PLAYLIST_SAVED", suffix(run(intent).get(0)));
    }

    @Test
    public void expandReplacesTheListRowByItsEntriesAndSaves() {
        // An empty list that has only a folder and a repeat mode, to check that expanding keeps
        // both.
        Playlist.PlaylistExpander placeholder = new Playlist.PlaylistExpander(context);
        placeholder.folder = "Audio582181/playlist_0";
        placeholder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Audio582181_PlaylistManager.setCurrentPlaylist(placeholder.build());
        Intent intent = new Intent(ACTION + "EXPAND", null, context, Audio582181_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio582181_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio582181_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio582181_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio582181_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        // With this flag one intent both expands and saves, giving EXPANDED then SAVED, in that
        // order.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);

        List<Intent> broadcasts = run(intent);
        assertEquals("PLAYLIST_EXPANDED", suffix(broadcasts.get(0)));
        assertEquals("PLAYLIST_SAVED", suffix(broadcasts.get(1)));
        Playlist expanded = Audio582181_PlaylistManager.getCurrentPlaylist();
        // The id the broadcast reports is the context's class name, the same as the placeholder
        // built from this context.
        assertEquals(context.getClass().getName(), broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        // Four entries here, against three from fromResources in the next test, whose third row
        // stays a PLAYLIST row: expanding replaces that row by its entries.
        assertEquals(4, expanded.size());
        assertEquals("track_3.ogg", expanded.getItemUri(2));
        assertEquals("Tembang 582181 4", expanded.getItem(3).title);
        assertEquals(AudioItem.TrackType.ASSET, expanded.getItem(3).type);
        assertEquals("Audio582181/playlist_0", expanded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
        // The saved status is read back through the application context.
        assertEquals(PlaylistStatus.SAVED, Audio582181_PlaylistManager.readStatus((android.content.ContextWrapper) context));
    }

    @Test
    public void saveThenLoadGivesTheSameListIndexAndModes() {
        Playlist playlist = fromResources();
        playlist.setCurrentIndex(1);
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        save(playlist);

        List<Intent> broadcasts = run(load(86400000L));
        assertEquals("PLAYLIST_LOADED", suffix(broadcasts.get(0)));
        Playlist loaded = Audio582181_PlaylistManager.getCurrentPlaylist();
        // The loaded list is a new object read from the file, yet it carries the same id, entries,
        // index and modes.
        assertNotSame(playlist, loaded);
        assertEquals(playlist.id, loaded.id);
        assertEquals(3, loaded.size());
        assertEquals(AudioItem.TrackType.PLAYLIST, loaded.getItem(2).type);
        assertEquals(true, loaded.getItem(1).isSameTrack(playlist.getItem(1)));
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
    }

    @Test
    public void staleOrMissingFileIsNotLoaded() throws Exception {
        // Before any save the file doesn't exist, so the status is NOT_FOUND rather than STALE.
        Intent missing = run(load(86400000L)).get(0);
        assertEquals("PLAYLIST_NOT_LOADED", suffix(missing));
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        save(fromResources());
        // Saved two days ago.
        Path file = context.getFileStreamPath(FILE).toPath();
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file), "UTF-8"));
        // Moves the saved time back two days: an age of about 172800000 ms exceeds the one-day
        // limit of 86400000, so the status is STALE.
        json.put("timestamp", json.getLong("timestamp") - 2 * 86400000L);
        Files.write(file, json.toString().getBytes("UTF-8"));
        Intent stale = run(load(86400000L)).get(0);
        assertEquals("PLAYLIST_NOT_LOADED", suffix(stale));
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
    }
}
