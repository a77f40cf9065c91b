/*
 * Tests for the Audio597120 screen, run the same way through the ScreenDriver base: open, act
 * through clicks and menus, then check the views against the host's audio service, cache and
 * action log. Some tests save a two-row playlist first, so the screen loads it instead of its
 * default four-row list. The live-stream tests point rows at the base URL from serve(), set the
 * page body through statusPage and count fetches with statusRequests.
 */
package com.dralerio.tembangkenanganoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/**
 * The jobs of the screen Audio597120, as Robolectric builds it with its services running.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio597120Test extends ScreenDriver<Audio597120> {
    /**
     * Joined with action names to match entries in host.handled.
     */
    private static final String PREFIX = "com.dralerio.tembangkenanganoffline.";

    public Audio597120Test() {
        super(Audio597120.class, "Audio597120/playlist_2");
    }

    /** Saves a list for the screen as its manager would; row i is titled "Row i". */
    private void saveList(String[] uris, String[] types) throws Exception {
        // Titles and descriptions are fixed per index. uris and types must therefore hold exactly
        // two entries, one for each row.
        saveList(uris, new String[] {"Row 0", "Row 1"}, new String[] {"About row 0", "About row 1"}, types);
    }

    @Test
    public void firstStartExpandsAndSavesTheListAndShowsItThenTheNextStartLoadsIt() throws Exception {
        open();
        assertEquals("Tembang Kenangan 4", screen.getTitle().toString());
        // A first start with no saved list expands the default four rows and saves them to
        // Audio597120_playlist.json.
        assertEquals(4, rows().getChildCount());
        assertEquals("Tembang 597120 4", ((TextView) rows().getChildAt(3).findViewById(R.id.title_text)).getText());
        assertEquals("No track", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertTrue(host.handled.contains(PREFIX + "Audio597120.PlaylistManager.action.EXPAND"));
        assertTrue(new File(host.app.getFilesDir(), "Audio597120_playlist.json").exists());

        close();
        // Clearing the log before reopening shows that the second start loads the file and does
        // not expand.
        host.handled.clear();
        open();
        assertEquals(4, rows().getChildCount());
        assertTrue(host.handled.contains(PREFIX + "Audio597120.PlaylistManager.action.LOAD"));
        assertFalse(host.handled.contains(PREFIX + "Audio597120.PlaylistManager.action.EXPAND"));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() throws Exception {
        open();
        // The row is clicked directly, and host.run() lets the service start the track before the
        // checks.
        rows().getChildAt(1).performClick();
        host.run();
        assertTrue(host.audio.isPlaying());
        assertEquals("Tembang 597120 2", text(R.id.track_title));
        // "0:10" is the ten-second length of the played track.
        assertEquals("0:10", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        assertTrue(host.audio.isPaused());
        // After 600 ms in pause the current-time label is INVISIBLE, and play makes it VISIBLE
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        assertTrue(host.audio.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(R.id.next);
        assertEquals("Tembang 597120 3", text(R.id.track_title));
        // From track 3, two steps back reach track 1.
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Tembang 597120 1", text(R.id.track_title));

        menu(R.id.stop);
        assertTrue(host.audio.isStopped());
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenusSetAndSaveTheModes() throws Exception {
        open();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // One press of the repeat indicator sets ONE_TRACK, and the menu item then switches it to
        // ALL_TRACKS.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());

        // Both modes are saved, so after reopening they are read back from the audio service and
        // its playlist.
        close();
        open();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
    }

    @Test
    public void optionsShareWhatPlaysRefreshTheListAndGoToTheTrack() throws Exception {
        open();
        // Row 0 is made the current track so the options share has a title to send.
        rows().getChildAt(0).performClick();
        host.run();
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tembang 597120 1", share.getStringExtra(Intent.EXTRA_TEXT));

        host.handled.clear();
        // A refresh expands the list again and still shows four rows.
        menu(R.id.refresh);
        assertTrue(host.handled.contains(PREFIX + "Audio597120.PlaylistManager.action.EXPAND"));
        assertEquals(4, rows().getChildCount());

        // After the refresh the screen reports no current track.
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOfARow() throws Exception {
        open();
        // The row's share sends the third row's title.
        contextMenu(4, 2);
        assertEquals("Listening to Tembang 597120 3", shadowOf(screen).getNextStartedActivity()
                .getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfAnAssetAndOfAFileWithAYearAndTheErrorToastWithoutATrack() throws Exception {
        String song = "http://127.0.0.1:1/song.mp3";
        // Tags are registered under the exact URI saved for row 1.
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_YEAR, "1985");
        saveList(new String[] {"track_1.ogg", song}, new String[] {"ASSET", "REMOTE"});
        open();

        // The asset row has no year, so the year view is GONE, while the title and description
        // come from the list.
        Dialog dialog = trackInfo(0);
        assertEquals("Row 0", text(dialog, R.id.title_text));
        assertEquals("About row 0", text(dialog, R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.year_text).getVisibility());

        // For the file row the title stays the item title, and the artist appears in its own view.
        dialog = trackInfo(1);
        assertEquals("Row 1", text(dialog, R.id.title_text));
        assertEquals("Singer", text(dialog, R.id.artist_text));
        assertEquals("1985", text(dialog, R.id.year_text));
        assertEquals("About row 1", text(dialog, R.id.description_text));

        // Dialog 3 shown with no track asked for gives up with a toast.
        screen.showDialog(3);
        host.run();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liveStreamInfoShowsListenersAndABadPageIsNotAskedForAgain() throws Exception {
        statusPage = "<html>Not a status page</html>";
        String base = serve();
        saveList(new String[] {base + "bad", base + "live"}, new String[] {"LIVE_STREAM", "LIVE_STREAM"});
        open();

        // The bad page is fetched once. The second request for the same row's info asks nothing
        // more, which leaves statusRequests at 1.
        assertEquals("Row 0", text(trackInfo(0), R.id.title_text));
        assertEquals("Row 0", text(trackInfo(0), R.id.title_text));
        assertEquals(1, statusRequests.get());

        // In this list, the first field shows as listeners and the fifth as unique listeners. The
        // last field is added to the title after a blank line.
        statusPage = "<html><body>3,1,10,100,7,128,Artist - Song</body></html>";
        Dialog dialog = trackInfo(1);
        // The new row causes one new fetch, making two in all.
        assertEquals(2, statusRequests.get());
        assertEquals("Row 1\n\nArtist - Song", text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith("Stream is online\nListeners: 3 (7 unique)"));
    }

    @Test
    public void ringtoneIsCopiedAndSetButNotForALiveStream() throws Exception {
        // Sets up whatever the ringtone step needs, so it runs without the permission dialog.
        allowRingtones();
        saveList(new String[] {"track_1.ogg", "http://127.0.0.1:1/live"}, new String[] {"ASSET", "LIVE_STREAM"});
        open();

        contextMenu(1, 0);
        assertRingtoneIsACopyOf("track_1.ogg");

        // The live row is row 1 here, and it only gets a toast.
        contextMenu(3, 1);
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theCacheIsBoundAndSyncedWithTheList() throws Exception {
        open();
        // Marks a track PLAYING while nothing plays.
        host.cache.setItemState("track_2.ogg", CacheItem.CacheState.PLAYING);
        controller.pause().stop();
        // Restarting the stopped screen syncs the cache with the list, which turns the stale mark
        // into STOPPED.
        controller.restart();
        host.run();

        assertEquals(CacheItem.CacheState.STOPPED, host.cache.getCacheItem("track_2.ogg").state);
    }
}
