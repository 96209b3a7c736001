/*
 * Opens the Shoutcast station screen from the launcher through Stations and drives it as a user
 * would. The first test follows playback through the service and through the STATE_CHANGED
 * broadcasts, recording every PLAYER_TYPE they carry. The second test checks that shuffle chosen
 * from the menu survives a refresh.
 */
package com.seltatix.indiafmradios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The Shoutcast radio screen, opened from the launcher, lists its stream, plays and stops it with its controls and shows its info. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class ShoutcastScreenTest {
    @Test
    public void itListsPlaysStopsAndShowsTheStandInsStatus() throws Exception {
        try (Stations stations = new Stations()) {
            // A TreeSet keeps each player type once and in order, so the comparison does not
            // depend on how many state changes were sent.
            final Set<Integer> playerTypes = new TreeSet<>();
            LocalBroadcastManager.getInstance(stations.service).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A broadcast without the PLAYER_TYPE extra adds -1, which would make the set
                    // differ from [3].
                    playerTypes.add(intent.getIntExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", -1));
                }
            }, new IntentFilter("com.seltatix.indiafmradios.broadcast.STATE_CHANGED"));

            Activity radio = stations.open("Shoutcastradio_1590702195_fd5e0f7c02");
            // A fresh open starts the first track, as the Audio screens do.
            assertEquals("[Live stream Playing, Remote file, Radio stand-in]", Stations.rows(radio).toString());
            // Moving the main looper clock on by 2000 ms advances the displayed playback time to
            // 0:02.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
            assertEquals("0:02", Stations.text(radio, R.id.time_current));

            // After stop, no row is marked Playing.
            Stations.click(radio, R.id.stop);
            assertTrue(stations.service.isStopped());
            assertEquals("[Live stream, Remote file, Radio stand-in]", Stations.rows(radio).toString());
            Stations.click(radio, R.id.play);
            assertTrue(stations.service.isPlaying());
            // Every state change from the open, the stop and the play carried player type 3.
            assertEquals("[3]", playerTypes.toString());

            assertTrue(Stations.trackInfo(radio, 0).contains("Stream is online"));
            Stations.downloadAndDelete("Shoutcastradio_1590702195_fd5e0f7c02", radio);
        }
    }

    @Test
    public void shuffleFromTheMenuStaysOnAfterRefresh() throws Exception {
        try (Stations stations = new Stations()) {
            Activity radio = stations.open("Shoutcastradio_1590702195_fd5e0f7c02");
            shadowOf(radio).clickMenuItem(R.id.shuffle_mode_on);
            // The refresh takes effect through started services, so Services.run() delivers them
            // before the shuffle mode is read.
            shadowOf(radio).clickMenuItem(R.id.refresh);
            Services.run();
            assertEquals(Playlist.ShuffleMode.SHUFFLE, stations.service.getShuffleMode());
        }
    }
}
