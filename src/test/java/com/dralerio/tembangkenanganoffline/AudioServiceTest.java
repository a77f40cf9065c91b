/*
 * Drives AudioService with start intents through its ServiceController, as the screens do, and
 * follows playback through the STATE_CHANGED local broadcasts that setUp collects into states.
 * Each test starts from the list built out of the Audio582181 resource arrays and handed to the
 * bound instance. ShadowMediaPlayer makes every track last 1000 ms, so moving the main looper's
 * clock by one second ends a track. send() clears states before each command, so an assertion sees
 * only the states that the last command or track end produced.
 */
package com.dralerio.tembangkenanganoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AudioService driven by the intents the screens send it, playing a screen's expanded list.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Commands append their name to this prefix; "PAUSE", for example, becomes the action ending
     * in audio.action.PAUSE.
     */
    private static final String ACTION = "com.dralerio.tembangkenanganoffline.audio.action.";
    /**
     * Prefix for the STATE, TRACK_INDEX, PLAYLIST_ID and PLAYLIST_LOAD_INTENT keys.
     */
    private static final String EXTRA = "com.dralerio.tembangkenanganoffline.extra.";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> states = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every track is a second long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter("com.dralerio.tembangkenanganoffline.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Only the state name is kept, e.g. "Preparing", "Playing", "Paused" or "Stopped".
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }, filter);

        controller = Robolectric.buildService(AudioService.class).create();
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(new Intent(ACTION + "START"));
        // Tests call the instance held in the binder; the controller's commands reach the same
        // service.
        service = (AudioService) binder.serviceReference.get();

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.folder = "Audio582181/playlist_0";
        Resources res = context.getResources();
        playlist = expander.addTracks(res.getStringArray(R.array.Audio582181_track_files),
                res.getStringArray(R.array.Audio582181_track_titles),
                res.getStringArray(R.array.Audio582181_track_descriptions),
                res.getStringArray(R.array.Audio582181_track_types)).build();
        service.setPlaylist(playlist);
    }

    private void send(Intent intent) {
        states.clear();
        // Flags and start id are both 0. The idle lets posted work and the resulting broadcasts
        // run before send returns.
        controller.withIntent(intent).startCommand(0, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action) {
        send(new Intent(ACTION + action, null, context, AudioService.class));
    }

    private void play(int index) {
        // The play action comes from the service itself. Index -1, as in
        // pauseThenPlayOrPauseResumes, names no track, and the paused one resumes.
        Intent intent = new Intent(service.getPlayAction(), null, context, AudioService.class);
        intent.putExtra(EXTRA + "TRACK_INDEX", index);
        send(intent);
    }

    private void finishTrack() {
        states.clear();
        // Advances the clock by one track length, so the completion and whatever follows it run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void playWithIndexPlaysThatTrack() {
        // Indexes are zero-based while file names count from 1: index 2 is track_3.ogg.
        play(2);
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals("track_3.ogg", service.getCurrentItem().uri);
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals("Tembang 582181 3", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());
        assertFalse(service.isStreaming());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void pauseThenPlayOrPauseResumes() {
        play(0);
        // 400 ms of playback, so the resumed position must be at least 400, not 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        send("PAUSE");
        assertEquals(Arrays.asList("Paused"), states);
        play(-1);
        assertEquals(Arrays.asList("Playing"), states);
        assertTrue(service.getPosition() >= 400);
        // PAUSE toggles. The first pauses, the second resumes, and because send clears states only
        // the second's "Playing" remains.
        send("PAUSE");
        send("PAUSE");
        assertEquals(Arrays.asList("Playing"), states);

        // A screen's row tap turns resuming off: the track starts again.
        send("PAUSE");
        // This PAUSE pauses again; after setAutoResume(false), play(0) prepares the track anew
        // from position 0.
        service.setAutoResume(false);
        play(0);
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals(0, service.getPosition());
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() {
        play(0);
        send("NEXT");
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals("track_2.ogg", service.getCurrentItem().uri);
        // From index 1, PREVIOUS goes back to 0 (track_1.ogg).
        send("PREVIOUS");
        assertEquals("track_1.ogg", service.getCurrentItem().uri);
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void trackEndFollowsTheRepeatMode() {
        // Index 3 is the last entry: under ALL_TRACKS its end wraps to track_1.ogg below, and
        // under the default mode it stops.
        play(3);
        finishTrack();
        assertEquals(Arrays.asList("Stopped"), states);

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(3);
        // ONE_TRACK prepares the same index again when the track ends.
        finishTrack();
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals(3, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // No play call: track 3, repeated above, is still playing, and its end now wraps to the
        // first entry.
        finishTrack();
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals("track_1.ogg", service.getCurrentItem().uri);
    }

    @Test
    public void stopEndsPlaybackAndTheNotification() {
        play(0);
        send("STOP");
        assertEquals(Arrays.asList("Stopped"), states);
        assertFalse(service.hasTrack());
        // Without a track the position reads -1.
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cacheAndPlayLoadsTheListThenPlaysTheTrack() throws Exception {
        // The list is saved to the file the load intent names, then taken from the service, so
        // playing needs a load first.
        new Playlist.PlaylistLoader(playlist).save(context, "Audio582181_playlist.json");
        service.setPlaylist(null);
        Intent intent = new Intent(service.getPlayAction(), null, context, AudioService.class);
        intent.putExtra(EXTRA + "TRACK_INDEX", 1);
        intent.putExtra(EXTRA + "PLAYLIST_ID", playlist.id);
        // Wraps the manager's load intent so that the service can start it; IdGenerator.nextId()
        // gives the request code.
        intent.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, IdGenerator.nextId(),
                Audio582181_PlaylistManager.createLoadIntent(context, "Audio582181_playlist.json"), 0));
        send(intent);
        // Nothing plays and no state is sent until the list is back.
        assertTrue(states.isEmpty());

        // The manager runs the load intent the service sent.
        Intent load = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(Audio582181_PlaylistManager.class, load).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // Once the manager has loaded the list, the service plays the requested index 1, which is
        // track_2.ogg.
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals(playlist.id, service.getPlaylist().id);
        assertEquals("track_2.ogg", service.getCurrentItem().uri);
    }
}
