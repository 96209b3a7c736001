/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued
 * request at a time, and reports each outcome as a local broadcast. Load puts its result in a
 * static shared playlist; expand and save read that playlist back, so a load or setSharedPlaylist
 * call must come before them. Each step writes its status to a volatile field and to private
 * preferences, so the static query methods can read progress without a live service. Cancel
 * requests are acted on in onStartCommand on the main thread, which flags the running loader or
 * expander that onHandleIntent is waiting on.
 */
package com.seltatix.indiafmradios;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.seltatix.indiafmradios.Playlist.PlaylistExpander;
import com.seltatix.indiafmradios.Playlist.PlaylistLoader;
import com.seltatix.indiafmradios.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio100916_PlaylistManager extends IntentService {

    /**
     * Prefix of every action and broadcast name below, exposed through getPackagePrefix; the
     * extras use their own, different prefix.
     */
    private static final String PACKAGE_PREFIX = "com.seltatix.indiafmradios.Audio100916.PlaylistManager.";

    /**
     * Preference file holding only the last status, so readStatus can answer from any
     * ContextWrapper after this service has stopped.
     */
    private static final String PREFS_NAME = "com.seltatix.indiafmradios.Audio100916.PlaylistManager";

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }
    
    private static final String STATUS_PREF = "STATUS";

    /**
     * Set in onCreate; every outcome is sent through it, so broadcasts reach receivers registered
     * in this app's process only.
     */
    private LocalBroadcastManager broadcastManager;

    // Broadcast message constants

    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX
                    + "broadcast.PLAYLIST_LOADED";

    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX
                    + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX
                    + "broadcast.PLAYLIST_EXPANDED";

    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX
                    + "broadcast.PLAYLIST_SAVED";

    /**
     * Sent for every failure or cancellation, carrying the status name plus whichever of filename
     * or playlist id is known at that point.
     */
    private static final String ACTION_BROADCAST_ERROR = PACKAGE_PREFIX
                    + "broadcast.ERROR";

    // Intent action constants

    private static final String ACTION_LOAD = PACKAGE_PREFIX
                    + "action.LOAD";

    private static final String ACTION_EXPAND = PACKAGE_PREFIX
                    + "action.EXPAND";

    private static final String ACTION_SAVE = PACKAGE_PREFIX
                    + "action.SAVE";

    private static final String ACTION_CANCEL = PACKAGE_PREFIX
                    + "action.CANCEL";

    // Intent "extra" constants

    private static final String EXTRA_PLAYLIST_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy and
     * onStartCommand read it on the main thread; it changes only through setStatus, which also
     * persists it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String EXTRA_STATUS = "com.seltatix.indiafmradios.PlaylistManager.extra.STATUS";

    private static final String EXTRA_FILENAME = "com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static so the playlist outlives each service instance; replaced only after a successful load
     * or expand, or through setSharedPlaylist.
     */
    private static Playlist sharedPlaylist;

    /**
     * Set by a cancel intent and never cleared, so it stays true for the rest of this instance's
     * life.
     */
    private volatile boolean cancelled;

    /**
     * Whichever loader or expander was created last, kept so cancellation from the main thread can
     * reach the one in progress.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    public Audio100916_PlaylistManager() {
        super("Audio100916_PlaylistManager");
    }

    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy() {
        // A loader is flagged only when the status isn't SAVING, so a save in progress is not
        // flagged from here while a load is.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isLoading() || loader.isSaving())) {
            loader.state = LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * These answer from the last persisted status, so they report whatever the most recent step
     * wrote, even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
               || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
               || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                                   Audio100916_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maxAge of 0 turns off the freshness check in loadPlaylist, which requires maxAge > 0;
        // the one-day default applies only to load intents built without this extra.
        long maxAge = 0;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
        return intent;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS_PREF)) {
            // An absent key gives UNKNOWN; a stored name matching no PlaylistStatus constant makes
            // valueOf throw IllegalArgumentException.
            storedStatus = PlaylistStatus.valueOf(prefs.
                    getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }
        return storedStatus;
    }

    /**
     * Each branch first writes an in-progress status, then a final one, and broadcasts the
     * outcome; IntentService runs these calls one at a time on its worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // defaults to one day
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
            // A null or empty filename skips loading and reports ERROR_LOADING through the error
            // broadcast.
            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked after loading and wins even if a playlist came back; an
                // expander left cancelled by an earlier expand also counts here.
                if (cancelled || (loader != null && loader.isCancelled())
                                || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is set before sending, so a receiver calling
                        // getSharedPlaylist sees the new one.
                        sharedPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // A local copy, so a later setSharedPlaylist cannot swap the playlist in the middle of
            // this expansion.
            Playlist shared = sharedPlaylist;
            if (shared != null) {
                String sharedPlaylistId = shared.id;
                // The resource ids default to 0, and getStringArray throws
                // Resources.NotFoundException for an id that doesn't exist, so callers must supply
                // all four.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(
                                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(
                                          EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off; a null one passes this test, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = (! "".equals(filename))
                                      && intent.getBooleanExtra(
                                          EXTRA_SAVE_AFTER_EXPANDING,
                                          false);

                Playlist playlist;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, shared.id);
                    playlist = null;
                    return;
                } else {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new PlaylistExpander(shared.id,
                                shared.ownerClassName);
                        if (expander != null) {
                            String[] filenames = res
                                    .getStringArray(filesResId);
                            String[] titles = res
                                    .getStringArray(titlesResId);
                            String[] descriptions = res
                                    .getStringArray(descriptionsResId);
                            String[] trackTypes = res
                                    .getStringArray(trackTypesResId);

                            // The dates are copied over so the expanded playlist keeps the
                            // original's timestamps.
                            expander.createdDate = shared.createdDate;
                            expander.modifiedDate = shared.modifiedDate;
                            expander.loadedDate = shared.loadedDate;
                            expander.expiryDate = shared.expiryDate;

                            playlist = expander.addTracks(filenames, titles,
                                                  descriptions, trackTypes)
                                          .build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                }
                // A cancel that arrived while tracks were being added wins over a built playlist,
                // which is then dropped.
                if (expander != null && expander.isCancelled()) {
                    playlist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sharedPlaylistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService hears of the new playlist before any broadcast receiver does.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        sharedPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // The save runs on this same worker thread, so the status goes EXPANDED,
                    // SAVING, then SAVED or ERROR_SAVING within one request.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sharedPlaylistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }

        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever the shared playlist holds now; if nothing was loaded or expanded,
            // savePlaylist reports ERROR_SAVING.
            Playlist playlist = sharedPlaylist;
            savePlaylist(playlist, filename);

        } else if (ACTION_CANCEL.equals(action)) {
            // nothing to do here, the onStartCommand handles the cancel
        }
    }

    /**
     * Runs on the main thread when the intent arrives, not when it leaves the queue, so a cancel
     * reaches a load or expand already in progress.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on, so it is queued and later reaches the empty branch
        // in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when loading neither failed nor was cancelled and the data is fresh;
     * a cancelled load sets no status here and leaves it at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before loading, so time spent reading the file doesn't count
                // toward the age.
                long currentTime = System.currentTimeMillis();

                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    playlist = null;
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long age = currentTime - loader.timestamp;
                    // Example: with maxAge one day (86400000) and a timestamp two days old, age is
                    // 172800000 and the status becomes STALE; a timestamp in the future gives a
                    // negative age and is stale too.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }

            } catch (FileNotFoundException e) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Both the null checks and the save report their result themselves, so callers need not
     * broadcast anything.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing the loader means onDestroy and cancel act on this save loader from now on.
        loader = new PlaylistLoader(playlist);

        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The status is read from the field, so callers must call setStatus before this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The field is written first and then persisted; commit writes synchronously on the calling
     * thread, which here is the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_PREF, status);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                prefsEditor.commit();
            }
        }
    }
}
