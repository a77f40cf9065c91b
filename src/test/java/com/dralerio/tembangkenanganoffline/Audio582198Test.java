/*
 * Drives the screen Audio582198 under Robolectric through the ScreenDriver helpers and checks its
 * views, toasts, started activities, service state and files. It repeats the first screen's
 * checks, and also covers the time label blinking while paused, the AutoPlayTrack launch extra,
 * and pause and stop from the row menu. It further tests track info from file tags and from a
 * status page, and a cache that keeps a downloaded file. The row menu is reached with contextMenu,
 * whose second number is the zero-based row.
 */
package com.dralerio.tembangkenanganoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/**
 * The jobs of the screen Audio582198, as Robolectric builds it with its services running.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio582198Test extends ScreenDriver<Audio582198> {
    /**
     * Prefix of the action names the services record in host.handled.
     */
    private static final String PREFIX = "com.dralerio.tembangkenanganoffline.";

    public Audio582198Test() {
        super(Audio582198.class, "Audio582198/playlist_1");
    }

    /** Whether the time label is hidden at some moment of the next 1.2 s. */
    private boolean timeBlinks() {
        // Four samples 300 ms apart cover 1.2 s; one hidden sample is enough, so a label that
        // stays visible gives false.
        boolean hidden = false;
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            hidden |= screen.findViewById(R.id.time_current).getVisibility() != View.VISIBLE;
        }
        return hidden;
    }

    /** Saves a list for the screen as its manager would: an asset, a remote file, a live stream. */
    private void saveList(String file, String live) throws Exception {
        // Rows 0, 1 and 2 keep this order in every test; only the file and live stream uris vary.
        saveList(new String[] {"track_1.ogg", file, live}, new String[] {"Song", "File", "Radio"},
                new String[] {"", "", ""}, new String[] {"ASSET", "REMOTE", "LIVE_STREAM"});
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

        // Cleared so the second open is judged on its own actions; this time the saved JSON file
        // is loaded.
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
        // While the track plays, the label must stay visible through all four samples.
        assertFalse(timeBlinks());

        // The row menu pauses and stops only the current track.
        contextMenu(16, 0);
        // Row 0 is not the current track (row 1 is), so its pause does nothing.
        assertTrue(host.audio.isPlaying());
        // Row 1 is current, so its pause takes effect and the label starts to blink.
        contextMenu(16, 1);
        assertTrue(host.audio.isPaused());
        assertTrue(timeBlinks());
        click(R.id.play);
        assertTrue(host.audio.isPlaying());
        assertFalse(timeBlinks());

        // Next moves from track 2 to 3; two steps back reach track 1, now row 0 and current, which
        // the row-menu stop then acts on.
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
        // The screen is stopped while the track keeps playing, and the pause action is sent
        // straight to AudioService. Only then is the screen brought back, so it must pick up the
        // paused state on its own.
        controller.pause().stop();
        host.app.startService(new Intent(host.audio.getPauseAction(), null, host.app, AudioService.class));
        host.run();
        controller.restart().resume();
        host.run();
        assertTrue(timeBlinks());
    }

    @Test
    public void aRequestedTrackPlaysOnlyWhenTheServiceIsStopped() throws Exception {
        // AutoPlayTrack 1 asks for the second track, titled 2.
        Intent autoPlay = new Intent(host.app, Audio582198.class).putExtra("AutoPlayTrack", 1);
        open(autoPlay);
        assertTrue(host.audio.isPlaying());
        assertEquals("Tembang 582198 2", host.audio.getCurrentItem().title);

        // Playing this list already: the request does not break in.
        tapRow(0);
        // The same request after tapping row 0 leaves track 1 playing.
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

        // Reopened without close; the modes are read back from the playlist and the service.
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
        assertEquals("Tembang 582198 1", dialogText(R.id.title_text));
        assertEquals("A short placeholder tone", dialogText(R.id.description_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());

        // Asked with no track to look up.
        screen.showDialog(3);
        // host.run() lets the lookup finish so its failure toast is shown.
        host.run();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsAFilesTagsAndAsksABadStatusPageOnce() throws Exception {
        String song = "http://127.0.0.1/song.mp3";
        // Robolectric's metadata shadow returns these tags for this uri; no title is added, so
        // only artist, album and year are checked.
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_YEAR, "1975");
        // The live stream points at the test server, whose status page requests are counted in
        // statusRequests.
        saveList(song, serve() + "live");
        open(null);

        // Row 1 is the remote file with the tags above.
        trackInfo(1);
        assertEquals("Singer", dialogText(R.id.artist_text));
        assertEquals("Album", dialogText(R.id.album_text));
        assertEquals("1975", dialogText(R.id.year_text));

        // The status page is not found: it is asked for once, the dialog is shown each time.
        trackInfo(2);
        // With no status page, the dialog falls back to the item's own title.
        assertEquals("Radio", dialogText(R.id.title_text));
        trackInfo(2);
        assertEquals("Radio", dialogText(R.id.title_text));
        // Two dialogs but one request: the failed lookup is not repeated.
        assertEquals(1, statusRequests.get());
    }

    @Test
    public void ringtoneIsCopiedAndSetButNotForALiveStream() throws Exception {
        allowRingtones();
        // Neither remote uri is reached here, because only the asset row 0 and the live row 2 are
        // used.
        saveList("http://127.0.0.1:1/song.mp3", "http://127.0.0.1:1/live");
        open(null);

        contextMenu(1, 0);
        assertRingtoneIsACopyOf("track_1.ogg");

        // Row 2 is the live stream, refused with a toast.
        contextMenu(3, 2);
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOfARowAndTheErrorPathsItChecks() throws Exception {
        // Before the services have run, next finds no list.
        buildScreen(null);
        screen.findViewById(R.id.next).performClick();
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
        host.run();

        // Row 2 is the third track, so its title ends in 3.
        contextMenu(4, 2);
        assertEquals("Listening to Tembang 582198 3", shadowOf(screen).getNextStartedActivity()
                .getStringExtra(Intent.EXTRA_TEXT));
        // Row 99 lies past the four rows.
        contextMenu(4, 99);
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theCacheIsBoundAndSyncedWithTheList() throws Exception {
        connectWifi();
        open(null);
        // track_1 was downloaded to a file of its own name; track_2 is still marked as playing.
        File file = new File(host.cache.getCacheDirectory(), "cached-1.ogg");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        AudioCacheService.getCache("audio_cache.dat").setPath("track_1.ogg", file.getPath());
        host.cache.setItemDownloaded("track_1.ogg", true);
        host.cache.setItemState("track_2.ogg", CacheItem.CacheState.PLAYING);
        // Stopping and restarting the screen makes it bind the cache again and sync it with the
        // list; track_2, marked playing but not playing, must come back STOPPED.
        controller.pause().stop();
        controller.restart();
        host.run();

        assertTrue(host.cache.getCacheItem("track_1.ogg").downloaded);
        assertEquals(CacheItem.CacheState.STOPPED, host.cache.getCacheItem("track_2.ogg").state);
    }
}
