/*
 * Drives the launcher and the Audio100889 screen through Stations as a user does, with taps, menu
 * items, long-press menus, the notification and back. Results are read from the shared
 * AudioService, the rows and the controls. A new Stations is built before each test and closed
 * after it. menu and rowMenu end with Services.run(), so started intents and looper work have
 * settled before any assertion.
 */
package com.seltatix.indiafmradios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The launcher and the first station screen, Audio100889, driven as a user does. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp") // tall enough for every row
public class StationScreenTest {
    /**
     * The prefix of the extras that AudioService reads, e.g. EXTRA + "TRACK_INDEX".
     */
    private static final String EXTRA = "com.seltatix.indiafmradios.extra.";
    private Stations stations;
    private Audio100889 station;
    /**
     * The service that Stations holds; every test reads play state, position and current item from
     * it.
     */
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        stations = new Stations();
        service = stations.service;
    }

    @After
    public void tearDown() {
        // Closing in @After runs even when an assertion has failed.
        stations.close();
    }

    /** Taps the launcher's first station. */
    private void open() throws Exception {
        station = (Audio100889) stations.open("Audio100889");
    }

    private void click(int id) throws Exception {
        Stations.click(station, id);
    }

    private void menu(int id) throws Exception {
        shadowOf(station).clickMenuItem(id);
        Services.run();
    }

    /** Long-presses a row as Android builds its context menu and selects the item of a group. */
    private void rowMenu(int row, int group) throws Exception {
        ContextMenuBuilder menu = Stations.rowMenu(station, row);
        MenuItem found = null;
        // The loop keeps the last item of the requested group, so a group id selects an item
        // regardless of its position. found stays null if no item has that group.
        for (int i = 0; i < menu.size(); i++) {
            found = (menu.getItem(i).getGroupId() == group) ? menu.getItem(i) : found;
        }
        // onContextItemSelected is called directly, as Android would after a long-press choice.
        station.onContextItemSelected(found);
        Services.run();
    }

    private String text(int id) {
        return Stations.text(station, id);
    }

    private List<String> rows() {
        return Stations.rows(station);
    }

    private boolean showing(int id) {
        // Only VISIBLE counts as showing; INVISIBLE and GONE both count as hidden.
        return station.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void launcherOpensTheStationWithItsManagersRows() throws Exception {
        open();
        // The launcher's first grid cell is a TextView labelled with the station name.
        assertEquals("Audio100889", ((TextView) stations.grid().getChildAt(0)).getText().toString());
        assertEquals("the playlist link expanded; the playing row marked",
                "[Live stream Playing, Sample file, Remote file, Radio stand-in]", rows().toString());
        assertTrue("opened, it plays its first track", service.isPlaying());
        assertEquals("Live stream", text(R.id.track_title));
    }

    @Test
    public void controlsDriveTheServiceAndFollowItsBroadcasts() throws Exception {
        open();
        // While playing, only pause is shown, and the two buttons swap with each state change.
        assertTrue(showing(R.id.pause) && !showing(R.id.play));
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(showing(R.id.play) && !showing(R.id.pause));
        click(R.id.next);
        assertEquals("Sample file", text(R.id.track_title));
        assertTrue(service.isPlaying() && showing(R.id.pause));

        SeekBar seekBar = (SeekBar) station.findViewById(R.id.seekbar);
        // The maximum is the track length in ms: 60000 for Sample file, shown as 1:00.
        assertEquals(60000, seekBar.getMax());
        // fromUser true makes this a user drag. The service seeks to 2000 ms, and its broadcast
        // then moves the bar and the time, shown as 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, service.getPosition());
        assertEquals("moved by the service's broadcast", 2000, seekBar.getProgress());
        assertEquals("0:02", text(R.id.time_current));
        assertEquals("1:00", text(R.id.time_total));

        click(R.id.prev);
        assertEquals("Live stream", service.getCurrentItem().title);
        // Stop empties the title and leaves play showing.
        menu(R.id.stop);
        assertTrue(service.isStopped());
        // After a stop the title is empty, not the "No track" shown for another station's list.
        assertEquals("", text(R.id.track_title));
        assertTrue(showing(R.id.play));
        click(R.id.play);
        assertTrue(service.isPlaying());
    }

    @Test
    public void shuffleAndRepeatChangeTheNextTrack() throws Exception {
        open();
        // One tap on the repeat indicator turns on repeat of the current track, as the toast
        // confirms.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        // 60001 ms runs the clock just past 60000 ms, so the end of the current track is reached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60001));
        assertEquals("the track end plays it again", "Live stream", service.getCurrentItem().title);

        menu(R.id.repeat_mode_all);
        // Under repeat all, previous from the first track wraps to the last row's track.
        click(R.id.prev);
        assertEquals("wraps to the last", "Radio stand-in", service.getCurrentItem().title);

        // At the last track with repeat off, next goes on only in a shuffled order, which starts there
        menu(R.id.repeat_mode_off);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        Set<String> played = new HashSet<>();
        // Three taps reach the three other tracks once each, so the set holds exactly them.
        for (int i = 0; i < 3; i++) {
            click(R.id.next);
            played.add(service.getCurrentItem().title);
        }
        assertEquals(new HashSet<>(Arrays.asList("Live stream", "Sample file", "Remote file")), played);
    }

    @Test
    public void shareSendsTheTrackAsText() throws Exception {
        open();
        // The share text for the playing stream is "Listening to " plus its title and its URL.
        menu(R.id.share);
        Intent send = shadowOf(station).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Listening to Live stream http://localhost:8800/stream", send.getStringExtra(Intent.EXTRA_TEXT));
        // Row 1 is Sample file. Its group 4 item shares the row, and the text below carries the
        // title only, with no URL.
        rowMenu(1, 4);
        assertEquals("Listening to Sample file", shadowOf(station).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    private void writeSettings(int mode) {
        AppOpsManager appOps = (AppOpsManager) station.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), station.getPackageName(), mode);
    }

    /** This station's ringtone item is switched off in its source; the test switches it on. */
    private void askForRingtone() throws Exception {
        // setField writes the private field by name, so renaming ringtoneMenuEnabled breaks this
        // helper.
        ReflectionHelpers.setField(station, "ringtoneMenuEnabled", true);
        // With the write-settings op errored, the ringtone item first shows a dialog, and its
        // positive button opens ACTION_MANAGE_WRITE_SETTINGS.
        writeSettings(AppOpsManager.MODE_ERRORED);
        ShadowEnvironment.setExternalStorageState("mounted");
        // Row 1, group 1 is the ringtone item of the Sample file row.
        rowMenu(1, 1);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // peek leaves the settings request queued, so callers can take it with
        // getNextStartedActivityForResult and reply to it.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(station).peekNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void ringtoneStartsTheServiceAfterThePermissionSteps() throws Exception {
        open();
        askForRingtone();
        // The op is allowed before the result arrives, so the screen finds write settings granted
        // and goes on to ask for storage.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(station).receiveResult(shadowOf(station).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(station).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Request code 1 is passed back with the storage permission granted. The screen then
        // starts SetRingtoneService with TYPE_RINGTONE and the Sample file item.
        station.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent set = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("sample.mp3", ((AudioItem) set.getParcelableExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_ITEM")).uri);
    }

    @Test
    public void cacheItemsReachTheCacheService() throws Exception {
        open();
        // Row 2 is Remote file. Group 12 puts it in the cache and group 19 takes it out, as the
        // Downloaded and Ready rows show once the list is redrawn.
        rowMenu(2, 12);
        click(R.id.pause); // the rows show the cache state when the list is next drawn
        assertEquals("Remote file Downloaded", rows().get(2));
        rowMenu(2, 19);
        click(R.id.play);
        assertEquals("Remote file Ready", rows().get(2));
    }

    @Test
    public void notificationOpensTheStationAgain() throws Exception {
        open();
        // Two seconds of playback put the position at 2000 ms, so the reopened screen can be shown
        // to continue from there.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        Intent intent = stations.notification();
        assertEquals(Audio100889.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("fromNotification", false));
        stations.back(station);
        assertTrue("Back leaves the music on", service.isPlaying());

        // Opening from the notification intent continues the playing list and position instead of
        // starting the first track again.
        station = (Audio100889) stations.open(intent);
        Services.run();
        assertEquals("[Live stream Playing, Sample file, Remote file, Radio stand-in]", rows().toString());
        assertTrue("the same track goes on", service.getPosition() >= 2000);
        click(R.id.pause);
        assertTrue(service.isPaused());
        click(R.id.play);
        assertTrue(service.isPlaying() && service.getPosition() >= 2000);
        intent = stations.notification();
        assertEquals("the saved list keeps its owner", Audio100889.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void refreshKeepsThePlayingTrack() throws Exception {
        open();
        click(R.id.next);
        // Refresh reloads the list while Sample file is playing, and the reloaded rows still mark
        // it.
        menu(R.id.refresh);
        assertEquals("the reloaded list marks the playing track",
                "[Live stream, Sample file Playing, Remote file, Radio stand-in]", rows().toString());
        click(R.id.next);
        assertEquals("next goes on from it", "Remote file", service.getCurrentItem().title);
    }

    @Test
    public void upReturnsToTheLauncher() throws Exception {
        open();
        menu(android.R.id.home);
        // Up starts the launcher activity and finishes the station screen.
        assertEquals(stations.launcher.getClass().getName(), shadowOf(station).getNextStartedActivity().getComponent().getClassName());
        assertTrue(station.isFinishing());
    }

    @Test
    public void anotherPlaylistLeavesTheControlsAlone() throws Exception {
        // A playlist owned by Audio100890 is made current and started before this screen opens.
        Playlist other = new Playlist.PlaylistExpander("Audio100890/playlist_0", Audio100890.class.getName())
                .addTracks(new String[] {"http://localhost:8800/stream"}, new String[] {"Other stream"}, new String[] {""}, new String[] {"stream"}).build();
        service.setPlaylist(other);
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 0), 0, 1);
        open();
        assertEquals("Other stream", service.getCurrentItem().title);
        // This screen shows no title for another station's track.
        assertEquals("No track", text(R.id.track_title));
        service.onStartCommand(new Intent(service.getPauseAction()), 0, 1);
        // 600 ms is longer than one 500 ms blink step, yet play and the time stay shown when
        // another station's list pauses.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(showing(R.id.play) && showing(R.id.time_current));
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void thePausedTimeBlinks() throws Exception {
        open();
        click(R.id.pause);
        // While paused, the time hides after 500 ms and shows again 500 ms later. Pressing play
        // ends the blinking and leaves the time shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(showing(R.id.time_current));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(showing(R.id.time_current));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        click(R.id.play);
        assertTrue(showing(R.id.time_current));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(showing(R.id.time_current));
    }

    @Test
    public void refusedPermissionsSetNothing() throws Exception {
        open();
        askForRingtone();
        // Cancelling the settings screen ends the steps before any runtime permission is
        // requested.
        shadowOf(station).receiveResult(shadowOf(station).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull("write settings refused", shadowOf(station).getLastRequestedPermission());

        askForRingtone();
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(station).receiveResult(shadowOf(station).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // When storage permission is denied, no service is started.
        station.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }
}
