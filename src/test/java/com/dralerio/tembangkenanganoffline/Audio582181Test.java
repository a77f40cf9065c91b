/*
 * Drives the first screen under Robolectric through the ScreenDriver helpers. open and close start
 * and end the screen; tapRow, click, menu and contextMenu act as a user would. host exposes the
 * application, the audio and cache services, and the actions they handled. Each test checks views,
 * toasts, started activities, service state, or files and sounds left behind. In contextMenu the
 * second number is the zero-based row, so contextMenu(4, 2) shares the third track.
 */
package com.dralerio.tembangkenanganoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;

/**
 * The jobs of the first screen, Audio582181, as Robolectric builds it with its services running.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio582181Test extends ScreenDriver<Audio582181> {
    /**
     * Handled action names are checked as this prefix plus the screen name,
     * ".PlaylistManager.action." and then LOAD or EXPAND.
     */
    private static final String PREFIX = "com.dralerio.tembangkenanganoffline.";

    public Audio582181Test() {
        super(Audio582181.class, "Audio582181/playlist_0");
    }

    /** Saves a list for the screen as its manager would: an asset, a live stream and a track served here. */
    private void saveListWithLiveStreamAndRemoteTrack() throws Exception {
        // Uris, titles, descriptions and types go in as parallel arrays, one entry per row in
        // order, so rows 0, 1 and 2 are the asset, the live stream and the served track.
        saveList(new String[] {"track_1.ogg", "http://127.0.0.1:1/live", serve() + "song.mp3"},
                new String[] {"Song", "Radio", "Remote"}, new String[] {"", "", ""},
                new String[] {"ASSET", "LIVE_STREAM", "REMOTE"});
    }

    @Test
    public void firstStartExpandsTheListAndShowsItWithTheControls() throws Exception {
        open();

        assertEquals("Tembang Kenangan 1", screen.getTitle().toString());
        // Row index 3 is the fourth row, and its title ends in 4: titles count from 1, rows from
        // 0.
        assertEquals(4, rows().getChildCount());
        assertEquals("Tembang 582181 4", ((TextView) rows().getChildAt(3).findViewById(R.id.title_text)).getText());
        // Nothing is current before a tap, so the placeholder title and the play button show.
        assertEquals("No track", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertTrue(host.handled.contains(PREFIX + "Audio582181.PlaylistManager.action.EXPAND"));
        // This saved file is what makes the next start load the list rather than expand it.
        assertTrue(new File(host.app.getFilesDir(), "Audio582181_playlist.json").exists());
    }

    @Test
    public void secondStartLoadsTheSavedList() throws Exception {
        open();
        close();
        // Cleared so the second open's actions are not mixed with the first's.
        host.handled.clear();

        open();

        assertEquals(4, rows().getChildCount());
        assertTrue(host.handled.contains(PREFIX + "Audio582181.PlaylistManager.action.LOAD"));
        assertFalse(host.handled.contains(PREFIX + "Audio582181.PlaylistManager.action.EXPAND"));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() throws Exception {
        open();
        // Row 1 is the second track, hence title 2.
        tapRow(1);
        assertTrue(host.audio.isPlaying());
        assertEquals("Tembang 582181 2", text(R.id.track_title));
        assertEquals("0:10", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        assertTrue(host.audio.isPaused());
        // 600 ms of main-looper time lets the paused time label reach a hidden moment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        assertTrue(host.audio.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        // Next goes from track 2 to 3; two steps back then land on track 1.
        click(R.id.next);
        assertEquals("Tembang 582181 3", text(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Tembang 582181 1", text(R.id.track_title));

        menu(R.id.stop);
        assertTrue(host.audio.isStopped());
    }

    @Test
    public void shuffleAndRepeatButtonsSetAndSaveTheModes() throws Exception {
        open();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());

        // The modes must survive closing the screen: shuffle comes back on the playlist, repeat on
        // the service.
        close();
        open();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
    }

    @Test
    public void optionsShareWhatPlaysRefreshTheListAndGoToTheTrack() throws Exception {
        open();
        tapRow(0);
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tembang 582181 1", share.getStringExtra(Intent.EXTRA_TEXT));

        // Cleared so only the refresh's actions are checked; refreshing expands again and keeps
        // four rows.
        host.handled.clear();
        menu(R.id.refresh);
        assertTrue(host.handled.contains(PREFIX + "Audio582181.PlaylistManager.action.EXPAND"));
        assertEquals(4, rows().getChildCount());

        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTitleAndDescription() throws Exception {
        open();
        contextMenu(6, 0);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Tembang 582181 1", ((TextView) dialog.findViewById(R.id.title_text)).getText());
        assertEquals("A short placeholder tone", ((TextView) dialog.findViewById(R.id.description_text)).getText());
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void ringtoneAndNotificationSoundAreCopiedAndSetButNotForALiveStream() throws Exception {
        // Runs before open, because SetRingtoneService copies nothing unless
        // WRITE_EXTERNAL_STORAGE is granted.
        allowRingtones();
        // Saved before open, so the screen loads this three-row list instead of its own.
        saveListWithLiveStreamAndRemoteTrack();
        open();

        contextMenu(1, 0);
        assertRingtoneIsACopyOf("track_1.ogg");

        // Row 2 is the served track. Its uri contains "://", so the copy is read through
        // java.net.URL, then read back from the new MediaStore entry.
        contextMenu(2, 2);
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION);
        try (InputStream copy = host.app.getContentResolver().openInputStream(sound)) {
            assertArrayEquals(new byte[20000], copy.readAllBytes());
        }

        // Row 1 is the live stream, which the screen refuses with a toast.
        contextMenu(3, 1);
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOfARowAndTheErrorPathsItChecks() throws Exception {
        // The screen is built without opening, so next has no list to act on yet; host.run() then
        // runs the queued work before the row menu is used.
        buildScreen(null);
        screen.findViewById(R.id.next).performClick();
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
        host.run();

        contextMenu(4, 2);
        assertEquals("Listening to Tembang 582181 3", shadowOf(screen).getNextStartedActivity()
                .getStringExtra(Intent.EXTRA_TEXT));
        contextMenu(4, 99);
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theCacheIsBoundAndSyncedWithTheList() throws Exception {
        open();
        // Marked as playing in the cache though nothing plays; after the screen is stopped and
        // restarted, the sync must set it back to STOPPED.
        host.cache.setItemState("track_2.ogg", CacheItem.CacheState.PLAYING);
        controller.pause().stop();
        controller.restart();
        host.run();

        assertEquals(CacheItem.CacheState.STOPPED, host.cache.getCacheItem("track_2.ogg").state);
    }
}
