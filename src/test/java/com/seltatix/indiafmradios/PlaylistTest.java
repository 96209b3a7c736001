/*
 * Checks how next() and previous() move through playlists built by PlaylistManagerTest.playlist.
 * It covers what each repeat mode does at the last track and whether a shuffled order is walked
 * the same way forwards and back.
 */
package com.seltatix.indiafmradios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules next() and previous() follow under the repeat and shuffle modes. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final Playlist.AdvanceReason MANUAL = Playlist.AdvanceReason.MANUAL;

    @Test
    public void repeatModesAtTheEndOfTheList() {
        Playlist playlist = PlaylistManagerTest.playlist("remote", "remote", "remote");
        playlist.setCurrentIndex(2);
        // With the default repeat mode, an end-of-track advance from the last index returns false
        // and leaves the index at 2.
        assertFalse(playlist.next(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Under ONE_TRACK the end of a track restarts the same one: next returns true but the
        // index stays 2.
        assertTrue(playlist.next(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: a manual next from 2 goes to 0, and previous from 0 goes
        // back to 2.
        playlist.next(MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void nextAndPreviousKeepTheShuffleOrder() {
        String[] types = new String[20];
        java.util.Arrays.fill(types, "remote");
        Playlist playlist = PlaylistManagerTest.playlist(types);
        Playlist sequential = PlaylistManagerTest.playlist(types);
        playlist.setCurrentIndex(7);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With 20 tracks, a shuffle that keeps the sequential order is too rare to make this
        // assertion fail by chance.
        playlist.shuffle();
        assertFalse(playlist.hasSameOrder(sequential));

        List<Integer> order = new ArrayList<Integer>();
        order.add(playlist.getCurrentIndex());
        // next(MANUAL) is called until it returns false at the end of the shuffled order. The walk
        // must start at 7 and visit all 20 indexes once.
        while (playlist.next(MANUAL)) {
            order.add(playlist.getCurrentIndex());
        }
        assertEquals(7, (int) order.get(0));
        assertEquals(20, new HashSet<Integer>(order).size());
        // Stepping back from the last track, previous must retrace the order in reverse, from
        // order[18] down to order[0].
        for (int i = 18; i >= 0; i--) {
            playlist.previous();
            assertEquals(order.get(i), (Integer) playlist.getCurrentIndex());
        }
    }
}
