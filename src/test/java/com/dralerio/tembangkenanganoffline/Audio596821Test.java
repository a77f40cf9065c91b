/*
 * Tests for the Audio596821 screen. They drive it through the ScreenDriver base and compare what
 * it shows with the state of the host's audio service, its cache and its log of handled actions.
 * Most tests just call open(). Some first save a playlist with saveList, so the screen loads that
 * list instead of expanding its default one. For live-stream info, the base URL from serve()
 * answers with the body in statusPage, and statusRequests counts how often it was fetched.
 */
package com.dralerio.tembangkenanganoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

/**
 * The jobs of the third screen, Audio596821, as Robolectric builds it with its services running.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio596821Test extends ScreenDriver<Audio596821> {
    /**
     * Joined with action names to match entries in host.handled, giving for example PREFIX +
     * "Audio596821.PlaylistManager.action.EXPAND".
     */
    private static final String PREFIX = "com.dralerio.tembangkenanganoffline.";
    /**
     * URI of the remote row. Its tags are registered on ShadowMediaMetadataRetriever under this
     * same string, so the two must match character for character.
     */
    private static final String REMOTE = "http://127.0.0.1:1/song.ogg";
    /**
     * Live-stream URI for tests that never open that row's info.
     */
    private static final String NO_LIVE = "http://127.0.0.1:1/live";

    public Audio596821Test() {
        super(Audio596821.class, "Audio596821/playlist_3");
    }

    /**
     * Sets the WRITE_SETTINGS app-op for this app's uid and package. MODE_ERRORED makes the screen
     * ask the user for the permission, and MODE_ALLOWED lets the ringtone step go ahead.
     */
    private void writeSettings(int mode) {
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    /** Saves a list for the screen as its manager would: an asset, a remote file, a live stream. */
    private void saveList(String liveUrl) throws Exception {
        // The four arrays are parallel, so index i gives the URI, title, description and type of
        // row i. Here row 0 is the asset, row 1 is REMOTE and row 2 is liveUrl.
        saveList(new String[] {"track_1.ogg", REMOTE, liveUrl}, new String[] {"Song", "Remote song", "Radio"},
                new String[] {"", "From afar", ""}, new String[] {"ASSET", "REMOTE", "LIVE_STREAM"});
    }

    @Test
    public void firstStartExpandsSavesAndShowsTheList() throws Exception {
        open();
        assertEquals("Tembang Kenangan 3", screen.getTitle().toString());
        // With nothing saved yet, the screen shows the four rows of its default list.
        assertEquals(4, rows().getChildCount());
        assertEquals("Tembang 596821 4", ((TextView) rows().getChildAt(3).findViewById(R.id.title_text)).getText());
        assertEquals("No track", text(R.id.track_title));
        // A first start with no saved file expands the list and then writes
        // Audio596821_playlist.json.
        assertTrue(host.handled.contains(PREFIX + "Audio596821.PlaylistManager.action.EXPAND"));
        assertTrue(new File(host.app.getFilesDir(), "Audio596821_playlist.json").exists());

        close();
        // Clearing the log means only the second start's actions are checked: it loads the saved
        // file and does not expand again.
        host.handled.clear();
        open();
        assertEquals(4, rows().getChildCount());
        assertTrue(host.handled.contains(PREFIX + "Audio596821.PlaylistManager.action.LOAD"));
        assertFalse(host.handled.contains(PREFIX + "Audio596821.PlaylistManager.action.EXPAND"));
    }

    @Test
    public void playingFollowsTheServiceThroughPauseSeekAndTrackEnd() throws Exception {
        open();
        tapRow(1);
        assertTrue(host.audio.isPlaying());
        assertEquals("Tembang 596821 2", text(R.id.track_title));
        // "0:10" is the ten-second length of the played track.
        assertEquals("0:10", text(R.id.time_total));
        assertNotNull(shadowOf(host.audio).getLastForegroundNotification());
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // Acts as a user dragging to 4000 ms (fromUser true). host.run() lets the service apply
        // the seek, and the position may already have moved past 4000, hence the >= check.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 4000, true);
        host.run();
        assertTrue(host.audio.getPosition() >= 4000);

        click(R.id.pause);
        assertTrue(host.audio.isPaused());
        // After 600 ms in pause the current-time label is INVISIBLE, and pressing play shows it
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(R.id.next);
        assertEquals("Tembang 596821 3", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tembang 596821 2", text(R.id.track_title));
        // Eleven seconds runs past the end of the ten-second track. host.run() then lets the
        // service move on, so the title becomes track 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        host.run();
        assertEquals("Tembang 596821 3", text(R.id.track_title));

        menu(R.id.stop);
        assertTrue(host.audio.isStopped());
    }

    @Test
    public void aTrackAskedForByTheIntentPlaysOnceAndNotAgainWhenTheScreenIsRecreated() throws Exception {
        // AutoPlayTrack is a row index, so 1 plays the second row, "Tembang 596821 2".
        open(new Intent(host.app, Audio596821.class).putExtra("AutoPlayTrack", 1));
        assertEquals("Tembang 596821 2", text(R.id.track_title));
        menu(R.id.stop);
        // recreate() keeps the same intent. The service must stay stopped afterwards, which shows
        // the extra is acted on only once.
        screen = controller.recreate().get();
        host.run();
        assertTrue(host.audio.isStopped());
    }

    @Test
    public void shuffleAndRepeatAreSavedAndShownInTheMenu() throws Exception {
        open();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);
        // The repeat mode is read from the audio service, not from the screen.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());

        close();
        open();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getPlaylist().shuffleMode);
        Menu options = shadowOf(screen).getOptionsMenu();
        // onPrepareOptionsMenu is called by hand so the checked state is set from the modes
        // restored at the second open.
        screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void optionsShareRefreshAndGoToTrackAndRowShare() throws Exception {
        open();
        // Tapping row 0 makes it the current track, and the share text is built from that title.
        tapRow(0);
        menu(R.id.share);
        assertEquals("Listening to Tembang 596821 1",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        host.handled.clear();
        menu(R.id.refresh);
        assertTrue(host.handled.contains(PREFIX + "Audio596821.PlaylistManager.action.EXPAND"));
        assertEquals(4, rows().getChildCount());

        // After the refresh the screen reports no current track, even though row 0 was tapped
        // before it.
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        // A row's share uses that row, here the third, whatever track is playing.
        contextMenu(4, 2);
        assertEquals("Listening to Tembang 596821 3",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void fileTrackInfoShowsTagsWithTheItemTitleWhenTheFileHasNoneAndAToastWhenUnreadable() throws Exception {
        saveList(NO_LIVE);
        // Only REMOTE has tags. The dialog joins the item title with the artist as "Remote song -
        // Singer".
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        open();
        trackInfo(1);
        assertEquals("Remote song - Singer", dialogText(R.id.title_text));
        assertEquals("1999", dialogText(R.id.year_text));
        assertEquals("From afar", dialogText(R.id.description_text));

        // The asset row has no tags, so the title is the item title alone and the artist view is
        // GONE.
        trackInfo(0);
        assertEquals("Song", dialogText(R.id.title_text));
        assertEquals(View.GONE, dialogView(R.id.artist_text).getVisibility());

        // The exception is keyed on the same DataSource, so reading REMOTE now fails and the
        // screen shows a toast instead of the dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(REMOTE), new IllegalArgumentException());
        trackInfo(1);
        assertEquals("Could not get the track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liveStreamInfoShowsListenersAndABadPageIsNotAskedAgain() throws Exception {
        // In this list, the first field shows as the listener count and the fifth as the unique
        // count. The last field is added to the title after a blank line, giving "Listeners: 3 (2
        // unique)" and "Radio\n\nSome Song".
        statusPage = "<html><body>3,1,9,100,2,128,Some Song</body></html>";
        saveList(serve() + "live");
        open();
        trackInfo(2);
        assertEquals("Radio\n\nSome Song", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).contains("Listeners: 3 (2 unique)"));

        // A page without the list leaves the title as the item title and hides the status text.
        statusPage = "<html><body>not the status list</body></html>";
        trackInfo(2);
        assertEquals("Radio", dialogText(R.id.title_text));
        assertEquals(View.GONE, dialogView(R.id.shoutcast_text).getVisibility());
        // This third request for the info fetches nothing, so the server has seen only the two
        // earlier requests.
        trackInfo(2);
        assertEquals(2, statusRequests.get());
    }

    @Test
    public void ringtoneAsksForWriteSettingsOfThisAppThenCopiesAndSetsTheTrack() throws Exception {
        // External storage is reported as mounted, and WRITE_SETTINGS starts out refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        saveList(NO_LIVE);
        open();
        // The ringtone action on row 0 first shows a dialog, and its positive button opens the
        // system settings for this package.
        contextMenu(1, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(Uri.parse("package:com.dralerio.tembangkenanganoffline"), settings.intent.getData());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once the app-op is allowed and storage is granted, sending back the settings result lets
        // the screen go on and copy the asset.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        host.run();
        assertRingtoneIsACopyOf("track_1.ogg");

        // The same action on the live row, row 2, only gives a toast.
        contextMenu(3, 2);
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theCacheIsBoundAndSyncedWithTheList() throws Exception {
        open();
        host.cache.setItemState("track_2.ogg", CacheItem.CacheState.PLAYING);
        controller.pause().stop();
        // Stopping the screen unbinds two service connections.
        assertEquals(2, shadowOf(host.app).getUnboundServiceConnections().size());
        // A restart syncs the cache with the list. Since nothing plays, the PLAYING mark on
        // track_2.ogg becomes STOPPED.
        controller.restart();
        host.run();
        assertEquals(CacheItem.CacheState.STOPPED, host.cache.getCacheItem("track_2.ogg").state);
    }
}
