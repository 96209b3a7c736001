/*
 * An IntentService that loads a playlist from a named file, expands the current playlist with
 * entries from string-array resources, and saves it, all on the service's worker thread. Each step
 * records a PlaylistStatus in a private SharedPreferences file, and static helpers read that file
 * back to answer whether loading, expanding or saving is underway. Results go out as local
 * broadcasts that carry the filename, playlist id or status. The static currentPlaylist links the
 * actions: a load or expand replaces it, and expand and save read it. A CANCEL request runs on the
 * main thread in onStartCommand and sets volatile flags that the worker checks after loading or
 * expanding.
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

public class Audio150930_PlaylistManager extends IntentService {
    /**
     * Prefix for both request actions and result broadcasts; getActionPrefix exposes it so
     * receivers can match the broadcast actions. Extras use the different prefix below.
     */
    private static final String PLAYLIST_MANAGER_ACTION_PREFIX = "com.seltatix.indiafmradios.Audio150930.PlaylistManager.";

    private static final String PLAYLIST_MANAGER_EXTRA_PREFIX = "com.seltatix.indiafmradios.PlaylistManager.";

    /**
     * Name of the SharedPreferences file that holds the persisted status under KEY_STATUS.
     */
    private static final String STORAGE_NAME = "com.seltatix.indiafmradios.Audio150930.PlaylistManager";

    private static final String KEY_STATUS = "STATUS";

    // actions
    private static final String ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";

    // broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.ERROR";

    // extra
    private static final String EXTRA_FILENAME = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.FILENAME";

    private static final String EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_STATUS = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final String EXTRA_AGE_MILLISECS = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";


    private static final String TAG = "Audio150930_PlaylistManager";

    /**
     * Used only when a LOAD intent lacks the age extra; 24 * 60 * 60 * 1000 = 86,400,000 ms.
     */
    private static final long DEFAULT_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours

    // public api
    static Intent createLoadIntent(Context context, String filename) {
        // Puts an age of 0L, which disables the staleness check in loadPlaylist, so a file of any
        // age is accepted.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio150930_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * Nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader playlistStore;

    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static, so it outlives a single service instance within the process; expand and save work on
     * whatever it holds.
     */
    private static Playlist currentPlaylist;

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and its timestamp
     * is within the allowed age; otherwise returns null after setting a status that explains why.
     */
    private Playlist loadPlaylist(String filename, long maxAgedMillisecs) {
        Playlist playlist = null;

        this.playlistStore = new Playlist.PlaylistLoader();
        if (this.playlistStore == null) {
            return null;
        }

        PlaylistStatus errorStatus;

        try {
            // The time is taken before loading, so age is measured from when the request started.
            long now = System.currentTimeMillis();
            this.playlistStore.load(this, filename);
            if (!this.playlistStore.isCancelled() && !this.playlistStore.hasFailed()) {
                long age = now - this.playlistStore.timestamp;

                // Example: maxAge 86,400,000 and a timestamp 25 hours old gives age 90,000,000,
                // which is larger, so STALE. A negative age (timestamp in the future) is stale
                // too. With maxAge 0 neither test runs.
                if (maxAgedMillisecs > 0 && (age < 0 || age > maxAgedMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                } else {
                    playlist = this.playlistStore.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // Runs before the caller broadcasts the result, so AudioService gets the
                    // playlist first.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (this.playlistStore.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            // If the loader reports cancelled, null is returned and the status stays as the caller
            // left it.
            return playlist;
        } catch (FileNotFoundException e) {
            // This catch must stay ahead of the IOException one because FileNotFoundException is a
            // subclass.
            errorStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }

        setStatus(errorStatus);
        return null;
    }

    /**
     * Reads the status any component last persisted; UNKNOWN when nothing was stored yet. The
     * stored text must be a PlaylistStatus constant name, as storeStatus writes, because valueOf
     * accepts no other.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences storage = context.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);
        if (storage != null && storage.contains(KEY_STATUS)) {
            String name = storage.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    public static String getActionPrefix() {
        return PLAYLIST_MANAGER_ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error broadcast
     * before touching storage.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null ||"".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The loader is built around the playlist to save, and kept in playlistStore so a cancel
        // or onDestroy can reach it.
        this.playlistStore = new Playlist.PlaylistLoader(playlist);
        if (this.playlistStore == null) {
            return;
        }

        try {
            playlistStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the in-memory field and the persisted copy in step; the static isLoading, isExpanding
     * and isSaving helpers only see the persisted one.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences storage = getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);
        if (storage == null) {
            return;
        }
        SharedPreferences.Editor ed = storage.edit();
        if (ed == null) {
            return;
        }

        ed.putString(key, status.name());
        // commit writes synchronously, so the status is on disk before the next step or broadcast.
        ed.commit();
    }

    /**
     * The broadcast carries the current status, so callers set the failure status first and then
     * call this method.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private LocalBroadcastManager localBroadcastManager;

    public Audio150930_PlaylistManager() {
        super(TAG);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, because an expand request
        // can end in a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is not marked cancelled, leaving the write to
        // finish.
        if (status != PlaylistStatus.SAVING
                && this.playlistStore != null && (this.playlistStore.isPending() || this.playlistStore.isRunning())) {
            this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService may pass null when the service is restarted; there is nothing to do then.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        Playlist playlist;
        Intent broadcastIntent;

        if (ACTION_LOAD.equals(action)) {
            // Set first so isLoading reports true while the file is read.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAge = intent.getLongExtra(EXTRA_AGE_MILLISECS, DEFAULT_AGE_MILLISECS);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            playlist = loadPlaylist(filename, maxAge);

            // Any of three sources can signal a cancel: the service flag, the loader's state, or a
            // leftover expander from an earlier request.
            if (!this.cancelled &&
                (this.playlistStore == null || !this.playlistStore.isCancelled()) &&
                (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {

                if (playlist == null) {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    this.localBroadcastManager.sendBroadcast(broadcastIntent);
                } else if (playlist != null) {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before sending so receivers that call getCurrentPlaylist get the new
                    // playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                // "cancelled"
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion needs a playlist already loaded or set through setCurrentPlaylist; without
            // one it fails at once.
            Playlist source = currentPlaylist;
            if (source == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Kept so error broadcasts below can name the source playlist even when expansion
            // produced nothing.
            String playlistId = source.id;

            // Each id goes straight to getStringArray, so each of the four extras must hold a
            // string-array resource id.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Only an empty filename switches saving off here; a null filename still passes and is
            // then rejected by savePlaylist with ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            playlist = null;
            if (this.cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, source.id);
                return;
            } else {
                Resources resources = getResources();
                if (resources != null) {
                    this.playlistExpander = new Playlist.PlaylistExpander(source.id, source.ownerClassName);
                    if (this.playlistExpander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // The expander starts from the source playlist's files, title, description
                        // and track types, and expand adds the resource arrays to them.
                        this.playlistExpander.files = source.files;
                        this.playlistExpander.title = source.title;
                        this.playlistExpander.description = source.description;
                        this.playlistExpander.trackTypes = source.trackTypes;
                        playlist = this.playlistExpander.expand(files, titles, descriptions, trackTypes);
                    }
                }
            }

            // A cancel during expansion shows up as the expander's cancelled state and turns the
            // result into CANCELLED_EXPANDING even if a playlist came back.
            if (this.playlistExpander == null || !this.playlistExpander.isCancelled()) {
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one, so a later SAVE writes
                        // the expanded version.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.localBroadcastManager.sendBroadcast(broadcastIntent);
                    }

                    if (saveAfterExpanding) {
                        // savePlaylist sends its own SAVED or error broadcast after the EXPANDED
                        // one.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent may be busy on the worker, so the cancel
        // takes effect without waiting in the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistStore != null) {
                this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            this.stopSelf();
        }
        // The cancel intent is still queued through the superclass; when it reaches
        // onHandleIntent, the CANCEL branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
