/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are acted on at once in onStartCommand. A load reads a saved playlist
 * through a PlaylistLoader and rejects it if its timestamp is too old or lies in the future. An
 * expand builds a new playlist from the current in-memory one plus four string-array resources,
 * and can save the result afterwards. Each step records a PlaylistStatus both in a field and in
 * SharedPreferences, so static helpers can report progress to other components. Each step ends
 * with a local broadcast carrying the filename, playlist id or status.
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
 * This service loads, expands and saves Playlist objects.  It relies on the
 * PlaylistLoader and PlaylistExpander classes.
 *
 */
public class Audio100943_PlaylistManager extends IntentService {
    /**
     * Commands are this prefix plus "action." and broadcasts are this prefix plus "broadcast.", so
     * a receiver can match on the prefix returned by getActionPrefix.
     */
    private static final String ACTION_PREFIX =
            "com.seltatix.indiafmradios.Audio100943.PlaylistManager.";
    // Service commands.
    private static final String ACTION_LOAD_COMMAND =
            ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND_COMMAND =
            ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE_COMMAND =
            ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL_COMMAND =
            ACTION_PREFIX + "action.CANCEL";
    // Broadcast actions.
    private static final String PLAYLIST_LOADED_BROADCAST =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String STATUS_ERROR_BROADCAST =
            ACTION_PREFIX + "broadcast.ERROR";
    // Extras.
    private static final String EXTRA_FILENAME =
            "com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME";
    /**
     * A saved playlist older than this many milliseconds is treated as stale; a value of 0 or less
     * turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.seltatix.indiafmradios.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            "com.seltatix.indiafmradios.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RESID =
            "com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESID =
            "com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESID =
            "com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESID =
            "com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when EXTRA_FILENAME is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANSION =
            "com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Status values (for storing in and reading from SharedPreferences).
    private static final String PREFS_NAME =
            "com.seltatix.indiafmradios.Audio100943.PlaylistManager";
    /**
     * Holds the PlaylistStatus name written by saveStatus, which readStatus parses back with
     * valueOf.
     */
    private static final String STATUS_KEY = "STATUS";
    // Variables.
    private static Playlist currentPlaylist = null; // Current in-memory playlist.
    /**
     * Replaced on every load and save; onStartCommand and onDestroy read it on the main thread
     * while onHandleIntent writes it on the worker thread, and volatile makes those writes visible
     * across threads.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Created anew for each expansion and, like playlistStore, cancelled from the main thread.
     */
    private volatile Playlist.PlaylistExpander expander; // Expands partially specified playlists
    /**
     * In-process copy of the status; broadcastError and broadcastLoadFailure read it, so it must
     * be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel command in onStartCommand; nothing in this class sets it back to false, so
     * later load and expand requests handled by the same instance take their cancelled branches.
     */
    private volatile boolean cancelled;
    /**
     * Obtained in onCreate; broadcasts sent through it reach only receivers registered in this
     * process.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio100943_PlaylistManager() {
        super("Audio100943_PlaylistManager");
    }

    /**
     * Returns an intent for loading the playlist with the given filename.  This
     * is a service command.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 disables the stale check in loadPlaylist, so a load started with this
        // intent accepts a saved playlist of any age.
        Intent intent = new Intent(ACTION_LOAD_COMMAND, null, context,
                Audio100943_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the prefix for the service action.  This can be used to send a
     * broadcast that should trigger an intent filter for PlaylistManager
     * broadcasts.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the current in-memory playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Static, so the value is shared by every service instance and caller in the process; the
        // load and expand success broadcasts also replace it.
        currentPlaylist = playlist;
    }

    /**
     * Returns the current in-memory playlist.  May return null.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns true if we are currently expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // These checks read SharedPreferences rather than the field, so they work from any
        // component without a reference to the running service.
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if we are currently loading and/or expanding a playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns true if we are currently saving and/or expanding a playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts here because an expansion can be followed by a save when
        // EXTRA_SAVE_AFTER_EXPANSION is set.
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns the playlist status, as read from SharedPreferences (instead of 
     * from the status variable).
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Stays UNKNOWN when no status was ever saved; valueOf would throw
        // IllegalArgumentException on a string that is not a PlaylistStatus name, but saveStatus
        // only writes enum names.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if ((settings != null) && settings.contains(STATUS_KEY)) {
            result = PlaylistStatus.valueOf(settings.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any broadcast helper, because they all call sendBroadcast on this field.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel the loader if it is not currently saving the playlist.
        if (status != PlaylistStatus.SAVING) {
            // Skipped while SAVING so that a save already under way can finish writing; marking
            // the loader CANCELLED is how it is told to stop.
            if ((playlistStore != null) && (playlistStore.isRunning() || playlistStore.isPending())) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Cancel the expander if it is currently running.
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time, so a load, expand and
        // save queued together run in the order they were sent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_COMMAND.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the default is 86400000 ms, which is one day; createLoadIntent
                // always passes 0 instead.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if ((filename != null) && (!"".equals(filename))) {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancel can arrive on the main thread while loadPlaylist runs, so the flag
                    // and both helpers are checked again before any success or failure broadcast.
                    // A cancelled load leaves the status at LOADING until the else branch sets
                    // CANCELLED_LOADING.
                    if (!cancelled &&
                            ((playlistStore == null) || !playlistStore.isCancelled()) &&
                            ((expander == null) || !expander.isCancelled())) {
                        if (loadedPlaylist != null) {
                            broadcastLoadSuccess(filename, loadedPlaylist);
                        } else {
                            // loadPlaylist has already set NOT_FOUND, STALE or ERROR_LOADING, and
                            // broadcastLoadFailure sends that status as EXTRA_STATUS.
                            broadcastLoadFailure(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }   
            } else if (ACTION_EXPAND_COMMAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the static field, so a later setCurrentPlaylist does not change
                // which playlist is expanded.
                Playlist srcPlaylist = currentPlaylist;
                if (srcPlaylist != null) {
                    String playlistId = srcPlaylist.id;
                    // Each id must name a string-array resource; the extras default to 0 when
                    // absent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
                    final Playlist resultPlaylist;
                    String saveAfterExpandingFilename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving, but a null one does not; with a null
                    // filename savePlaylist records ERROR_SAVING after the expansion succeeds.
                    boolean saveAfterExpanding = (("".equals(saveAfterExpandingFilename) ? false :
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANSION, false)));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        resultPlaylist = null;
                        broadcastError(null, playlistId);
                        return;
                    } else if (srcPlaylist != null) {
                        resultPlaylist = expandPlaylist(
                                srcPlaylist, filesResId, titlesResId, 
                                descriptionsResId, trackTypesResId);              
                    } else {
                        resultPlaylist = null;
                    }
                    // Cancellation is checked before the result, so a playlist built just before
                    // cancel() is discarded and reported as CANCELLED_EXPANDING.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (resultPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Called with the expanded playlist.
                        AudioService.onPlaylistExpanded(resultPlaylist);
                        // The broadcast makes the expanded playlist the current one before
                        // receivers are notified, and any save runs only afterwards, so the SAVED
                        // broadcast follows the EXPANDED one.
                        broadcastExpansionSuccess(resultPlaylist);
                        if (saveAfterExpanding) {
                            savePlaylist(resultPlaylist, saveAfterExpandingFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_COMMAND.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current when this intent is handled, which may be the
                // result of an earlier expand in the queue.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL_COMMAND.equals(action)) {
                // Nothing to do here, cancelling is handled in
                // onStartCommand.
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread, before the intent is queued, because a queued
            // cancel would only be reached after the running load or expand had finished.
            if (ACTION_CANCEL_COMMAND.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service, so onDestroy also runs its own cancellation checks.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, but its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads the playlist with the given filename.  If the saved playlist is 
     * older than maxAgeMillisecs, this method returns null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        playlistStore = new Playlist.PlaylistLoader();
        Playlist result = null;
        if (playlistStore != null) {
            try {
                // Taken before load, so the time spent reading the file does not add to the
                // playlist's age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A cancelled load returns null without changing the status; onHandleIntent then
                // records CANCELLED_LOADING.
                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    result = null;
                    if (playlistStore.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: with maxAgeMillisecs 86400000 and a timestamp 90000000 ms before
                    // now, age is 90000000, which is over the limit, so the result is null and the
                    // status is STALE. A timestamp after now gives a negative age and is also
                    // STALE.
                    long age = now - playlistStore.timestamp;
                    if ((maxAgeMillisecs > 0) && (age < 0)) {
                        result = null;
                        setStatus(PlaylistStatus.STALE);
                    } else if ((maxAgeMillisecs > 0) && (age > maxAgeMillisecs)) {
                        result = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent sends the LOADED
                        // broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // Caught before IOException, its superclass, so a missing file is reported as
                // NOT_FOUND rather than ERROR_LOADING.
                result = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                result = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Expands the given playlist with the given string-array resources.
     * Returns null if the playlist could not be expanded.
     */
    private Playlist expandPlaylist(Playlist playlist, int filesResId,
            int titlesResId, int descriptionsResId, int trackTypesResId) {
        Playlist result = null;
        if (playlist != null) {
            Resources res = getResources();
            if (res != null) {                      
                // The id and owner class name come from the source playlist, so the expanded
                // playlist keeps the same identity.
                expander = new Playlist.PlaylistExpander(playlist.id, playlist.ownerClassName);
                // Populate the fields to carry over, create and execute the
                // expander.
                if (expander != null) {
                    // Load the string lists.
                    String[] files = res.getStringArray(filesResId);
                    // The four arrays are handed to addTracks together, and PlaylistExpander
                    // decides how their entries combine into tracks.
                    String[] titles = res.getStringArray(titlesResId);
                    String[] descriptions = res.getStringArray(descriptionsResId);
                    String[] trackTypes = res.getStringArray(trackTypesResId);
                    // Metadata that the resources do not supply is copied from the source
                    // playlist.
                    expander.description = playlist.description;
                    expander.author = playlist.author;
                    expander.category = playlist.category;
                    expander.artwork = playlist.artwork;
                    result = expander.addTracks(files, titles, descriptions, trackTypes).build();
                }
            }
        }
        return result;
    }

    /**
     * Saves the given playlist.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename is reported as ERROR_SAVING and nothing is
        // written.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Wraps the playlist in a fresh loader, replacing any loader left from a previous
            // load; onDestroy leaves it running while the status is SAVING.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Broadcasts a Playlist Saved intent.
     */
    private void broadcastPlaylistSaved(String usedFilename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, usedFilename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcasts a Playlist Loaded intent.
     */
    private void broadcastLoadSuccess(String usedFilename, Playlist loadedPlaylist) {
        if (loadedPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before sending, so receivers that call getCurrentPlaylist see the newly
            // loaded playlist.
            currentPlaylist = loadedPlaylist;
            broadcastIntent.putExtra(EXTRA_FILENAME, usedFilename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Broadcasts a Playlist Not Loaded intent.
     */
    private void broadcastLoadFailure(String usedFilename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Tells receivers why loading failed, such as NOT_FOUND or STALE.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, usedFilename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcasts a Playlist Expanded intent.
     */
    private void broadcastExpansionSuccess(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, for the same reason as in broadcastLoadSuccess.
            currentPlaylist = expandedPlaylist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Sets the playlist status.
     */
    private void setStatus(PlaylistStatus status) {
        // The field and SharedPreferences are updated together; the field feeds the broadcast
        // extras and the preferences feed readStatus.
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    /**
     * Saves the playlist status for the given key, using SharedPreferences.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = this.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Broadcasts an error intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(STATUS_ERROR_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so EXTRA_STATUS names whichever error the caller set
        // just before this call.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        // Filename and id are optional so one error broadcast serves load, save and expand
        // failures; receivers must handle either one being absent.
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
    	broadcastManager.sendBroadcast(broadcastIntent);
    }

}
