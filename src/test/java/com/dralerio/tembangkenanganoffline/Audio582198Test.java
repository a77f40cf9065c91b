package com.dralerio.tembangkenanganoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The jobs of the screen Audio582198, as Robolectric builds it with its services running.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio582198Test {
    private static final String PREFIX = "com.dralerio.tembangkenanganoffline.";
    private static final String FOLDER = "Audio582198/playlist_1";

    private ServiceHost host;
    private ActivityController<Audio582198> controller;
    private Audio582198 screen;

    @Before
    public void setUp() {
        host = new ServiceHost();
    }

    @After
    public void tearDown() {
        close();
        host.close();
    }

    /** Ends the screen (which saves its list); its receivers leave the local broadcast manager. */
    private void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    /** Opens the screen with the given intent and runs what it starts until its list is shown. */
    private void open(Intent intent) throws Exception {
        close();
        controller = Robolectric.buildActivity(Audio582198.class, intent).setup();
        screen = controller.get();
        host.run();
    }

    private ViewGroup rows() {
        return (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Asks for a row's track info. Robolectric prepares a kept dialog only as it creates it. */
    private void trackInfo(int position) throws Exception {
        screen.removeDialog(2);
        contextMenu(6, position);
    }

    private String infoText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) throws Exception {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        host.run();
    }

    private void contextMenu(int group, int position) throws Exception {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.run();
    }

    private void tapRow(int position) throws Exception {
        rows().getChildAt(position).performClick();
        host.run();
    }

    /** Whether the time label is hidden at some moment of the next 1.2 s. */
    private boolean timeBlinks() {
        boolean hidden = false;
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            hidden |= screen.findViewById(R.id.time_current).getVisibility() != View.VISIBLE;
        }
        return hidden;
    }

    /** Saves a list for the screen as its manager would: an asset, a remote file, a live stream. */
    private void saveList(String file, String live) throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio582198.class.getName(),
                Audio582198.class.getName());
        expander.folder = FOLDER;
        Playlist list = expander.addTracks(new String[] {"track_1.ogg", file, live},
                new String[] {"Song", "File", "Radio"}, new String[] {"", "", ""},
                new String[] {"ASSET", "REMOTE", "LIVE_STREAM"}).build();
        new Playlist.PlaylistLoader(list).save(host.app, "Audio582198_playlist.json");
    }

    @Test
    public void firstStartExpandsAndSavesTheListTheNextLoadsIt() throws Exception {
        open(null);
        assertEquals("Tembang Kenangan 2", screen.getTitle().toString());
        assertEquals(4, rows().getChildCount());
        assertEquals("Tembang 582198 4", ((TextView) rows().getChildAt(3).findViewById(R.id.title_text)).getText());
        assertEquals("No track", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertTrue(host.handled.contains(PREFIX + "Audio582198.PlaylistManager.action.EXPAND"));
        assertTrue(new File(host.app.getFilesDir(), "Audio582198_playlist.json").exists());

        host.handled.clear();
        open(null);
        assertEquals(4, rows().getChildCount());
        assertTrue(host.handled.contains(PREFIX + "Audio582198.PlaylistManager.action.LOAD"));
        assertFalse(host.handled.contains(PREFIX + "Audio582198.PlaylistManager.action.EXPAND"));
    }

    @Test
    public void tappingARowPlaysItTheControlsFollowAndTheTimeBlinksWhilePaused() throws Exception {
        open(null);
        tapRow(1);
        assertTrue(host.audio.isPlaying());
        assertEquals("Tembang 582198 2", text(R.id.track_title));
        assertEquals("0:10", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertFalse(timeBlinks());

        // The row menu pauses and stops only the current track.
        contextMenu(16, 0);
        assertTrue(host.audio.isPlaying());
        contextMenu(16, 1);
        assertTrue(host.audio.isPaused());
        assertTrue(timeBlinks());
        click(R.id.play);
        assertTrue(host.audio.isPlaying());
        assertFalse(timeBlinks());

        click(R.id.next);
        assertEquals("Tembang 582198 3", text(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Tembang 582198 1", text(R.id.track_title));
        contextMenu(17, 0);
        assertTrue(host.audio.isStopped());
    }

    @Test
    public void theTimeBlinksOnAScreenThatComesBackToAPausedTrack() throws Exception {
        open(null);
        tapRow(0);
        controller.pause().stop();
        host.app.startService(new Intent(host.audio.getPauseAction(), null, host.app, AudioService.class));
        host.run();
        controller.restart().resume();
        host.run();
        assertTrue(timeBlinks());
    }

    @Test
    public void aRequestedTrackPlaysOnlyWhenTheServiceIsStopped() throws Exception {
        Intent autoPlay = new Intent(host.app, Audio582198.class).putExtra("AutoPlayTrack", 1);
        open(autoPlay);
        assertTrue(host.audio.isPlaying());
        assertEquals("Tembang 582198 2", host.audio.getCurrentItem().title);

        // Playing this list already: the request does not break in.
        tapRow(0);
        open(autoPlay);
        assertTrue(host.audio.isPlaying());
        assertEquals("Tembang 582198 1", host.audio.getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatButtonsSetAndSaveTheModes() throws Exception {
        open(null);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());

        open(null);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
    }

    @Test
    public void optionsShareWhatPlaysRefreshTheListAndGoToTheTrack() throws Exception {
        open(null);
        tapRow(0);
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tembang 582198 1", share.getStringExtra(Intent.EXTRA_TEXT));

        host.handled.clear();
        menu(R.id.refresh);
        assertTrue(host.handled.contains(PREFIX + "Audio582198.PlaylistManager.action.EXPAND"));
        assertEquals(4, rows().getChildCount());

        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTitleAndDescription() throws Exception {
        open(null);
        contextMenu(6, 0);
        assertEquals("Tembang 582198 1", infoText(R.id.title_text));
        assertEquals("A short placeholder tone", infoText(R.id.description_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());

        // Asked with no track to look up.
        screen.showDialog(3);
        host.run();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsAFilesTagsAndAsksABadStatusPageOnce() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicInteger asked = new AtomicInteger();
        server.createContext("/", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        String song = "http://127.0.0.1/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_YEAR, "1975");
        saveList(song, "http://127.0.0.1:" + server.getAddress().getPort() + "/live");
        open(null);

        trackInfo(1);
        assertEquals("Singer", infoText(R.id.artist_text));
        assertEquals("Album", infoText(R.id.album_text));
        assertEquals("1975", infoText(R.id.year_text));

        // The status page is not found: it is asked for once, the dialog is shown each time.
        trackInfo(2);
        assertEquals("Radio", infoText(R.id.title_text));
        trackInfo(2);
        assertEquals("Radio", infoText(R.id.title_text));
        server.stop(0);
        assertEquals(1, asked.get());
    }

    @Test
    public void ringtoneIsCopiedAndSetButNotForALiveStream() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_SETTINGS);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        saveList("http://127.0.0.1:1/song.mp3", "http://127.0.0.1:1/live");
        open(null);

        contextMenu(1, 0);
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE);
        try (InputStream copy = host.app.getContentResolver().openInputStream(ringtone)) {
            assertEquals(host.app.getAssets().openFd(FOLDER + "/track_1.ogg").getLength(), copy.readAllBytes().length);
        }

        contextMenu(3, 2);
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOfARowAndTheErrorPathsItChecks() throws Exception {
        controller = Robolectric.buildActivity(Audio582198.class).setup();
        screen = controller.get();
        screen.findViewById(R.id.next).performClick();
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
        host.run();

        contextMenu(4, 2);
        assertEquals("Listening to Tembang 582198 3", shadowOf(screen).getNextStartedActivity()
                .getStringExtra(Intent.EXTRA_TEXT));
        contextMenu(4, 99);
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theCacheIsBoundAndSyncedWithTheList() throws Exception {
        ConnectivityManager network = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        open(null);
        // track_1 was downloaded to a file of its own name; track_2 is still marked as playing.
        File file = new File(host.cache.getCacheDirectory(), "cached-1.ogg");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        AudioCacheService.getCache("audio_cache.dat").setPath("track_1.ogg", file.getPath());
        host.cache.setItemDownloaded("track_1.ogg", true);
        host.cache.setItemState("track_2.ogg", CacheItem.CacheState.PLAYING);
        controller.pause().stop();
        controller.restart();
        host.run();

        assertTrue(host.cache.getCacheItem("track_1.ogg").downloaded);
        assertEquals(CacheItem.CacheState.STOPPED, host.cache.getCacheItem("track_2.ogg").state);
    }
}
