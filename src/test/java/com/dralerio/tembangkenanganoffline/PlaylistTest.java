package com.dralerio.tembangkenanganoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules advance(), previous() and shuffle() follow under each repeat mode.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A new instance per test, so every test starts from this 3-row list.
     */
    private final Playlist playlist = new Playlist.PlaylistExpander(context).fromResources(context,
            R.array.Audio582181_track_files, R.array.Audio582181_track_titles,
            R.array.Audio582181_track_descriptions, R.array.Audio582181_track_types).build();

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        // Index 2 is the last of the 3 rows.
        playlist.setCurrentIndex(2);
        // OFF: the end of the list stops a track's end, a skip wraps to the first.
        assertFalse(playlist.advance(Playlist.AdvanceReason.AUTOMATIC));
        // A false advance leaves the index where it was.
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        // ONE_TRACK: a track's end repeats it, a skip moves on.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(Playlist.AdvanceReason.AUTOMATIC));
        // ONE_TRACK keeps index 0 on a track's end.
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());

        // ALL_TRACKS: the end of the list wraps to the first.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        assertTrue(playlist.advance(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());

        // previous() from index 0 wraps to the last row.
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEachTrackOnceWithoutMovingTheItems() {
        playlist.setCurrentIndex(1);
        // Set as a screen does, before shuffle() has run.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        List<Integer> played = new ArrayList<>();
        // The starting row counts as played.
        played.add(1);
        // With repeat off, advance() turns false once every row has played.
        while (playlist.advance(Playlist.AdvanceReason.AUTOMATIC)) {
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(3, played.size());
        assertTrue(played.contains(0) && played.contains(2));

        playlist.previous();
        // previous() steps back along the shuffled order, not to index - 1: from the third played
        // row to the second.
        assertEquals(played.get(1), Integer.valueOf(playlist.getCurrentIndex()));
        // Shuffling reorders play, not the items themselves.
        assertEquals("track_1.ogg", playlist.getItemUri(0));
        assertEquals("more.m3u", playlist.getItemUri(2));
    }
}
