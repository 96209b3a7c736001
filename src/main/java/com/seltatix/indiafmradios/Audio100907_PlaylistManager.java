/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. A load reads a playlist file through
 * Playlist.PlaylistLoader and rejects it when it is older than a maximum age. The result is kept
 * in a static field, and later expand and save requests work on that field. An expand builds a new
 * playlist from the kept one plus four string-array resources, tells AudioService about it, and
 * can save it straight afterwards. Each stage writes its PlaylistStatus to shared preferences, so
 * static helpers can report the current state to other components. A cancel intent is handled at
 * once on the main thread in onStartCommand, which marks the running loader or expander cancelled
 * and stops the service.
 */
package com.seltatix.indiafmradios;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous background task
 * requests in a service on a separate handler thread.
 */
public class Audio100907_PlaylistManager extends IntentService {

    /**
     * Static so it outlives each service instance, which IntentService stops once its queue is
     * empty. It is set after a fresh load or a successful expand, or through setLoadedPlaylist,
     * and is read by expand and save requests; while it is null those requests end in
     * ERROR_EXPANDING or ERROR_SAVING.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Every broadcast action below begins with this prefix, and so do the request actions, which
     * spell it out in full.
     */
    private static final String ACTION_PREFIX = "com.seltatix.indiafmradios.Audio100907.PlaylistManager.";
    private static final String ACTION_LOAD_PLAYLIST
            = "com.seltatix.indiafmradios.Audio100907.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL_LOADING_PLAYLIST
            = "com.seltatix.indiafmradios.Audio100907.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND_PLAYLIST
            = "com.seltatix.indiafmradios.Audio100907.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST
            = "com.seltatix.indiafmradios.Audio100907.PlaylistManager.action.SAVE";

    /**
     * Extra keys share this prefix, not ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX
            = "com.seltatix.indiafmradios.PlaylistManager.extra.";

    /**
     * Results are sent on these actions through LocalBroadcastManager, so only receivers in this
     * app process get them.
     */
    private static final String PLAYLIST_LOADED
            = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED
            = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED
            = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED
            = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR
            = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Read as a long; 0 or less turns the age check off, and a missing extra means one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS
            = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME
            = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID
            = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID
            = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    /**
     * Ignored when the filename extra is the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Holds a PlaylistStatus name, put on error and not-loaded broadcasts so receivers can tell
     * which stage failed.
     */
    private static final String EXTRA_STATUS
            = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID
            = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Preferences file that holds only the current status, under PREF_STATUS, and is read back by
     * readStatus.
     */
    private static final String MY_PREFS
            = "com.seltatix.indiafmradios.Audio100907.PlaylistManager";
    private static final String PREF_STATUS
            = "STATUS";

    /**
     * Volatile because the worker thread creates these objects while the main thread reads them in
     * onStartCommand and onDestroy to cancel them.
     */
    volatile private Playlist.PlaylistLoader loader;
    volatile private Playlist.PlaylistExpander expander;
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by the cancel action, which also stops the service, so once true it stays true for
     * the rest of this instance.
     */
    volatile private boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio100907_PlaylistManager() {
        super("Audio100907_PlaylistManager");
    }

    /**
     * Builds a load request with a max age of 0, so loadPlaylist accepts the file however old it
     * is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = null;

        intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio100907_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get a reference to the broadcast message mechanism
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Marks unfinished work cancelled as the service goes away. While the status is SAVING, the
     * loader, which was then made by savePlaylist, is left alone.
     */
    @Override
    public void onDestroy() {
        // cancel any running tasks
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && (this.loader.isRunning() || this.loader.isPending())) {
            // The loader is cancelled by setting its state field directly, while the expander has
            // its own cancel method.
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander!=null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while
     * onHandleIntent is still busy with an earlier load or expand instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;

        if (intent != null) {
            action = intent.getAction();
            if (ACTION_CANCEL_LOADING_PLAYLIST.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander!=null) {
                    this.expander.cancel();
                }
                // stopSelf without a start id asks the system to stop the service now, which leads
                // to onDestroy. The cancel intent is still handed to super below.
                stopSelf();
            }
        }

        // Every intent, the cancel one included, goes to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action, filename, playlistId;
        Playlist playlist, expandedPlaylist;
        int tracklistResId, titlesResId, typesResId, descriptionsResId;
        long timeoutMillis = -1;
        boolean saveAfterExpanding = false;
        Resources resources;
        String[] titles, filenames, descriptions, trackTypes;
        Intent broadcastIntent;

        if (intent != null) {
            action = intent.getAction();

            // Sets LOADING, reads the file, then sends PLAYLIST_LOADED with the filename and
            // playlist id, PLAYLIST_NOT_LOADED with the status, or ERROR with CANCELLED_LOADING or
            // ERROR_LOADING.
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // indicate loading has started
                setStatus(PlaylistStatus.LOADING);

                // get the input parameters (the default max age is one day)
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent puts 0 here, which skips the age check; the one-day default
                // applies only when the extra is absent.
                timeoutMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                // if we've been given a filename, then attempt to load the playlist.
                if (filename != null && !"".equals(filename)) {
                    // Null when the file is missing, unreadable, stale or its load was cancelled
                    // or failed; the status field then tells which.
                    playlist = loadPlaylist(filename, timeoutMillis);

                    // don't send the result if loading has been cancelled
                    if (!(this.cancelled) && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                        // playlist loaded. make a broadcast.
                        if (playlist != null) {
                            // Reached only when none of the cancelled flag, the loader or the
                            // expander shows a cancel. AudioService was already told about the
                            // playlist inside loadPlaylist, before that check.
                            if (playlist != null) {
                                broadcastIntent  = new Intent();
                                broadcastIntent.setAction(PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // keep a handle to the loaded playlist
                                loadedPlaylist = playlist;
                                // hold extras
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                // The playlist object itself is not sent; it stays in
                                // loadedPlaylist, readable through getLoadedPlaylist.
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                // Broadcasts the Intent
                                this.broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else { // failed, so send a broadcast
                            // EXTRA_STATUS carries whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING, which is also set here if the status is still LOADING.
                            if (this.status == PlaylistStatus.LOADING) {
                                setStatus(PlaylistStatus.ERROR_LOADING);
                            }
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // hold extras
                            broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            // Broadcasts the Intent
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // A cancel found by any of the three checks discards the result, even a
                        // loaded playlist, and sends ERROR with CANCELLED_LOADING.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename never creates a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // get the parameters, and expand the currently loaded playlist
                playlist = loadedPlaylist;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // A missing resource id reads as 0, and getStringArray throws
                    // Resources.NotFoundException for an id it cannot find, so all four ids must
                    // name string arrays.
                    tracklistResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only the empty string is checked here; savePlaylist still answers a null
                    // filename with ERROR_SAVING.
                    saveAfterExpanding = "".equals(filename) ?
                            false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    expandedPlaylist = null;
                    // don't expand if the expansion has been cancelled
                    if (this.cancelled) {
                        // A cancel seen before expansion starts returns at once with
                        // CANCELLED_EXPANDING and the source playlist's id.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        // build the expanded playlist from the source playlist and the track list.
                        if (playlist != null) {
                            resources = getResources();
                            if (resources != null) {
                                // The new playlist keeps the source's id and owner class name, and
                                // the lines below copy its title, track type, description and icon
                                // URL.
                                this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.ownerClassName);
                                if (this.expander != null) {
                                    filenames = resources.getStringArray(tracklistResId);
                                    titles = resources.getStringArray(titlesResId);
                                    descriptions = resources.getStringArray(descriptionsResId);
                                    trackTypes = resources.getStringArray(typesResId);
                                    Playlist.PlaylistExpander currentExpander = this.expander;
                                    currentExpander.title = playlist.title;
                                    currentExpander.trackType = playlist.trackType;
                                    currentExpander.description = playlist.description;
                                    currentExpander.iconUrl = playlist.iconUrl;
                                    // The arrays go to addTracks in the order files, titles,
                                    // descriptions, types, matching the resource ids read above.
                                    expandedPlaylist = currentExpander
                                                 .addTracks(filenames, titles, descriptions, trackTypes)
                                                 .build();
                                }
                            }
                        }
                    }

                    // The expander's own state is checked after build, so a cancel from
                    // onStartCommand during expansion discards a built result.
                    if (this.expander!=null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // playlist expanded. broadcast
                        if (expandedPlaylist!=null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // let the audio service know about the expanded playlist
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            // send resulting playlist in the broadcast message
                            if (expandedPlaylist != null) {
                                broadcastIntent = new Intent();
                                broadcastIntent.setAction(PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // keep a handle to the expanded playlist
                                loadedPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                // Broadcasts the Intent
                                this.broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // Saving runs on this same worker thread after the broadcast, with its
                            // own SAVING, SAVED or ERROR_SAVING status and broadcast.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else { // expansion failed
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // No playlist has been loaded, so there is no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Writes whatever loadedPlaylist holds now, either the loaded or the expanded
                // playlist; savePlaylist sets SAVING again and reports the result.
                setStatus(PlaylistStatus.SAVING);

                // get the inputs
                playlist = loadedPlaylist;
                filename = intent.getStringExtra(EXTRA_FILENAME);

                // save the playlist
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL_LOADING_PLAYLIST.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Loads the playlist with the given filename, unless it is older than
     * the given maximum age.
     *
     * @param filename
     * @param maxAgeMillis
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        long now, age;


        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Taken before load, so the time spent reading the file is not counted in the age.
                now = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A cancelled or failed load leaves the status at LOADING, which onHandleIntent
                // turns into CANCELLED_LOADING or ERROR_LOADING.
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // build the playlist if it hasn't expired
                    age = now - this.loader.timestamp;
                    // Example: with maxAgeMillis 86400000 and a file timestamp 90000000 ms before
                    // now, age is 90000000, which is above the limit, so the status becomes STALE
                    // and null is returned. A negative age, from a timestamp later than now, is
                    // also STALE.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // let the audio service know about the loaded playlist
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its catch must come
                // first. A missing file gets NOT_FOUND, and any other read error gets
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes through a new PlaylistLoader built around the playlist, which replaces this.loader.
     * The result is SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING with an ERROR broadcast
     * for a null playlist, a null or empty filename, or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        // save to filename
        if (playlist != null && (filename != null) && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // broadcast the save status
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns UNKNOWN when nothing is stored. saveStatus writes the value from status.name(), so
     * valueOf maps it back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String name;


        SharedPreferences prefs = contextWrapper.getSharedPreferences(MY_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                name = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(name);
            }
        }

        return status;
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status;

        status = readStatus(contextWrapper);
        return (status==PlaylistStatus.LOADING) || (status==PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper)==PlaylistStatus.EXPANDING);
    }

    /**
     * True during SAVING and also during EXPANDING.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status;

        status = readStatus(contextWrapper);
        return (status==PlaylistStatus.SAVING) || (status==PlaylistStatus.EXPANDING);
    }

    /**
     * Keeps the in-memory status used in broadcasts in step with the stored one read by the static
     * helpers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String propName, PlaylistStatus status) {
        SharedPreferences prefs = null;
        SharedPreferences.Editor editor = null;

        prefs = getSharedPreferences(MY_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor!=null) {
                editor.putString(propName, status.name());
                // commit writes synchronously on the calling thread, so readStatus sees the new
                // value as soon as setStatus returns; its boolean result is not checked.
                editor.commit();
            }
        }
    }

    /**
     * Sends ERROR with the current status name, so setStatus has to run first for the message to
     * name the right failure. The filename and id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent message;

        message = new Intent();
        message.setAction(ERROR);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra(EXTRA_STATUS, this.status.name());
        if (filename!=null) {
            message.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId!=null) {
            message.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // Broadcasts the Intent
        this.broadcastManager.sendBroadcast(message);
    }

    /**
     * Sent only after save has returned without an IOException.
     */
    private void broadcastSaved(String filename) {
        Intent broadcastIntent;

        broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        // Broadcasts the Intent
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    static public String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Replaces the playlist that later expand and save requests will use.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
}
