/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step's status is kept in a volatile field
 * and also written to private shared preferences, so other components can read it through the
 * static readStatus helpers without binding to the service. A load reads a file through a
 * Playlist.PlaylistLoader, checks its age and stores the result in the static currentPlaylist. An
 * expand builds a new playlist from that current playlist plus four string-array resources, and
 * can save it afterwards. Cancel intents are caught in onStartCommand on the main thread, which
 * sets flags that the worker thread checks after each long step.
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
 * An {@link IntentService} subclass for handling asynchronous loading, expanding and saving of playlists in a background thread.
 */
public class Audio100914_PlaylistManager extends IntentService {

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    /**
     * In-memory copy of the last status set by setStatus; volatile because the worker thread
     * writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Returns UNKNOWN when there is no preference file or no STATUS key; otherwise it maps the
     * stored enum name back with valueOf. That call throws IllegalArgumentException for a string
     * that is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus localStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences savedPlaylistStatus = 
            contextWrapper.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (savedPlaylistStatus != null) {
            if (savedPlaylistStatus.contains("STATUS")) {
                String statusName = savedPlaylistStatus.
                    getString("STATUS", PlaylistStatus.UNKNOWN.name());
                localStatus = PlaylistStatus.valueOf(statusName);
            }
        }
        return localStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus featuredStatus = readStatus(contextWrapper);
        return (featuredStatus == PlaylistStatus.LOADING ||
                featuredStatus == PlaylistStatus.EXPANDING);
    }
    /**
     * Static, so it outlives a single service instance; load and expand write it, while save and
     * expand read it.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus featuredStatus = readStatus(contextWrapper);
        return (featuredStatus == PlaylistStatus.SAVING ||
                featuredStatus == PlaylistStatus.EXPANDING);
    }
    /**
     * Shared-preferences file holding the persisted status under the key STATUS; persistStatus
     * writes it and readStatus reads it.
     */
    private static final String PREFERENCES_NAME =
        "com.seltatix.indiafmradios.Audio100914.PlaylistManager";
    private static final String ACTION_PREFIX = 
        "com.seltatix.indiafmradios.Audio100914.PlaylistManager.";
    private static final String EXTRA_PREFIX =
        "com.seltatix.indiafmradios.PlaylistManager.extra.";
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
        ACTION_PREFIX + "action.EXPAND";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String ACTION_SAVE =
        ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
        ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = 
            ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_PLAYLIST_ID =
        EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";

    /**
     * Creates an start intent, with no limit on the age of the loaded playlist
     * 
     * @param filename
     *  The filename for the start intent to load
     * @param context
     *  The context in which to build the start intent
     * @return
     *  The start intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio100914_PlaylistManager.ACTION_LOAD, null,
            context, Audio100914_PlaylistManager.class);
        intent.putExtra(Audio100914_PlaylistManager.EXTRA_FILENAME,
            filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, which only applies a limit
        // when maxAgeMillisecs is above 0, so a playlist of any age is accepted.
        intent.putExtra(Audio100914_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
            0L);
        return intent;
    }
    /**
     * These three are volatile because onStartCommand and onDestroy set or cancel them on the main
     * thread while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Creates the service. Invoked by the OS.
     */
    public Audio100914_PlaylistManager() {
        // Names the worker thread IntentService creates to run onHandleIntent.
        super("Audio100914_PlaylistManager");
    }

    /**
     * Loads the playlist.
     * 
     * @param filename
     *  The filename of the playlist to load
     * @return
     *  The playlist that was loaded, or null if it couldn't be loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Each load replaces the field, so a later cancel or onDestroy targets this loader.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return playlist;
        }
        try {
            // The time is taken before the read, so time spent reading adds nothing to the
            // computed age.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            // If the read was cancelled, no status is set, null is returned, and the caller's
            // LOADING status stays. A failed read sets ERROR_LOADING.
            if (!playlistLoader.isCancelled() &&
                !playlistLoader.hasFailed()) {
                // Example: maxAgeMillisecs is 86,400,000 (24 h) and the timestamp is 25 h old, so
                // age is 90,000,000 and status becomes STALE with playlist left null; a timestamp
                // in the future gives a negative age and is also treated as stale.
                long age = now - playlistLoader.timestamp;
                boolean staleOrOlderThanRequested = (age < 0 || age > maxAgeMillisecs);
                if (maxAgeMillisecs > 0 && staleOrOlderThanRequested) {
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService learns of the new playlist here, before onHandleIntent stores
                    // it as current and broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            else if (playlistLoader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch (FileNotFoundException exception) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException exception) {
            exception.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }
    /**
     * An age in milliseconds, more than which a playlist is considered to be stale (24 hours)
     */
    private static final long MAX_STALE_PLAYLIST_AGE = (1000 * 60 * 60 * 24);

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before any onHandleIntent, so broadcastManager is set
        // before any broadcast is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Broadcasts an error together with the current status.
     * Caution: Worker Thread access
     */
    private void broadcastError(String filename, String playlistId) {
        // The persisted status travels with the error so receivers can tell which step failed;
        // filename and playlist ID are added only when known.
        Intent newIntent = new Intent();
        newIntent.setAction(BROADCAST_ERROR);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            newIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.
            sendBroadcast(newIntent);
    }

    @Override
    public void onDestroy() {
        // A loader that is writing a save is not marked cancelled; only one still pending or
        // running a load is.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null &&
                    (playlistLoader.isPending() ||
                     playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null &&
                (expander.isPending() ||
                 expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles the load, expand and save requests.
     * 
     * @param newIntent
     *  The intent describing the request
     *  Caution: Worker Thread access
     */
    @Override
    protected void onHandleIntent(Intent newIntent) {
        if (newIntent == null) {
            return;
        }
        String action = newIntent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted before the read, so isLoadingOrExpanding reports true for its
            // whole duration.
            setStatus(PlaylistStatus.LOADING);
            String filename = newIntent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillisecs =
                newIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_STALE_PLAYLIST_AGE);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // A cancel that arrived during the read overrides whatever status loadPlaylist set,
            // and is reported as an error with CANCELLED_LOADING.
            if (cancelled ||
                    (playlistLoader != null && playlistLoader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                // The loaded playlist becomes current before receivers hear of it, so a receiver
                // calling getCurrentPlaylist sees it.
                setCurrentPlaylist(playlist);
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.
                        sendBroadcast(broadcastIntent);
                }
            }
            else {
                // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING,
                // so receivers can choose whether to reload or fall back.
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_STATUS, status.name());
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.
                    sendBroadcast(intent);
            }
            return;
        }
        if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = newIntent.getStringExtra(EXTRA_FILENAME);
            // Saves the static current playlist; savePlaylist reports ERROR_SAVING if it or the
            // filename is missing.
            savePlaylist(currentPlaylist, filename);
            return;
        }
        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Taken into a local so the expansion works on one playlist even if currentPlaylist is
            // replaced meanwhile.
            Playlist existingPlaylist = currentPlaylist;
            if (existingPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = existingPlaylist.id;
            Playlist expandedPlaylist = null;
            // Each ID reads as 0 when its extra is absent, and getStringArray cannot resolve 0, so
            // callers supply all four.
            int filesResId = newIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = newIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = newIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = newIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = newIntent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test, but savePlaylist then rejects it with
            // ERROR_SAVING.
            boolean saveAfterExpanding =
                (!"".equals(filename) &&
                 newIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            // Catches a cancel that onStartCommand recorded before expansion began.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            else {
                Resources resources = getResources();
                if (resources != null) {
                    // The expander copies title, author, description and info from the existing
                    // playlist and takes its tracks from the four arrays, which are read by index
                    // in parallel.
                    this.expander = new Playlist.PlaylistExpander(playlistId, existingPlaylist.ownerClassName);
                    if (expander != null) {
                    	String[] files = resources.getStringArray(filesResId);
                    	String[] titles = resources.getStringArray(titlesResId);
                    	String[] descriptions = resources.getStringArray(descriptionsResId);
                    	String[] trackTypes = resources.getStringArray(trackTypesResId);
                    	expander.title = existingPlaylist.title;
                        expander.author = existingPlaylist.author;
                        expander.description = existingPlaylist.description;
                        expander.info = existingPlaylist.info;
                    	expandedPlaylist = expander.
                    	        addTracks(files,
                    	          titles,
                    	          descriptions,
                    	          trackTypes).
                    	        build();
                    }
                }
            }
            // A cancel from the main thread can land while addTracks or build runs, so the
            // expander is checked again afterwards.
            if (expander != null &&
                    expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told first; then the expanded playlist replaces the current one
                // before the broadcast goes out.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(expandedPlaylist);
                    intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.
                        sendBroadcast(intent);
                }
                if (saveAfterExpanding) {
                    // The status then moves on from EXPANDED to SAVING and then to SAVED or
                    // ERROR_SAVING.
                    savePlaylist(expandedPlaylist, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            return;
        }
        if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand()
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect even while
        // the worker is busy with an earlier request. The cancel intent itself still reaches
        // onHandleIntent, where it does nothing. The cancelled flag is never cleared, so later
        // load or expand requests handled by this same instance end as cancelled.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service also triggers onDestroy, which cancels any pending or
                // running work again.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sets and persists the status
     */
    private void setStatus(PlaylistStatus localStatus) {
        // The field is set first, then the value is written to preferences for readers outside the
        // service.
        status = localStatus;
        persistStatus("STATUS", localStatus);
    }

    /**
     * Broadcasts the playlist saved broadcast
     * 
     * @param filename
     *   The filename of the playlist that was saved.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.
            sendBroadcast(intent);
    }

    /**
     * Persists the new status.
     * 
     * @param key
     *  The key under which to save the new status
     * @param localStatus
     *  The status to save
     */
    private void persistStatus(String key, PlaylistStatus localStatus) {
        SharedPreferences savedPlaylistStatus = 
            getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (savedPlaylistStatus != null) {
            SharedPreferences.Editor editor = savedPlaylistStatus.edit();
            if (editor != null) {
                editor.putString(key,
                    localStatus.name());
                // commit writes synchronously on the worker thread, so a readStatus call made
                // right after setStatus returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Saves the playlist.
     * 
     * @param filename
     *  The filename to save the given playlist as.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Missing input is reported as ERROR_SAVING before anything touches storage.
        if (playlist == null ||
            filename == null ||
            "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // A loader wrapping the playlist does the writing; it replaces the field, and while status
        // is SAVING onDestroy leaves it uncancelled.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filename);
        }
        catch (IOException exception1) {
            exception1.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVED is set only when save returns without an IOException.
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
    }

}
