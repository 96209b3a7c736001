/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. The playlist being worked on is
 * kept in a static field. LOAD sets it, EXPAND reads it and replaces it with the expanded copy,
 * and SAVE writes out whatever it holds, so EXPAND and SAVE depend on an earlier successful LOAD
 * or setCurrentPlaylist call. Every status change is mirrored into SharedPreferences so other
 * components can query progress through readStatus and the is* helpers. CANCEL is acted on in
 * onStartCommand on the main thread, through volatile fields that the worker checks.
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

public class Audio100949_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names share this prefix; the extra keys below use a separate prefix of
     * their own.
     */
    private static final String ACTION_PREFIX = "com.seltatix.indiafmradios.Audio100949.PlaylistManager.";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String EXTRA_PLAYLIST_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILENAME = "com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PREF_FILE_NAME = "com.seltatix.indiafmradios.Audio100949.PlaylistManager";
    private static final String PREF_NAME_STATUS = "STATUS";
    public static final String EXTRA_STATUS = "com.seltatix.indiafmradios.PlaylistManager.extra.STATUS";
    /**
     * Static, so it outlives a single service instance for as long as the process lives, and load,
     * expand and save all share it.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the persisted status. broadcastError and the NOT_LOADED broadcast read
     * this field, so setStatus must run before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * Nothing in this class clears it, so later intents handled by the same instance also see it
     * as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Held in a field, and volatile, so that onStartCommand and onDestroy on the main thread can
     * mark the loader cancelled while the worker is using it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check runs only
     * when maxAge > 0. When the extra is absent, onHandleIntent falls back to 86400000 ms, which
     * is one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio100949_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio100949_PlaylistManager() {
        // Name given to the IntentService worker thread.
        super("Audio100949_PlaylistManager");
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader is cancelled
     * or failed. A cancel leaves the status unchanged; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        PlaylistStatus errorStatus;
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                // The clock is read before loading, so a slow load does not add to the measured
                // age.
                long current = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
                    // Age of the saved playlist. For example, maxAge 86400000 and a timestamp
                    // 90000000 ms ago give 90000000 > maxAge, so the result is STALE and null. A
                    // negative age means the timestamp lies in the future, and that is treated as
                    // stale too.
                    long creation = current - this.playlistLoader.timestamp;
                    // Discard playlists older than maxAge
                    if (maxAge > 0 && (creation < 0 || creation > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = this.playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told on the worker thread before onHandleIntent stores the
                    // playlist in currentPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (this.playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                // This catch must stay ahead of IOException because FileNotFoundException is its
                // subclass.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e2) {
                e2.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }
        return playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Every path ends in SAVED plus a saved broadcast, or in ERROR_SAVING plus an error broadcast.
     * A null playlist, a null or empty filename, or an IOException all lead to the error outcome.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        PlaylistStatus playlistStatus;
        if (playlist != null) {
            if (filename != null) {
                if (!"".equals(filename)) {
                    // Persisting SAVING before the write lets isSaving report true while the file
                    // is written. onDestroy also uses this status to avoid cancelling the loader
                    // mid-save.
                    setStatus(PlaylistStatus.SAVING);
                    // Replaces any loader left over from an earlier load, so a later cancel
                    // reaches this save loader instead.
                    this.playlistLoader = new Playlist.PlaylistLoader(playlist);
                    if (this.playlistLoader == null) {
                        return;
                    }
                    try {
                        this.playlistLoader.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        broadcastSaved(filename);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        playlistStatus = PlaylistStatus.ERROR_SAVING;
        setStatus(playlistStatus);
        // The filename may be null here; broadcastError then leaves that extra out.
        broadcastError(filename, null);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Counts EXPANDING as loading. All three is* helpers read the persisted status, not the field,
     * so they work from any context and reflect the last value written, even after the service has
     * stopped.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus current = readStatus(context);
        if (current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isExpanding(ContextWrapper context) {
        if (readStatus(context) == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    /**
     * EXPANDING also counts as saving, because an expand can be followed by a save.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus current = readStatus(context);
        if (current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    /**
     * Returns UNKNOWN when the key has never been written. A stored string that matches no
     * constant would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        return (prefs == null || !prefs.contains(PREF_NAME_STATUS)) ?
                result : PlaylistStatus.valueOf(prefs.getString(PREF_NAME_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_NAME_STATUS, status);
    }

    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so the value is readable through readStatus as soon
                // as setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Depends on localBroadcastManager, which is set in onCreate, so neither broadcast helper
        // can run before onCreate.
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent2 = new Intent();
        intent2.setAction(BROADCAST_ERROR);
        intent2.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status was set last, which is why callers set the error status first.
        intent2.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent2.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent2.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.localBroadcastManager.sendBroadcast(intent2);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled only when it is pending or running and the status is not SAVING,
        // so a save in progress is left to finish. It is cancelled by writing its state directly.
        if (!(this.status == PlaylistStatus.SAVING || this.playlistLoader == null || (!this.playlistLoader.isPending() && !this.playlistLoader.isRunning()))) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled only if it is still pending or running.
        if (!(this.playlistExpander == null || (!this.playlistExpander.isPending() && !this.playlistExpander.isRunning()))) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as the intent arrives, so a CANCEL
        // reaches the work in progress instead of waiting its turn in the queue. The intent still
        // goes to super, so it is also queued and later reaches onHandleIntent, where it does
        // nothing.
        if (!(intent == null || !ACTION_CANCEL.equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            // stopSelf without a start id stops the service even with intents still queued, and
            // onDestroy then runs.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent action) {
        PlaylistStatus errorStatus;
        if (action != null) {
            String str = action.getAction();
            int expansionFilesResId;
            if (ACTION_LOAD.equals(str)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = action.getStringExtra(EXTRA_FILENAME);
                // One-day default (24 × 60 × 60 × 1000 ms) when the extra is absent;
                // createLoadIntent always passes 0 instead.
                long loadedMaxAge = action.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, loadedMaxAge);
                    // Cancellation is checked after loading, even when loading succeeded. A cancel
                    // that lands after AudioService.onPlaylistLoaded still produces
                    // CANCELLED_LOADING, and currentPlaylist is not updated.
                    if (!this.cancelled && (this.playlistLoader == null || !this.playlistLoader.isCancelled()) && (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent intent = new Intent();
                                intent.setAction(BROADCAST_PLAYLIST_LOADED);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist changes only on this success path, so a failed
                                // or stale load keeps the previous playlist.
                                currentPlaylist = playlist;
                                intent.putExtra(EXTRA_FILENAME, filename);
                                intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(intent);
                            }
                            return;
                        }
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        Intent intent = new Intent();
                        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra(EXTRA_STATUS, this.status.name());
                        intent.putExtra(EXTRA_FILENAME, filename);
                        this.localBroadcastManager.sendBroadcast(intent);
                        return;
                    }
                    errorStatus = PlaylistStatus.CANCELLED_LOADING;
                    setStatus(errorStatus);
                    broadcastError(filename, null);
                    return;
                } else {
                    // A null or empty filename fails at once, without creating a loader.
                    errorStatus = PlaylistStatus.ERROR_LOADING;
                    setStatus(errorStatus);
                    broadcastError(filename, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(str)) {
                // While EXPANDING, isLoading and isSaving both report true.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String sourcePlaylistId = playlist.id;
                    // The four resource ids default to 0. getStringArray throws
                    // Resources.NotFoundException for an id that is not a string-array resource,
                    // and nothing here catches it.
                    expansionFilesResId = action.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int expansionTitlesResId = action.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int expansionDescriptionsResId = action.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = action.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String expandedFilename = action.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving. A null filename passes this test, so
                    // saveAfterExpanding true with no filename ends in ERROR_SAVING from
                    // savePlaylist.
                    boolean saveAfterExpanding = !"".equals(expandedFilename) && action.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded = null;
                    // A cancel that arrived before this intent was handled stops the expansion
                    // before anything is built.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Keeps the source id and owner. The other metadata is copied across
                            // before the tracks are added.
                            this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.ownerClassName);
                            if (this.playlistExpander != null) {
                                String[] filenames = res.getStringArray(expansionFilesResId);
                                String[] titles = res.getStringArray(expansionTitlesResId);
                                String[] descriptions = res.getStringArray(expansionDescriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                this.playlistExpander.author = playlist.author;
                                this.playlistExpander.category = playlist.category;
                                this.playlistExpander.description = playlist.description;
                                this.playlistExpander.image = playlist.image;
                                // build runs on the worker thread. If it is cancelled meanwhile,
                                // the check below reports CANCELLED_EXPANDING.
                                expanded = this.playlistExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A null result without cancellation, for example when getResources returned
                    // null, is reported as ERROR_EXPANDING along with the source playlist id.
                    if (this.playlistExpander == null || !this.playlistExpander.isCancelled()) {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is notified before currentPlaylist is replaced and the
                            // broadcast is sent.
                            AudioService.onPlaylistExpanded(expanded);
                            if (expanded != null) {
                                Intent intent = new Intent();
                                intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replacing the current playlist means a later SAVE intent writes
                                // the expanded version.
                                currentPlaylist = expanded;
                                intent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                                this.localBroadcastManager.sendBroadcast(intent);
                            }
                            if (saveAfterExpanding) {
                                // The status then goes from EXPANDED to SAVING, and on to SAVED or
                                // ERROR_SAVING.
                                savePlaylist(expanded, expandedFilename);
                                return;
                            }
                            return;
                        }
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                    return;
                }
                // Reached when no playlist has been loaded, so no playlist id can be reported.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else if (ACTION_SAVE.equals(str)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; a null playlist or missing filename ends
                // in ERROR_SAVING.
                savePlaylist(currentPlaylist, action.getStringExtra(EXTRA_FILENAME));
                return;
            } else if (ACTION_CANCEL.equals(str)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
}
