/*
 * Runs playlist loading, expanding and saving as queued intents on one background worker, and
 * reports each outcome through local broadcasts. Each step records a PlaylistStatus both in memory
 * and in private shared preferences, so the static helpers can query progress from any context. A
 * static current playlist links the steps: a successful load or expand replaces it, and expand and
 * save read it, so a load or setCurrentPlaylist call must come before either. Cancel requests
 * bypass the queue. onStartCommand flags the running loader or expander on the calling thread, and
 * the worker checks those flags once its blocking call returns.
 */
package com.seltatix.indiafmradios;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The playlist manager manages playlist loading, saving and expanding
 */
public class Audioplayer_1590625364_6939e427be_PlaylistManager extends IntentService {
    /**
     * Prefixes the action and broadcast names only; the extra keys use their own, shorter prefix.
     */
    private static final String ACTION_PREFIX = "com.seltatix.indiafmradios.Audioplayer_1590625364_6939e427be.PlaylistManager.";
    /**
     * Static, so it outlives any one service instance and is shared by every intent the worker
     * handles.
     */
    private static Playlist currentPlaylist;
    // Status
    public static final String STATUS = "STATUS";
    // Intent actions
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
        ACTION_SAVE = ACTION_PREFIX + "action.SAVE", ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND", // params = resource IDs
        ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL",
        BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
        BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
        BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",
        BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR",
        BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    // Intent extras
    public static final String EXTRA_FILENAME = "com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME",
        EXTRA_STATUS = "com.seltatix.indiafmradios.PlaylistManager.extra.STATUS",
        EXTRA_MAX_AGE_MILLISECS = "com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS",
        EXTRA_PLAYLIST_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.PLAYLIST_ID",
        EXTRA_FILES_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID",
        EXTRA_TRACK_TYPES_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        EXTRA_TITLES_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID",
        EXTRA_DESCRIPTIONS_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        EXTRA_SAVE_AFTER_EXPANDING = "com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * The loader, expander, status and cancel flag are volatile because the worker thread writes
     * them while onStartCommand and onDestroy read or change them on another thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * This in-memory copy is what broadcastError and the not-loaded broadcast put into
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Set only by an ACTION_CANCEL request; nothing shown here sets it back to false.
     */
    private volatile boolean cancelled;

    public Audioplayer_1590625364_6939e427be_PlaylistManager() {
        // The name passed to IntentService is used for its worker thread.
        super("Audioplayer_1590625364_6939e427be_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted status rather than a live field, so it answers even when the service
        // is not running; a value left by an earlier run stays until it is overwritten.
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Creates an Intent to load a single playlist with a given path; max age 0 = playlist is always deemed fresh
     */
    static Intent newLoadIntent(Context context, String path) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590625364_6939e427be_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, path);
        // A zero max age makes the freshness test in loadPlaylist fail its maxAgeMilliSecs > 0
        // check, so the data's timestamp is never compared.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Returns status stored in the context's shared preferences
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Must name the same preferences file that persistStatus writes, or the two would not see
        // each other's value.
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
            "com.seltatix.indiafmradios.Audioplayer_1590625364_6939e427be.PlaylistManager", MODE_PRIVATE);

        // A missing key yields UNKNOWN; a stored string that is not a constant name would make
        // valueOf throw IllegalArgumentException.
        if (preferences != null && preferences.contains(STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns the playlist currently loaded or expanded, which may be null
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All three broadcast paths use this field, and the framework calls onCreate before any
        // intent is delivered.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving while the status is SAVING is left alone, so a save in progress
        // is not marked cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isExpanding())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Loads the playlist with given file name, and returns result. This method blocks while the playlist is loading.
     * This method should be run on a background thread.
     * Returns playlist or null if error, playlist loading is skipped or it failed the max age criterion
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // Kept in a field rather than a local so that onStartCommand or onDestroy can mark it
        // cancelled while load blocks.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the load
                // started.
                long timeMilliSecs = System.currentTimeMillis();

                loader.load(this, filename);

                // A loader that reports failed or cancelled yields no playlist. A failure is
                // recorded as ERROR_LOADING; onHandleIntent reports a cancel as CANCELLED_LOADING.
                if (loader.hasFailed() || loader.isCancelled()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // Example with max age 86400000: a timestamp 3600000 ms before the start gives an
                // age of 3600000, which passes; a timestamp later than the start gives a negative
                // age and is treated as STALE.
                long dataAgeMilliSecs = timeMilliSecs - loader.timestamp;

                if (maxAgeMilliSecs > 0 && (dataAgeMilliSecs < 0 || dataAgeMilliSecs > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // FRESH is set only after getPlaylist returns; a STALE result returns null before
                // this point.
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // Report hierarchy
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException fnfe) {
                // A missing file returns null with NOT_FOUND; onHandleIntent then sends the
                // not-loaded broadcast carrying that status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void persistStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(
            "com.seltatix.indiafmradios.Audioplayer_1590625364_6939e427be.PlaylistManager", MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a readStatus on another thread right afterwards
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Saves a playlist with a filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, is reported as ERROR_SAVING without
        // touching the file system.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field with one that wraps the given playlist, so a cancel or
            // onDestroy during the save acts on this saver.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        // Updates the field before persisting it; callers set the status before broadcasting
        // because the broadcast reads this field.
        this.status = status;
        persistStatus(STATUS, status);
    }

    /**
     * Broadcast playlist saved event
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcast error, including filename if any and status
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked, so isLoadingOrExpanding reports true for the
                // whole time this intent is handled.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the default max age is 86400000 ms, which is one day;
                // newLoadIntent always passes 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // The cancel checks come before the result, so a playlist that finished
                    // loading is still dropped if a cancel arrived. The expander check reflects a
                    // cancel left over from an earlier expand.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        // Playlist loaded; post broadcast
                        if (playlist != null) {
                            Intent msgIntent = new Intent();

                            msgIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast is sent, so a receiver calling
                            // getCurrentPlaylist gets the new playlist.
                            currentPlaylist = playlist;
                            msgIntent.putExtra(EXTRA_FILENAME, filename);
                            msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(msgIntent);
                        }
                    }
                    else {
                        // Post broadcast about playlist not loaded
                        Intent msgIntent = new Intent();

                        msgIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here tells receivers why no playlist came back: STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        msgIntent.putExtra(EXTRA_STATUS, status.name());
                        msgIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(msgIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from whatever playlist the last successful load, expand or
                // setCurrentPlaylist left.
                Playlist inputPlaylist = Audioplayer_1590625364_6939e427be_PlaylistManager.getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                String playlistId = null;

                if (inputPlaylist != null) {
                    playlistId = inputPlaylist.id;
                    // The four resource ids are resolved with getStringArray below, so each must
                    // name a string-array resource; a missing extra leaves 0.
                    int trackFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0), trackTitlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0), trackDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                        defaultTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off the later save. A null filename still passes
                    // this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false);

                    // This handles a cancel that arrived before the expander was built; the early
                    // return skips the status handling further down.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        return;
                    }
                    else if (inputPlaylist != null) {
                        // Build an expanded version of the playlist; setup (and retain) track expander
                        Resources resources = getResources();

                        if (resources != null) {
                            // Stored in the field before addTracks runs, so a cancel arriving
                            // during the build reaches this expander.
                            expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.ownerClassName);

                            if (expander != null) {
                                String[] trackFiles = resources.getStringArray(trackFilesResId),
                                    trackTitles = resources.getStringArray(trackTitlesResId),
                                    trackDescriptions = resources.getStringArray(trackDescriptionsResId),
                                    trackTypes = resources.getStringArray(defaultTrackTypesResId);


                                // The expander gets the input playlist's slug, title, subtitle and
                                // description, so the built playlist keeps the same header fields
                                // while adding the resource tracks.
                                expander.slug = inputPlaylist.slug;
                                expander.title = inputPlaylist.title;
                                expander.subtitle = inputPlaylist.subtitle;
                                expander.description = inputPlaylist.description;

                                // Expand playlist
                                expandedPlaylist = expander.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
                            }
                        }
                    }
                    // Note it may be that the playlist expander is still cancelled
                    if (expander != null && expander.isCancelled()) {
                        // This branch handles a cancel that reached the expander while addTracks
                        // or build was running.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Report hierarchy
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Post broadcast about playlist expanded
                        if (expandedPlaylist != null) {
                            Intent msgIntent = new Intent();

                            msgIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes the current one, which a later
                            // ACTION_SAVE will write.
                            currentPlaylist = expandedPlaylist;
                            msgIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(msgIntent);
                        }
                        // Runs on the same worker thread after the expanded broadcast, so the
                        // status goes from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // Without a current playlist there is nothing to expand, so the error
                    // broadcast carries no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again for valid input; setting it here covers the time
                // spent reading the current playlist and filename.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = Audioplayer_1590625364_6939e427be_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // Cancelling: no loading or expanding will be done after this
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the thread that starts the service, before the intent
                // reaches the worker queue, so this takes effect while onHandleIntent is blocked
                // on an earlier intent.
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which cancels the loader and expander again when
                // they are still active.
                stopSelf();
            }
        }
        // The super call queues every intent for onHandleIntent, including ACTION_CANCEL, which
        // does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
}
