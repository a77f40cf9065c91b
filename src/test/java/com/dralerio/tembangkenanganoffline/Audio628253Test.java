/*
 * Tests for the Audio628253 screen through the ScreenDriver base. Before each test, setUp starts
 * the server from serve(), so saved rows can point at it. The open(int) overload adds the
 * AutoPlayTrack extra, and saveList stores a three-row list of asset, remote file and live stream.
 * The tests cover first start, playback controls and per-row context actions, auto-play, modes,
 * sharing and refresh, track info for each row type, a dialog restored after recreation, ringtones
 * and the download cache.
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/**
 * The jobs of the screen Audio628253, as Robolectric builds it with its services running.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio628253Test extends ScreenDriver<Audio628253> {
    /**
     * Unlike the other screens' tests, this prefix already includes the manager, so only
     * "action.EXPAND" or "action.LOAD" is added.
     */
    private static final String PREFIX = "com.dralerio.tembangkenanganoffline.Audio628253.PlaylistManager.";

    private String base;

    public Audio628253Test() {
        super(Audio628253.class, "Audio628253/playlist_4");
    }

    @Before
    public void setUp() throws Exception {
        // Each test gets its own base URL, which both the saved URIs and the registered tags rely
        // on.
        base = serve();
    }

    /** Opens the screen, asked to play a track when autoPlay >= 0, and runs what it starts. */
    private void open(int autoPlay) throws Exception {
        Intent intent = new Intent(host.app, Audio628253.class);
        // A negative autoPlay sends the intent without the extra, so nothing is asked to play.
        open(autoPlay >= 0 ? intent.putExtra("AutoPlayTrack", autoPlay) : intent);
    }

    /** Saves a list for the screen as its manager would: an asset, a remote file, a live stream. */
    private void saveList() throws Exception {
        // Parallel arrays: row 0 is the asset with the description "A tone", row 1 is base +
        // "song.mp3", row 2 is base + "live".
        saveList(new String[] {"track_1.ogg", base + "song.mp3", base + "live"},
                new String[] {"Song", "Remote", "Radio"}, new String[] {"A tone", "", ""},
                new String[] {"ASSET", "REMOTE", "LIVE_STREAM"});
    }

    @Test
    public void firstStartExpandsAndSavesTheListAndTheNextLoadsIt() throws Exception {
        open(-1);
        assertEquals("Tembang Kenangan 5", screen.getTitle().toString());
        assertEquals("Tembang 628253 4", ((TextView) rows().getChildAt(3).findViewById(R.id.title_text)).getText());
        assertEquals("No track", text(R.id.track_title));
        // With no saved file the first start expands the list and writes
        // Audio628253_playlist.json.
        assertTrue(host.handled.contains(PREFIX + "action.EXPAND"));
        assertTrue(new File(host.app.getFilesDir(), "Audio628253_playlist.json").exists());

        close();
        // Clearing the log before reopening shows that the second start loads the file.
        host.handled.clear();
        open(-1);
        assertEquals(4, rows().getChildCount());
        assertTrue(host.handled.contains(PREFIX + "action.LOAD"));
        assertFalse(host.handled.contains(PREFIX + "action.EXPAND"));
    }

    @Test
    public void tappingARowPlaysItTheControlsFollowAndTheRowMenuActsOnTheCurrentTrack() throws Exception {
        open(-1);
        tapRow(1);
        assertTrue(host.audio.isPlaying());
        assertEquals("Tembang 628253 2", text(R.id.track_title));
        // "0:10" is the ten-second length of the played track.
        assertEquals("0:10", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        assertTrue(host.audio.isPaused());
        // After 600 ms in pause the current-time label is INVISIBLE, and play shows it again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertTrue(host.audio.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(R.id.next);
        assertEquals("Tembang 628253 3", text(R.id.track_title));
        // Two steps back from track 3 make row 0 the current track.
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Tembang 628253 1", text(R.id.track_title));

        // Pause (16), restart (18) and stop (17) of a row act only when it is the current track.
        contextMenu(16, 1);
        // Row 1 is not the current track, so this pause does nothing. The pause on row 0 then
        // takes effect.
        contextMenu(16, 0);
        assertTrue(host.audio.isPaused());
        // Seeking to 5000 ms first shows that the restart on row 0 brings the position back to 0.
        host.audio.seekTo(5000);
        contextMenu(18, 0);
        assertEquals(0, host.audio.getPosition());
        contextMenu(17, 1);
        assertTrue(host.audio.isPaused());
        contextMenu(17, 0);
        assertTrue(host.audio.isStopped());
    }

    @Test
    public void autoPlayTrackPlaysWhenStoppedButLeavesThisListPaused() throws Exception {
        // With the service stopped, the extra 1 plays the second row.
        open(1);
        assertTrue(host.audio.isPlaying());
        assertEquals("Tembang 628253 2", text(R.id.track_title));

        click(R.id.pause);
        close();
        // While paused, the extra 2 is not acted on: the service stays paused on the second row.
        open(2);
        assertTrue(host.audio.isPaused());
        assertEquals("Tembang 628253 2", host.audio.getNowPlayingText());
    }

    @Test
    public void shuffleAndRepeatButtonsSetAndSaveTheModes() throws Exception {
        open(-1);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
        // Both modes are read from the audio service before and after reopening.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());

        close();
        open(-1);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
    }

    @Test
    public void shareOfARowAndOptionsShareWhatPlaysRefreshGoToTheTrackAndStop() throws Exception {
        open(-1);
        contextMenu(4, 2);
        assertEquals("Listening to Tembang 628253 3", shadowOf(screen).getNextStartedActivity()
                .getStringExtra(Intent.EXTRA_TEXT));
        // An index past the last row gives a toast instead of a share.
        contextMenu(4, 99);
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());

        tapRow(0);
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tembang 628253 1", share.getStringExtra(Intent.EXTRA_TEXT));

        host.handled.clear();
        // The item is sent directly so its action view can be checked. It is expanded while the
        // refresh runs and collapsed once host.run() finishes it.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        host.run();
        assertFalse(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        assertTrue(host.handled.contains(PREFIX + "action.EXPAND"));
        assertEquals(4, rows().getChildCount());

        // After the refresh there is no current track, and stop then leaves the service stopped.
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        menu(R.id.stop);
        assertTrue(host.audio.isStopped());
    }

    @Test
    public void trackInfoShowsFileTagsAssetTextAndLiveListenersAndAsksNoBadPageAgain() throws Exception {
        // All three tags are keyed on the exact URI of row 1.
        ShadowMediaMetadataRetriever.addMetadata(base + "song.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(base + "song.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(base + "song.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "1975");
        saveList();
        open(-1);
        trackInfo(1);
        // Here the title is the item title alone, and the artist, album and year fill their own
        // views.
        assertEquals("Remote", dialogText(R.id.title_text));
        assertEquals("Singer Album 1975", dialogText(R.id.artist_text) + " " + dialogText(R.id.album_text)
                + " " + dialogText(R.id.year_text));
        trackInfo(0);
        assertEquals("Song", dialogText(R.id.title_text));
        assertEquals("A tone", dialogText(R.id.description_text));
        // The asset row has no tags, so the artist view is GONE.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());

        // In this list, the first field shows as listeners and the fifth as unique listeners. The
        // last field is added to the title after a blank line.
        statusPage = "<html><body>3,1,10,100,7,128,Artist - Song</body></html>";
        trackInfo(2);
        // The title may use the platform line separator, so it is normalised to "\n" before
        // comparing.
        assertEquals("Radio\n\nArtist - Song", dialogText(R.id.title_text).replace(System.lineSeparator(), "\n"));
        assertTrue(dialogText(R.id.shoutcast_text).contains("Listeners: 3 (7 unique)"));
        // With no page to serve, the next request fails. The third request then fetches nothing,
        // so there are two requests in all and the title falls back to "Radio".
        statusPage = null;
        trackInfo(2);
        trackInfo(2);
        assertEquals(2, statusRequests.get());
        assertEquals("Radio", dialogText(R.id.title_text));

        // A progress dialog restored without its track gives up with a toast.
        screen.showDialog(3);
        host.run();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void assetTrackInfoAskedForBeforeARotationIsShownWhileTheListStillLoads() throws Exception {
        saveList();
        open(-1);
        // An executor that drops tasks keeps the info request for row 0 from running before the
        // screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        RoboMenuItem info = new RoboMenuItem(0);
        // Group 6 with item id 0 asks for track info on row 0, as the asset's description shown
        // later confirms.
        info.setGroupId(6);
        screen.onContextItemSelected(info);
        // Restoring an inline executor lets the tasks started after recreation run at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        screen = controller.recreate().get();
        // Android restores the progress dialog before the list is loaded again; Robolectric does not.
        screen.showDialog(3);
        host.run();
        // The info is found even though the dialog came back before the list was loaded again.
        assertEquals("A tone", dialogText(R.id.description_text));
    }

    @Test
    public void ringtoneIsCopiedAndSetButNotForALiveStream() throws Exception {
        // Sets up whatever the ringtone step needs, so it copies and sets the asset directly.
        allowRingtones();
        saveList();
        open(-1);

        contextMenu(1, 0);
        assertRingtoneIsACopyOf("track_1.ogg");
        contextMenu(3, 2);
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theCacheIsBoundAndSyncedWithTheList() throws Exception {
        // Wi-Fi is connected before the remote row is downloaded.
        connectWifi();
        saveList();
        open(-1);
        String remote = base + "song.mp3";
        // The download of row 1 stores the file at the cache's path for its URI.
        contextMenu(12, 1);
        assertTrue(new File(host.cache.getItemPath(remote)).exists());
        host.cache.setItemState("track_1.ogg", CacheItem.CacheState.PLAYING);

        // A restart syncs: the downloaded file is kept, a stale PLAYING mark is stopped.
        controller.pause().stop().restart();
        host.run();
        assertTrue(host.cache.isDownloaded(remote));
        assertEquals(CacheItem.CacheState.STOPPED, host.cache.getCacheItem("track_1.ogg").state);
        // Removing the download of row 1 clears the cache's downloaded state.
        contextMenu(19, 1);
        assertFalse(host.cache.isDownloaded(remote));
    }
}
