/*
 * Runs playlist load, expand and save jobs one at a time on the worker thread of an IntentService,
 * chosen by the ACTION_* intent received, and reports each outcome through in-process
 * LocalBroadcastManager broadcasts carrying the EXTRA_* keys. Each step records a PlaylistStatus
 * both in the volatile field and in private SharedPreferences, so other components can poll it
 * through readStatus and its helpers. The static loadedPlaylist is shared state: a successful load
 * or expand replaces it, and expand and save read it, so one of those (or setLoadedPlaylist) must
 * have set it first. Cancel intents are handled at once in onStartCommand, which flags the current
 * loader or expander; the worker checks those flags once a long step returns.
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

public class Audio100936_PlaylistManager extends IntentService {

    /**
     * Static so it outlives each service instance, which IntentService stops once its queue is
     * empty; set by successful LOAD and EXPAND jobs or setLoadedPlaylist, and read by EXPAND and
     * SAVE.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes these from the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent and never cleared in this instance; a new instance, created after the
     * service has stopped, starts false.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Returns UNKNOWN when nothing is stored; a stored name that is not a PlaylistStatus constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus rv = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            rv = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return rv;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public Audio100936_PlaylistManager() {
        super(Audio100936_PlaylistManager.class.getSimpleName());
    }

    /**
     * Matches the start of every ACTION_* string, but not of the EXTRA_* keys.
     */
    public static String getActionPrefix() {
        return "com.seltatix.indiafmradios.Audio100936.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so this load accepts a file
     * however old its timestamp; leaving the extra out would give the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent rv = new Intent(ACTION_LOAD, null, context, Audio100936_PlaylistManager.class);
        rv.putExtra(EXTRA_FILENAME, filename);
        rv.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return rv;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService passes this intent to onHandleIntent only after earlier jobs finish, so
        // cancelling is done here, right away on the main thread, by flagging the running loader
        // and expander; stopSelf then ends the service, which runs onDestroy.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                this.cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass; onHandleIntent's ACTION_CANCEL
        // branch does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left running, so a file write in progress is not
        // cancelled; any other load or save in progress, and any pending or running expansion, is
        // cancelled.
        if (this.status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isExpanding())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Broadcasts read the field for EXTRA_STATUS and readStatus reads the stored copy, so callers
     * set status before broadcasting.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(PREF_STATUS, status);
    }

    private void storeStatus(String pref, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(pref, status.name());
                // commit returns only after the write finishes; this runs on the worker thread,
                // where that wait does not block the UI.
                editor.commit();
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked first, so a load cancelled midway reports
                    // CANCELLED_LOADING even though loadPlaylist also returned null.
                    if (this.cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        final Intent response = new Intent();
                        response.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        response.putExtra(EXTRA_STATUS, status.name());
                        response.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(response);
                    } else {
                        if (playlist != null) {
                            final Intent response = new Intent();
                            response.setAction(ACTION_PLAYLIST_LOADED);
                            response.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast, so receivers
                            // calling getLoadedPlaylist get the new one.
                            loadedPlaylist = playlist;
                            response.putExtra(EXTRA_FILENAME, filename);
                            response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(response);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = loadedPlaylist;
                Playlist newPlaylist = null;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each of the four IDs must name a string array; a missing extra gives 0, and
                    // getStringArray throws Resources.NotFoundException for an ID that doesn't
                    // exist.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename passes this test, because null is not equal to "", and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean autoSave = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel that arrived before this job started ends it here, before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.ownerClassName);
                            if (expander != null) {
                                String tracks[] = resources.getStringArray(filesResId);
                                String titles[] = resources.getStringArray(titlesResId);
                                String descriptions[] = resources.getStringArray(descriptionsResId);
                                String trackTypes[] = resources.getStringArray(trackTypesResId);

                                // The new playlist keeps the id and owner given to the constructor
                                // and these four fields from the loaded playlist, and takes its
                                // tracks from the four arrays.
                                expander.title = playlist.title;
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.timestampMillisecs = playlist.timestampMillisecs;

                                newPlaylist = expander.addTracks(tracks, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation takes precedence over a null result; both errors name the old
                    // playlist's id.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist; loadedPlaylist is swapped
                        // only below.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            final Intent response = new Intent();
                            response.setAction(ACTION_PLAYLIST_EXPANDED);
                            response.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = newPlaylist;
                            response.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(response);
                        }
                        // The save runs after the expanded broadcast, so status moves from
                        // EXPANDED to SAVING, then to SAVED or ERROR_SAVING, each change sending
                        // its own broadcast.
                        if (autoSave) {
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static playlist holds; if none is loaded, savePlaylist
                // reports ERROR_SAVING.
                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // This doesn't need to do anything -- the 'cancelled'
                // flag and Loader/Expander objects will be checked in any
                // code following anything that could take enough time to be cancelled.
            }
        }
    }

    /**
     * Returns the playlist only if the file loads and is recent enough, recording FRESH, STALE,
     * NOT_FOUND or ERROR_LOADING; a cancelled load returns null and leaves status at LOADING for
     * the caller to replace. The loader is kept in the field so onStartCommand and onDestroy can
     * cancel it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist rv = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus errorStatus;
            try {
                // now is read before loading, so the time spent reading the file is not added to
                // the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // Returns null; a failed load sets ERROR_LOADING, a cancelled one is reported by
                // the caller.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Loading was cancelled or aborted.
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long age = now - loader.timestamp;
                    // A max age of 0 or less accepts any age. With the one-day default of 86400000
                    // ms, a file stamped 2 hours ago has age 7200000 and is FRESH, while one
                    // stamped 25 hours ago (age 90000000) or in the future (negative age) is
                    // STALE.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        rv = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(rv);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        rv = null;
                    }
                }
                // Returning inside the try means the setStatus after the catch blocks runs only
                // when an exception was caught.
                return rv;
            } catch (FileNotFoundException fnf) {
                // FileNotFoundException extends IOException, so it has to be caught first to be
                // told apart from other read errors.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }
        return rv;
    }

    /**
     * The new loader replaces the field, and status SAVING keeps onDestroy from cancelling it
     * during the write.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Load and save errors pass only a filename and expand errors only a playlist id, so receivers
     * can tell which job failed by which extra is present.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent response = new Intent();
        response.setAction(ACTION_ERROR);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            response.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            response.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(response);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent response = new Intent();
        response.setAction(ACTION_PLAYLIST_SAVED);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(response);
    }

    /**
     * Requests this service accepts.
     */
    static final String ACTION_LOAD = "com.seltatix.indiafmradios.Audio100936.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.seltatix.indiafmradios.Audio100936.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.seltatix.indiafmradios.Audio100936.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.seltatix.indiafmradios.Audio100936.PlaylistManager.action.CANCEL";

    /**
     * Broadcasts it sends back, each with category DEFAULT.
     */
    static final String ACTION_ERROR = "com.seltatix.indiafmradios.Audio100936.PlaylistManager.broadcast.ERROR";
    static final String ACTION_PLAYLIST_NOT_LOADED = "com.seltatix.indiafmradios.Audio100936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_LOADED = "com.seltatix.indiafmradios.Audio100936.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = "com.seltatix.indiafmradios.Audio100936.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = "com.seltatix.indiafmradios.Audio100936.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Keys used in request intents and broadcasts; EXTRA_STATUS appears only in broadcasts.
     */
    static final String EXTRA_PLAYLIST_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILENAME = "com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.seltatix.indiafmradios.PlaylistManager.extra.STATUS";

    /**
     * Preferences file and key where setStatus stores the status name for readStatus.
     */
    private static final String PREFS_NAME = "com.seltatix.indiafmradios.Audio100936.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

}
