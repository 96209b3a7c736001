/*
 * Each case starts AudioService with a START intent, binds it and reaches the service through the
 * binder; send hands over the playlist and delivers an action intent as the screens would, then
 * idles the main looper so the shadow MediaPlayer prepares and plays. Every local broadcast from
 * the service is kept in order in broadcasts, from which states and last read the outcome.
 */
package com.seltatix.indiafmradios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService bound and started as the station screens do it, playing a three-track list. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    static final String EXTRA = "com.seltatix.indiafmradios.extra.";
    /**
     * No server is started here; the shadow player knows these addresses only through
     * addMediaInfo.
     */
    static final String URL = "http://localhost:8800/files/track";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        for (int i = 0; i < 3; i++) {
            // 5000 ms long with no preparation delay, so a track ends after 5000 ms of looper
            // time.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL + i + ".mp3"), new ShadowMediaPlayer.MediaInfo(5000, 0));
        }
        // Opening track 9 throws this IOException, driving the error path.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL + "9.mp3"), new IOException("no such file"));
        playlist = list("remote", URL + "0.mp3", URL + "1.mp3", URL + "2.mp3");

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.seltatix.indiafmradios.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        // PLAYER_TYPE 0 is the number that states() later shows after each state name.
        Intent start = new Intent("com.seltatix.indiafmradios.audio.action.START", null, app, AudioService.class);
        start.putExtra(EXTRA + "PLAYER_TYPE", 0);
        controller = Robolectric.buildService(AudioService.class, start).create().bind();
        // onBind is called again directly for the binder, whose serviceRef gives the service
        // driven below.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceRef.get();
    }

    static Playlist list(String type, String... files) {
        String[] types = new String[files.length];
        String[] titles = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            types[i] = type;
            titles[i] = "Track " + i;
        }
        // The list belongs to Audio100889, whose class name the notification case expects back;
        // the titles "Track i" are passed twice.
        return new Playlist.PlaylistExpander("Audio100889/playlist_0", Audio100889.class.getName()).addTracks(files, titles, titles, types).build();
    }

    /** Hands the list over and sends an action as the screens do, then lets the player run. */
    private void send(String action, int trackIndex) {
        // Handed over on every call because several cases replace playlist before sending;
        // startIndex and play-on-start are reset likewise.
        service.setPlaylist(playlist);
        service.startIndex = 0;
        service.setPlayOnStart(false);
        Intent intent = new Intent(action, null, app, AudioService.class);
        // -2 leaves TRACK_INDEX out, as for pause, stop, next and previous.
        if (trackIndex != -2) {
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        }
        controller.withIntent(intent).startCommand(0, 1);
        // Runs prepare, start and the broadcasts they send before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                // State Playing with player type 0 gives Playing0; a missing type shows as -1.
                states.add(intent.getStringExtra(EXTRA + "STATE") + intent.getIntExtra(EXTRA + "PLAYER_TYPE", -1));
            }
        }
        return states;
    }

    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            // The latest matching broadcast wins; null when there is none.
            found = intent.getAction().endsWith(action) ? intent : found;
        }
        return found;
    }

    private void finishTrack() {
        // One millisecond past the 5000 ms duration, so the shadow player completes the track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5001));
    }

    @Test
    public void playsSeeksPausesAndStops() {
        send(service.getPlayAction(), 1);
        assertEquals("[Preparing0, Playing0]", states().toString());
        assertEquals("Track 1", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        // A remote track counts as streaming.
        assertTrue(last("TRACK_CHANGED") != null && service.isStreaming() && service.hasTrack());
        assertEquals(5000, service.getDuration());
        assertEquals(URL + "1.mp3", service.getCurrentItem().uri);

        service.seekTo(2000);
        shadowOf(Looper.getMainLooper()).idle();
        // The seek is reported by broadcast as well as through getPosition.
        assertEquals(2000, last("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", 0));
        assertEquals(2000, service.getPosition());

        // The service was also started, so it keeps playing once unbound.
        controller.unbind();
        assertTrue("playback goes on unbound", service.isPlaying());
        send(service.getPauseAction(), -2);
        send(service.getPlayAction(), 1);
        assertEquals("[Preparing0, Playing0, Paused0, Playing0]", states().toString());

        send(service.getStopAction(), -2);
        assertTrue(service.isStopped());
        assertEquals(-1, service.getPosition());
        assertEquals("[Preparing0, Playing0, Paused0, Playing0, Stopped0]", states().toString());
    }

    @Test
    public void notificationReopensTheScreen() {
        send(service.getPlayAction(), 0);
        PendingIntent open = shadowOf(service).getLastForegroundNotification().contentIntent;
        Intent intent = shadowOf(open).getSavedIntent();
        assertEquals(playlist.ownerClassName, intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        send(service.getPlayAction(), 0);
        // Next from 0 moves to 1; previous twice reaches 0 and then stays there.
        send(service.getNextAction(), -2);
        assertEquals(1, playlist.getCurrentIndex());
        send(service.getPrevAction(), -2);
        send(service.getPrevAction(), -2);
        assertEquals("no wrap with repeat off", 0, playlist.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, previous from 0 wraps to the last track, 2.
        send(service.getPrevAction(), -2);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void trackEndAdvancesByTheModes() {
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Starts at the last track, so each mode's end-of-list rule shows.
        send(service.getPlayAction(), 2);
        finishTrack();
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        finishTrack();
        // ALL_TRACKS wraps from the last track to 0.
        assertEquals(0, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        List<String> played = new ArrayList<>();
        // Plays until the list runs out with repeat off, recording each track before forcing its
        // end.
        while (service.isPlaying()) {
            played.add(service.getCurrentItem().uri);
            finishTrack();
        }
        // Three plays that take in tracks 1 and 2 as well, after which the service stops.
        assertEquals(3, played.size());
        assertTrue(played.contains(URL + "1.mp3") && played.contains(URL + "2.mp3"));
        assertEquals("Stopped0", states().get(states().size() - 1));
    }

    @Test
    public void assetPlaysFromTheAssetsWhenNotBesideThePlaylist() {
        // Every source gets 1000 ms of info, since the asset's data-source path is not registered
        // here.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        playlist = list("asset", "sample.mp3");
        playlist.folder = "Audio100889";
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
    }

    @Test
    public void failingSourceSendsError() {
        playlist = list("stream", URL + "9.mp3");
        send(service.getPlayAction(), 0);
        // Opening fails while preparing, so the service stops straight after Preparing.
        assertEquals("[Preparing0, Stopped0]", states().toString());
        assertEquals(app.getString(R.string.error_unable_to_open_file), last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertFalse(service.hasTrack());
    }

    @Test
    public void playRequestForAnotherListWaitsForItsManager() {
        Intent load = new Intent("com.seltatix.indiafmradios.Audio100889.PlaylistManager.action.LOAD")
                .setClassName(app, "com.seltatix.indiafmradios.Audio100889_PlaylistManager");
        Intent play = new Intent("com.seltatix.indiafmradios.audio.action.PLAY", null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 2)
                .putExtra(EXTRA + "PLAYLIST_ID", playlist.id)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, IdGenerator.next(), load, 0));
        // The request names a list the service does not hold yet, so it starts the load intent and
        // stays stopped.
        controller.withIntent(play).startCommand(0, 1);
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        // Handing the loaded list over resumes the held request at track 2.
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(URL + "2.mp3", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }
}
