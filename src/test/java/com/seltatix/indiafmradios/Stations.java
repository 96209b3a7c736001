/*
 * Drives real station activities under Robolectric against a local RadioStandIn and the app's
 * Services. The constructor fakes media and async execution, starts the radio and opens the
 * launcher; close undoes it. Each tap, click or menu pick is followed by Services.run so the
 * service has acted before anything is read. State carries between stations through the shared
 * cache and the playing service, so checkEach checks its titles in order on one instance.
 */
package com.seltatix.indiafmradios;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import radio.RadioStandIn;

/**
 * Test helper for the station screen groups: opens a station from the launcher as a tap does and
 * reads its rows, controls and track info dialog the way a user sees them.
 */
final class Stations implements AutoCloseable {
    /**
     * Served by RadioStandIn; the cache keys the download by this address, so all stations' remote
     * rows share one copy.
     */
    private static final String REMOTE = "http://localhost:8800/files/sample.mp3";
    private final RadioStandIn radio;
    /**
     * Controllers opened and not yet destroyed: close tears down all of them, back only the one
     * that finishes.
     */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
    final Activity launcher;
    final AudioService service;

    Stations() throws Exception {
        // Async tasks' background work runs inline on the calling thread; their results still wait
        // on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Any source reports a 60000 ms length and no preparation delay, so players prepare at
        // once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Started before any screen opens, so stream requests answer from the first one.
        radio = RadioStandIn.start(8800);
        AudioCacheService.registerCache("audio_cache.dat", null); // an earlier test's cache map stays in a static
        Services.connect();
        service = Services.get(AudioService.class);
        // The launcher activity is resolved from the manifest's MAIN/LAUNCHER entry for this
        // package rather than named.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0).activityInfo.name;
        launcher = open(main.setClassName(RuntimeEnvironment.getApplication(), name));
    }

    /**
     * Screens go first, then the radio and the service's static playlist; the final idle runs
     * whatever teardown posted before the next test.
     */
    @Override
    public void close() {
        for (ActivityController<? extends Activity> controller : opened) {
            controller.pause().stop().destroy(); // their receivers would outlive the test
        }
        radio.close();
        AudioService.onPlaylistLoaded(null); // the manager's report stays in a static otherwise
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setup drives create, start, resume and visible; the intent must name its component class.
     */
    Activity open(Intent intent) throws ClassNotFoundException {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** Presses Back on a screen; a screen that finishes is taken down as Android does. */
    void back(Activity station) throws Exception {
        station.onBackPressed();
        for (ActivityController<? extends Activity> controller : opened) {
            if (controller.get() == station && station.isFinishing()) {
                opened.remove(controller);
                controller.pause().stop().destroy();
                // Stopping right after the removal keeps the for-each loop off the modified list.
                break;
            }
        }
        // Lets the services act on whatever the closing screen sent.
        Services.run();
    }

    /** The intent that tapping the service's playback notification sends. */
    Intent notification() {
        // Needs a foreground notification to exist, so checkEach calls it right after play.
        return shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
    }

    RecyclerView grid() {
        return (RecyclerView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Taps the launcher's entry shown as this title and opens the screen it starts. */
    @SuppressWarnings("unchecked")
    Activity open(String title) throws Exception {
        RecyclerView grid = grid();
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = grid.getAdapter();
        // Binds a fresh holder per position rather than reading laid-out children, so off-screen
        // entries are found too; each item view is the title's TextView.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(grid, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            if (title.equals(((TextView) holder.itemView).getText().toString())) {
                holder.itemView.performClick();
                // Robolectric only records the started intent, so the screen is built from it
                // here.
                Activity station = open(shadowOf(launcher).getNextStartedActivity());
                Services.run();
                return station;
            }
        }
        throw new AssertionError("the launcher does not list " + title);
    }

    /** Each row's title and, where it shows one, its state. */
    static List<String> rows(Activity station) {
        RecyclerView list = (RecyclerView) station.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        // Only the list's current child views are read, so rows below the screen are left out;
        // title Live stream with status Playing gives Live stream Playing, an empty status the
        // title alone.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String status = ((TextView) row.findViewById(R.id.row_status)).getText().toString();
            rows.add(((TextView) row.findViewById(R.id.row_title)).getText() + (status.isEmpty() ? "" : " " + status));
        }
        return rows;
    }

    /**
     * Opens each station in turn and checks what its user sees: its list, with its remote file and
     * the playlist link that its own manager expands, playing; pause and play from its controls; the
     * notification that opens it; the stand-in's status in its info dialog; the remote file's
     * download from its row menu. A station in opensStopped opens stopped, by its own code, and is
     * started from its play control. Each is left paused, as a screen starts its list on open only
     * while the service is stopped or paused on another list: it never interrupts music that is
     * playing.
     * Gives the id of the playlist each station handed the service.
     */
    List<String> checkEach(List<String> opensStopped, String... titles) throws Exception {
        List<String> playlistIds = new ArrayList<>();
        String remote = "Remote file"; // Ready once a station deleted its download: the cache is shared
        for (String title : titles) {
            Activity station = open(title);
            if (opensStopped.contains(title)) {
                // A station opening stopped shows no Playing status until its play control is
                // clicked.
                assertEquals(title, "[Live stream, " + remote + ", Radio stand-in]", rows(station).toString());
                click(station, R.id.play);
            }
            assertEquals(title, "[Live stream Playing, " + remote + ", Radio stand-in]", rows(station).toString());
            // Read while the station's list plays: the playlist it handed the service.
            playlistIds.add(service.getPlaylist().id);
            click(station, R.id.pause);
            assertTrue(title, service.isPaused());
            click(station, R.id.play);
            assertTrue(title, service.isPlaying());
            // Checked after play, while the service holds its notification; only class names are
            // compared.
            assertEquals("the notification opens " + title, station.getClass().getName(),
                    notification().getComponent().getClassName());
            // Row 0 is the live stream; its status follows the title after a bar.
            assertTrue(title, trackInfo(station, 0).contains("Stream is online"));
            click(station, R.id.pause);
            downloadAndDelete(title, station);
            remote = "Remote file Ready";
        }
        return playlistIds;
    }

    /**
     * Downloads the remote file (row 1) with the station's own "Download" row item, checks the cached
     * copy and deletes it with "Delete download": the cache is shared by address, so the next
     * station starts without it.
     */
    static void downloadAndDelete(String title, Activity station) throws Exception {
        AudioCacheService cache = Services.get(AudioCacheService.class);
        select(station, 1, R.string.row_download);
        // Must already be DOWNLOADED once select returns.
        assertEquals(title, CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(REMOTE).state);
        File copy = new File(cache.getCachedPath(REMOTE));
        // Compared byte for byte with the asset, by a path relative to the working directory
        // holding src.
        assertArrayEquals(title, Files.readAllBytes(Paths.get("src/main/assets/sample.mp3")), Files.readAllBytes(copy.toPath()));
        select(station, 1, R.string.row_delete_download);
        assertFalse(title, copy.exists());
    }

    /** The context menu that a long press on the row builds. */
    static ContextMenuBuilder rowMenu(Activity station, int row) {
        // No long press is needed: createContextMenu runs the row's own menu creation code on this
        // builder.
        ContextMenuBuilder menu = new ContextMenuBuilder(station);
        RecyclerView list = (RecyclerView) station.findViewById(R.id.recycler);
        // The row must be laid out, or findViewHolderForAdapterPosition gives null.
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        return menu;
    }

    /** The row's context menu item shown with this title. */
    static MenuItem rowItem(Activity station, int row, int title) {
        ContextMenuBuilder menu = rowMenu(station, row);
        MenuItem found = null;
        for (int i = 0; i < menu.size(); i++) {
            // Matched against the resource string in the current locale; with duplicate titles the
            // last wins, and null comes back when none matches.
            if (menu.getItem(i).getTitle().toString().equals(station.getString(title)))
                found = menu.getItem(i);
        }
        return found;
    }

    static void select(Activity station, int row, int title) throws Exception {
        station.onContextItemSelected(rowItem(station, row, title));
        Services.run();
    }

    static void click(Activity station, int id) throws Exception {
        station.findViewById(id).performClick();
        Services.run();
    }

    static String text(Activity station, int id) {
        return ((TextView) station.findViewById(id)).getText().toString();
    }

    /**
     * Picks the row's track info item while one listener holds the stand-in's stream, and gives the
     * dialog's title and status texts, or null when none shows.
     */
    static String trackInfo(Activity station, int row) throws Exception {
        MenuItem found = rowItem(station, row, R.string.audio_context_menu_track_info);
        // Cleared first so getLatestDialog cannot return a dialog from an earlier call.
        ShadowDialog.reset();
        // The listener, having read one byte, stays connected while the item is picked and the
        // looper idles, so the status RadioStandIn reports counts it.
        try (InputStream listener = new URL("http://localhost:8800/stream").openStream()) {
            listener.read();
            station.onContextItemSelected(found);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing() || dialog.findViewById(R.id.title_text) == null)
            return null;
        return ((TextView) dialog.findViewById(R.id.title_text)).getText() + "|"
                + ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText();
    }
}
