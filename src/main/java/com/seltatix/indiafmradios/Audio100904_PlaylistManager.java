/*
 * Loads, expands and saves playlists on the IntentService worker thread in response to action
 * intents, and reports each outcome through local broadcasts. Progress is kept as a PlaylistStatus
 * in a field and in private shared preferences, so other components can check it through the
 * static helpers without binding. onHandleIntent dispatches on the action: load reads a file
 * through a PlaylistLoader and checks its age, expand rebuilds the current playlist from four
 * string-array resources, and save writes the current playlist to a file. The last loaded or
 * expanded playlist lives in a static field, so expand and save depend on an earlier load or
 * setCurrentPlaylist call. Cancel intents are acted on in onStartCommand on the main thread, which
 * flags the running loader and expander.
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

public class Audio100904_PlaylistManager extends IntentService {
    /**
     * Names the preferences file and is also the base of every action and broadcast name, so
     * changing it changes the strings that callers and receivers must match.
     */
    private static final String PREFS_KEY = "com.seltatix.indiafmradios.Audio100904.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Base shared by all intent extra keys that callers put into requests and that receivers read
     * from broadcasts.
     */
    private static final String PARAM_BASE = "com.seltatix.indiafmradios.PlaylistManager.extra.";
    public static final String PARAM_PLAYLIST_ID = PARAM_BASE + "PLAYLIST_ID";
    public static final String PARAM_STATUS = PARAM_BASE + "STATUS";
    public static final String PARAM_FILENAME = PARAM_BASE + "FILENAME";
    public static final String PARAM_FILES_RES_ID = PARAM_BASE + "FILES_RES_ID";
    public static final String PARAM_TITLES_RES_ID = PARAM_BASE + "TITLES_RES_ID";
    public static final String PARAM_DESCRIPTIONS_RES_ID = PARAM_BASE + "DESCRIPTIONS_RES_ID";
    public static final String PARAM_TRACK_TYPES_RES_ID = PARAM_BASE + "TRACK_TYPES_RES_ID";
    public static final String PARAM_SAVE_AFTER_EXPANDING = PARAM_BASE + "SAVE_AFTER_EXPANDING";
    public static final String PARAM_MAX_AGE_MILLISECS = PARAM_BASE + "MAX_AGE_MILLISECS";
    private static final String ACTION_BASE = PREFS_KEY + ".action.";
    public static final String ACTION_LOAD = ACTION_BASE + "LOAD";
    public static final String ACTION_SAVE = ACTION_BASE + "SAVE";
    public static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
    public static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";
    private static final String BCAST_ACTION_BASE = PREFS_KEY + ".broadcast.";
    public static final String BCAST_ACTION_ERROR = BCAST_ACTION_BASE + "ERROR";
    public static final String BCAST_ACTION_PLAYLIST_EXPANDED = BCAST_ACTION_BASE + "PLAYLIST_EXPANDED";
    public static final String BCAST_ACTION_PLAYLIST_LOADED = BCAST_ACTION_BASE + "PLAYLIST_LOADED";
    public static final String BCAST_ACTION_PLAYLIST_SAVED = BCAST_ACTION_BASE + "PLAYLIST_SAVED";
    public static final String BCAST_ACTION_PLAYLIST_NOT_LOADED = BCAST_ACTION_BASE + "PLAYLIST_NOT_LOADED";
    /**
     * Static, so it outlives a single service instance; it is replaced only on a successful load
     * or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread replaces it while onStartCommand and onDestroy read it
     * and flag it on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Set only by a cancel intent and not reset afterwards, so later loads and expands handled by
     * this instance also report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the persisted status; broadcastError and the not-loaded broadcast read it, so
     * setStatus must run before they are sent.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * <p/>
     * Builds an Intent that can be used to load a playlist
     * @param context The context to be used to build the Intent
     * @param filename The file name of the file holding the playlist content
     * @return An Intent with all the necessary data to load the playlist
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // Explicit component intent, so it always reaches this service whatever receivers exist
        // for the action string.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio100904_PlaylistManager.class);
        intent.putExtra(PARAM_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist; the one-day default in
        // onHandleIntent applies only when this extra is absent.
        intent.putExtra(PARAM_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Returns a playlist only when the load neither failed nor was cancelled and the file is fresh
     * enough; every other path returns null and leaves a status that tells the cases apart.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        playlistStore = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistStore != null) {
            try {
                // Taken before loading, so the time the load itself takes does not count toward
                // the file's age.
                long nowInMillis = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // Returns null; a cancel sets no status, so the LOADING status set by
                // onHandleIntent stays in place, and a failure sets ERROR_LOADING.
                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    //operation cancelled or failed
                    if (playlistStore.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // Example with maxAgeMillis 86400000: now 100000000 and timestamp 10000000 give
                // 90000000, which exceeds the limit, so the status becomes STALE.
                long millisecsSinceModification = nowInMillis - playlistStore.timestamp;
                // A negative age means a timestamp in the future and is also treated as stale; a
                // maxAgeMillis of 0 or less skips the whole check.
                if (maxAgeMillis > 0 &&
                        (millisecsSinceModification < 0 || millisecsSinceModification > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = playlistStore.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                //now we can properly configure the audio service
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException fnfex) {
                // Must be caught before IOException because it is a subclass; a missing file gets
                // its own NOT_FOUND status instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Given some context, reads the status of this service from its
     * shared preferences
     *
     * @param context The context from which to try to read the preferences
     * @return The value of the status in the shared preferences or UNKNOWN if not
     *         found
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        // Returned unchanged when no status has been persisted yet; a stored name that matches no
        // constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_KEY,
                Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_STATUS)) {
            status = PlaylistStatus
                    .valueOf(settings.getString(PREF_STATUS, status.name()));
        }
        return status;
    }

    public static String getPrefix() {
        // Same base as the action and broadcast names, plus a dot.
        return PREFS_KEY + ".";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        // Lets callers choose the playlist that later expand and save requests work on without
        // loading it from a file first.
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
     * without touching storage.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set before writing so that onDestroy does not cancel the store while the
            // file is being written.
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    // The status moves to SAVED and the saved broadcast goes out only after this
                    // write returns without an IOException.
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ioex) {
                    ioex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(final PlaylistStatus status) {
        // The field is updated first so that a broadcast built right after this call carries the
        // new value.
        this.status = status;
        saveStatusPref(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PARAM_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatusPref(final String key, final PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_KEY,
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so readStatus in another
                // component sees the new status as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename,
                                final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status was set just before; filename and playlist id are added only
        // when non-null, so receivers must allow for either being absent.
        intent.putExtra(PARAM_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(PARAM_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PARAM_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /** @return The last playlist that was loaded */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /** @return true if the status read from preferences EXPANDING */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * @return true if the status read from preferences LOADING or EXPANDING
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @return true if the status read from preferences SAVING or EXPANDING
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    public Audio100904_PlaylistManager() {
        // IntentService uses this name for its worker thread; the UNKNOWN status here is held in
        // memory only and not persisted.
        super("Audio100904_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so broadcasts can only be sent once onCreate
        // has run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A running load is cancelled unless we are mid file saving, which we let
     * finish, otherwise we would save a corrupted file. A running expansion is
     * always cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && playlistStore != null
                && (playlistStore.isPending() || playlistStore.isLoading())) {
            // The loader is stopped by setting its state directly, while the expander is stopped
            // through its cancel method.
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Executed on the background thread for the Intent passed by IntentService.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before anything else, so isLoadingOrExpanding reports true
                // for the whole load, including the validation below.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(PARAM_FILENAME);
                // defaults to one day
                long maxAgeMillis = intent.getLongExtra(
                        PARAM_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    // Cancellation is checked only after the load returns, so a cancel during
                    // loading still ends in CANCELLED_LOADING rather than a loaded broadcast.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    if (cancelled
                            || (playlistStore != null && playlistStore
                            .isCancelled())
                            || (expander != null && expander
                            .isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent bcastIntent = new Intent();
                                bcastIntent
                                        .setAction(BCAST_ACTION_PLAYLIST_LOADED);
                                bcastIntent
                                        .addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast is sent, so a receiver calling
                                // getCurrentPlaylist gets the playlist that was just announced.
                                currentPlaylist = playlist;
                                bcastIntent.putExtra(PARAM_FILENAME, filename);
                                bcastIntent.putExtra(PARAM_PLAYLIST_ID,
                                        currentPlaylist.id);
                                broadcastManager.sendBroadcast(bcastIntent);
                            }
                        } else {
                            // Reached for STALE, NOT_FOUND and ERROR_LOADING. The status extra
                            // tells these cases apart.
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction(BCAST_ACTION_PLAYLIST_NOT_LOADED);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status extra says whether the file was stale, missing or failed
                            // to load.
                            bcastIntent.putExtra(PARAM_STATUS, status.name());
                            bcastIntent.putExtra(PARAM_FILENAME, filename);
                            broadcastManager.sendBroadcast(bcastIntent);
                        }
                    }
                } else {
                    // A missing or empty filename fails before any loader is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied once, so a concurrent setCurrentPlaylist cannot swap the playlist partway
                // through the expansion.
                Playlist current = currentPlaylist;
                if (current != null) {
                    String playlistId = current.id;
                    Playlist expanded = null;
                    // Each resource id defaults to 0 when its extra is missing, and getStringArray
                    // is called with all four, so callers must supply every one of them.
                    int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
                    int descrResId = intent
                            .getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent
                            .getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(PARAM_FILENAME);
                    // Saving after expanding needs both the flag and a filename; an empty filename
                    // forces it off, while a null filename leads savePlaylist to report
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (("".equals(filename)) ? false
                            : intent.getBooleanExtra(
                            PARAM_SAVE_AFTER_EXPANDING, false));
                    // An early cancel returns before an expander is built, so no resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if (current != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Assigned to the field so that onStartCommand and onDestroy can
                            // cancel it while it builds.
                            expander = new Playlist.PlaylistExpander(current.id, current.ownerClassName);
                            if (expander != null) {
                                final String[] files = resources
                                        .getStringArray(filesResId);
                                final String[] titles = resources
                                        .getStringArray(titlesResId);
                                final String[] descriptions = resources
                                        .getStringArray(descrResId);
                                final String[] trackTypes = resources
                                        .getStringArray(trackTypesResId);
                                // Metadata is copied from the current playlist so the expanded one
                                // keeps its description, image, author and category.
                                expander.description = current.description;
                                expander.imageUrl = current.imageUrl;
                                expander.author = current.author;
                                expander.category = current.category;
                                expanded = expander.addTracks(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                    // Checked after build, so a cancel that arrives mid-expansion discards the
                    // result and does not replace currentPlaylist.
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        // The order is status, audio service notification, currentPlaylist
                        // replacement, broadcast, then the optional save.
                        setStatus(PlaylistStatus.EXPANDED);
                        //now we can properly configure the audio service
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent bcastIntent = new Intent();
                            bcastIntent
                                    .setAction(BCAST_ACTION_PLAYLIST_EXPANDED);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            bcastIntent.putExtra(PARAM_PLAYLIST_ID,
                                    expanded.id);
                            broadcastManager.sendBroadcast(bcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // Runs after the expanded broadcast, so the status then moves on
                            // through SAVING to SAVED or ERROR_SAVING.
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No playlist was loaded or set, so the error broadcast carries neither a
                    // filename nor a playlist id.
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(PARAM_FILENAME);
                // Saves whatever the static field holds at this moment; a null playlist gives
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while a
        // long load or expansion is still running on the worker thread.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service triggers onDestroy, which also cancels any pending loader
                // or expander.
                stopSelf();
            }
        }
        // The cancel intent is still queued here and reaches the empty cancel branch in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
