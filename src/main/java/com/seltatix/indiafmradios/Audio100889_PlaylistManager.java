/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and records each step as a PlaylistStatus in shared preferences so other
 * components can poll it through the static readStatus and isLoading, isExpanding and isSaving
 * helpers. onStartCommand runs on the main thread and catches CANCEL before it is queued: it sets
 * a flag and cancels the live loader or expander. onHandleIntent then dispatches on the action.
 * The static currentPlaylist links the three actions: LOAD fills it, EXPAND rebuilds it from
 * string-array resources, and SAVE writes it to a file. The volatile fields let the main thread
 * and the worker thread see each other's writes.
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
 * A helper service for loading, expanding and saving playlists on a background
 * thread from onHandleIntent(). Results are sent as local broadcasts.
 */
public class Audio100889_PlaylistManager extends IntentService {

    /**
     * Creates an instance.
     */
    public Audio100889_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio100889_PlaylistManager");
    }

    // Actions
    private static final String ACTION_PREFIX = "com.seltatix.indiafmradios.Audio100889.PlaylistManager.";
    /**
     * Each action string begins with the text of ACTION_PREFIX, which is the value getActionPrefix
     * returns.
     */
    private static final String ACTION_CANCEL = "com.seltatix.indiafmradios.Audio100889.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.seltatix.indiafmradios.Audio100889.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.seltatix.indiafmradios.Audio100889.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.seltatix.indiafmradios.Audio100889.PlaylistManager.action.SAVE";

    // Broadcasts
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * Each broadcast action is ACTION_PREFIX followed by "broadcast." and a name, and is sent with
     * CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    // Preferences
    private static final String PREFS_NAME = "com.seltatix.indiafmradios.Audio100889.PlaylistManager";
    /**
     * setStatus stores the enum name under this single key, and readStatus parses it back.
     */
    private static final String STATUS_KEY = "STATUS";

    // Extras
    private static final class extra {
        private static final String PREFIX = "com.seltatix.indiafmradios.PlaylistManager.extra.";
        static final String FILENAME = PREFIX + "FILENAME";
        static final String MAX_AGE_MILLISECS = PREFIX + "MAX_AGE_MILLISECS";
        static final String STATUS = PREFIX + "STATUS";
        static final String PLAYLIST_ID = PREFIX + "PLAYLIST_ID";
        static final String FILES_RES_ID = PREFIX + "FILES_RES_ID";
        static final String TITLES_RES_ID = PREFIX + "TITLES_RES_ID";
        static final String DESCRIPTIONS_RES_ID = PREFIX + "DESCRIPTIONS_RES_ID";
        static final String TRACK_TYPES_RES_ID = PREFIX + "TRACK_TYPES_RES_ID";
        /**
         * This flag takes effect only when FILENAME is not the empty string; see the check in the
         * EXPAND branch.
         */
        static final String SAVE_AFTER_EXPANDING = PREFIX + "SAVE_AFTER_EXPANDING";
    }

    /**
     * Creates and returns an intent for calling startService to load a playlist
     * file without a maximum age.
     *
     * @param context
     * @param fileName
     * @return {Intent}
     */
    static Intent createLoadIntent (Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio100889_PlaylistManager.class);
        intent.putExtra(extra.FILENAME, fileName);
        // A maximum age of 0 turns off the age check in loadPlaylist. If this extra is missing,
        // onHandleIntent falls back to 86400000 ms instead.
        intent.putExtra(extra.MAX_AGE_MILLISECS, 0l);
        return intent;
    }
    
    /**
     * Loads a playlist
     * @param id name of the playlist file
     * @param maxAgeMillis maximum age of the saved playlist, zero or less for no limit
     * @return {Playlist} object or null if resource does not exist or error 
     */
    private Playlist loadPlaylist (String id, long maxAgeMillis) {
        Playlist playlist = null;
        // The loader goes into the field before load starts, so that onStartCommand or onDestroy
        // on the main thread can mark it CANCELLED while it runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is read before loading, so load time does not count toward the age.
                long t1 = System.currentTimeMillis();
                loader.load(this, id);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // For example, with maxAgeMillis 60000 and t1 1000000, a timestamp of 950000
                    // gives an age of 50000, which is accepted as FRESH. A timestamp of 1000500
                    // gives an age of -500, which is rejected as STALE.
                    long age = t1 - loader.timestamp;
                    if (maxAgeMillis <= 0l
                            || (age >= 0 && age <= maxAgeMillis)) {
                        // loaded successfully
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // too old, don't use it!
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!loader.isCancelled()) {
                    // A cancelled load sets no status here; onHandleIntent sets CANCELLED_LOADING
                    // afterwards.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to keep NOT_FOUND separate from ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    /**
     * Returns UNKNOWN when the key has never been written. valueOf throws IllegalArgumentException
     * if the stored string is not the name of a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = contextWrapper.getSharedPreferences(
                PREFS_NAME, android.content.Context.MODE_PRIVATE);
        if (pref != null && pref.contains(STATUS_KEY)) {
            String key = STATUS_KEY;
            String enumValue = PlaylistStatus.UNKNOWN.name();
            enumValue = pref.getString(key, enumValue);
            status = PlaylistStatus.valueOf(enumValue);
        }
        return status;
    }
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    /**
     * Replaces the playlist that later EXPAND and SAVE intents will work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    /**
     * Saves a playlist to a file
     * @param playlist
     * @param fileName
     */
    private void savePlaylist (Playlist playlist, String fileName) {
        // A null playlist, a null file name or an empty file name skips the save and falls through
        // to ERROR_SAVING with an error broadcast.
        if (!(playlist == null || fileName == null || "".equals(fileName))) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field. onDestroy leaves a loader alone while the status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Only reached on invalid input or an IOException, because a successful save returns
        // early.
        setStatus(PlaylistStatus.ERROR_SAVING);
        // send broadcast for error saving
        sendErrorBroadcast(fileName, null);
    }
    /**
     * Sets the current status for this service instance
     * @param status
     */
    private void setStatus (PlaylistStatus status) {
        // The field is updated first, so broadcasts built afterwards carry this status through
        // status.name().
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }
    
    private void sendSavedBroadcast(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // extras
        intent.putExtra(extra.FILENAME, fileName);
        // localBroadcastManager is set in onCreate, so broadcasts depend on onCreate having run.
        localBroadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences pref = getSharedPreferences(
                PREFS_NAME, android.content.Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor prefEditor = pref.edit();
            if (prefEditor != null) {
                prefEditor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // any broadcast that follows it.
                prefEditor.commit();
            }
        }
    }

    private void sendErrorBroadcast(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // extras
        intent.putExtra(extra.STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(extra.FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(extra.PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Static, so it outlives any one service instance within the process and is shared by all of
     * them.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    /**
     * EXPANDING counts as loading here, and isSaving counts it as saving too.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // Only a pending or running load is marked cancelled; a loader that is saving is left to
        // finish.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // load playlist
                setStatus(PlaylistStatus.LOADING);
                final String fileName
                    = intent.getStringExtra(extra.FILENAME);
                // Uses the default when the extra is absent; createLoadIntent always passes 0.
                final long maxAgeMillis
                        = intent.getLongExtra(extra.MAX_AGE_MILLISECS,
                        86400000L);
                if (fileName != null && !"".equals(fileName)) {
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation is checked after the load returns. Any of the flag, the loader
                    // or the expander being cancelled turns the result into CANCELLED_LOADING,
                    // even if a playlist was read.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(fileName, null);
                    } else if (playlist != null) {
                        // send loaded broadcast
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // extras
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(extra.FILENAME, fileName);
                            loadedIntent.putExtra(extra.PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // send not loaded broadcast
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // extras
                        notLoadedIntent.putExtra(extra.STATUS, status.name());
                        notLoadedIntent.putExtra(extra.FILENAME, fileName);
                        localBroadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // send error broadcast
                    sendErrorBroadcast(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                    // expand playlist
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from whatever playlist LOAD or setCurrentPlaylist left. With
                // none, the status becomes ERROR_EXPANDING and the error broadcast carries no ids.
                final Playlist playlist1 = currentPlaylist;
                if (playlist1 != null) {
                    Playlist playlist2 = null;
                    String oldId = playlist1.id;
                    // Each resource id extra defaults to 0, so callers must supply all four for
                    // getStringArray to find real arrays.
                    int filesResId
                        = intent.getIntExtra(extra.FILES_RES_ID, 0);
                    int titlesResId
                        = intent.getIntExtra(extra.TITLES_RES_ID, 0);
                    int descriptionsResId
                        = intent.getIntExtra(extra.DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId
                        = intent.getIntExtra(extra.TRACK_TYPES_RES_ID, 0);
                    String fileName
                        = intent.getStringExtra(extra.FILENAME);
                    // For example, a missing FILENAME gives null, and !"".equals(null) is true.
                    // With the flag set, savePlaylist then receives null and reports ERROR_SAVING.
                    boolean saveAfterExpanding
                        = !"".equals(fileName)
                        && intent.getBooleanExtra(extra.SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist1.id);
                        return;
                    } else if (playlist1 != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is kept in a field so that a cancel from the main
                            // thread can reach it during addTracks and build.
                            expander = new Playlist.PlaylistExpander(
                                    playlist1.id, playlist1.ownerClassName);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Metadata is copied from the old playlist, while the tracks come
                                // only from the resource arrays.
                                expander.creator = playlist1.creator;
                                expander.info = playlist1.info;
                                expander.annotation = playlist1.annotation;
                                expander.image = playlist1.image;
                                playlist2 = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Catches a cancel that arrived from onStartCommand or onDestroy during the
                    // build. The error broadcast carries the old id.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, oldId);
                    } else if (playlist2 != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist2);
                        if (playlist2 != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // extras
                            currentPlaylist = playlist2;
                            // send the new id, not the old id
                            broadcastIntent.putExtra(extra.PLAYLIST_ID, playlist2.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving happens after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist2, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // send error broadcast
                        sendErrorBroadcast(null, oldId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // send error broadcast
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // save playlist
                setStatus(PlaylistStatus.SAVING);
                // For valid input savePlaylist sets SAVING again. For a null playlist or empty
                // name it goes straight to ERROR_SAVING.
                savePlaylist(
                    currentPlaylist,
                    intent.getStringExtra(extra.FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches work already in
        // progress instead of waiting behind it.
        if (intent != null
                && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // Every intent, CANCEL included, is still passed to super and queued; onHandleIntent then
        // ignores CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
