/*
 * Loads, expands and saves one playlist and reports each outcome as a local broadcast. A LOAD
 * reads a saved file through Playlist.PlaylistLoader, rejects it if it is older than the maximum
 * age, and on success makes it the static currentPlaylist. EXPAND builds a new playlist from
 * currentPlaylist and four string-array resources through Playlist.PlaylistExpander; SAVE writes
 * currentPlaylist to a file. EXPAND and SAVE therefore need a LOAD or setCurrentPlaylist() to have
 * run first. Every step goes through setStatus(), and a CANCEL seen in onStartCommand() marks this
 * instance's loader and expander as cancelled.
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
 * Intents are handled one at a time on a worker thread. Status is written to SharedPreferences as
 * well as the field, so other components can read it through getStatus() without a bound instance.
 */
public class Shoutcastradio_1590702195_fd5e0f7c02_PlaylistManager extends IntentService {
    /**
     * Only the extra keys use this prefix, which lacks this manager's name. The actions and the
     * preferences file carry the full name, so they are unique to this manager.
     */
    private static final String KEY_PREFIX = "com.seltatix.indiafmradios.PlaylistManager.";
    /**
     * This preferences file holds a single key, "STATUS", written by saveStatus() and read by
     * getStatus().
     */
    private static final String PREFERENCES_NAME =
        "com.seltatix.indiafmradios.Shoutcastradio_1590702195_fd5e0f7c02.PlaylistManager";
    /**
     * The trailing '.' separates the prefix from "action." and "broadcast." in the names below.
     */
    private static final String ACTION_PREFIX =
        "com.seltatix.indiafmradios.Shoutcastradio_1590702195_fd5e0f7c02.PlaylistManager" + '.';
    
    // Actions
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * Handled only in onStartCommand(); onHandleIntent() has no branch for it.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    
    // Broadcast actions
    private static final String BROADCAST_PLAYLIST_LOADED = 
        ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Carries the status name and the filename, so a receiver can tell STALE from NOT_FOUND or
     * ERROR_LOADING.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
        ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = 
        ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = 
        ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Shared by every failure and cancellation of all three jobs; the STATUS extra tells them
     * apart.
     */
    private static final String BROADCAST_ERROR = 
        ACTION_PREFIX + "broadcast.ERROR";
    
    // Extras
    private static final String EXTRA_STATUS = KEY_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILENAME = KEY_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = 
        KEY_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * These four resource ids, all read by EXPAND, name the string arrays that become the tracks.
     */
    private static final String EXTRA_FILES_RES_ID = KEY_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = KEY_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = 
        KEY_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = 
    	 KEY_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = KEY_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Read only by EXPAND; SAVE takes its filename from EXTRA_FILENAME alone.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = 
        KEY_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Set in onCreate(), which runs before any intent is handled, so every broadcast method can
     * use it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives any one service instance. It is replaced only after a successful load
     * or expand. EXPAND and SAVE read it, and a failure leaves the previous playlist in place.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand() and onDestroy() write these on the main thread while
     * onHandleIntent() reads them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the latest load or save; savePlaylist() replaces it, so a cancel after a
     * save reaches the save's loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set once by CANCEL and never reset, so later LOAD and EXPAND intents in this same instance
     * end as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * The name passed to the superclass is used for the IntentService worker thread.
     */
    public Shoutcastradio_1590702195_fd5e0f7c02_PlaylistManager() {
        super("Shoutcastradio_1590702195_fd5e0f7c02_PlaylistManager");
    }

    /**
     * Builds an explicit intent aimed at this class, so only this manager receives it.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, // action
                                         null, // data 
                                         context, 
                                         Shoutcastradio_1590702195_fd5e0f7c02_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns the staleness check off in loadPlaylist(). The one-day default
        // applies only when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

        return intent;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored name that is not a PlaylistStatus
     * constant makes valueOf() throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = 
            contextWrapper.getSharedPreferences(PREFERENCES_NAME,  // name
                                                Context.MODE_PRIVATE);  // mode
        
        // Without a stored key the result stays UNKNOWN, and the default passed to getString() is
        // never used.
        if ( (prefs != null) && prefs.contains("STATUS") ) {
            final String statusName = prefs.getString("STATUS", 
                                                      PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }
        
        return result;
    }

    /**
     * Every action and broadcast action starts with this prefix, so receivers can use it to match
     * them.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Replaces the playlist that EXPAND and SAVE read, without changing the status or sending any
     * broadcast.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so it reports the last value written even when no instance is
     * running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        boolean result = (status == PlaylistStatus.EXPANDING) ;

        return result;
    }

    /**
     * True while a LOAD or EXPAND is marked in progress. A job killed before its final setStatus()
     * leaves this true until the next job writes a status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        boolean result = 
            (status == PlaylistStatus.LOADING) 
            || (status == PlaylistStatus.EXPANDING) ;

        return result;
    }

    /**
     * Same rule as isLoadingOrExpanding(), but for SAVING and EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        boolean result = 
            (status == PlaylistStatus.SAVING) 
            || (status == PlaylistStatus.EXPANDING) ;

        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is marked cancelled only when no save is in progress, so a save is not cut off
     * when the service stops. The expander is cancelled whatever the status.
     */
    @Override
    public void onDestroy() {
        // Cancel loader, if any has been started
        if ( (status != PlaylistStatus.SAVING) 
             && (loader != null) 
             && (loader.isPending()  
                 || loader.isRunning())) {
            
            // The state field is set directly; the loader is left to notice the change on its own.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Cancel expander, if one has been created and started
        if ( (expander != null) 
             && (expander.isPending()
                 || expander.isRunning())) {
            
            expander.cancel();
        }

        // Call superclass
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing, and the stored status stays as it was.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so the error path below
                // overwrites it.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age: one day
                long maxAge = 
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                                        86400000L);

                // A null or empty filename gets no loader. Status becomes ERROR_LOADING and only
                // the error broadcast goes out.
                if ( (filename == null) || "".equals(filename) ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    // On return, status has already been set to FRESH, STALE, NOT_FOUND,
                    // CANCELLED_LOADING or ERROR_LOADING by loadPlaylist().
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    
                    // Cancellation is checked before the result. A playlist that finished loading
                    // after a cancel is dropped and never becomes currentPlaylist.
                    if ( cancelled 
                         || ( (loader != null) && loader.isCancelled() )
                         || ( (expander != null) && expander.isCancelled() ) ) {
                        
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Assigned before the broadcast goes out, so a receiver calling
                            // getCurrentPlaylist() gets the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
                                                     playlist.id);
                            
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // STALE, NOT_FOUND or ERROR_LOADING come from loadPlaylist(). A loader
                        // that failed without an exception also leaves ERROR_LOADING here.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is written first, so the failure paths below overwrite it.
                setStatus(PlaylistStatus.EXPANDING);
                
                final Playlist currentValue = currentPlaylist;
                // With nothing loaded there is no id to report, so the error broadcast carries the
                // status only.
                if (currentValue == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    // The id is captured before expansion, so error broadcasts name the playlist
                    // that was being expanded.
                    final String playlistId = currentValue.id;
                    
                    // The four ids default to 0, which is not a valid resource id.
                    // getStringArray() then throws Resources.NotFoundException, so callers must
                    // supply all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Needs both the flag and a filename other than "". A null filename passes
                    // this check, but savePlaylist() then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = 
                        !"".equals(filename) 
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;
                    // This checks a cancel that arrived before any resources are read. The early
                    // return skips the checks below, and the expander from an earlier EXPAND is
                    // left untouched.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentValue.id);
                        return;
                    }
                    else if (currentValue != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before the tracks are built, so a cancel from
                            // onStartCommand() or onDestroy() can reach it while building runs.
                            expander = new Playlist.PlaylistExpander(currentValue.id, currentValue.ownerClassName);
                            if (expander != null) {
                                // The four arrays are read in this order; a missing id throws
                                // here, before addTracks() runs.
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                
                                // The expander only takes id and title, so the other metadata is
                                // copied across to keep it in the expanded playlist.
                                expander.description = currentValue.description;
                                expander.creator = currentValue.creator;
                                expander.location = currentValue.location;
                                // Only these four metadata fields are carried over here; the rest,
                                // such as genre or artwork, keep whatever values the expander's
                                // constructor gave them.
                                expander.image = currentValue.image;

                                // build() returns the expanded playlist. If it returns null, the
                                // ERROR_EXPANDING branch below is taken.
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    // This check comes before the result, so a playlist built after a cancel is
                    // dropped, and currentPlaylist keeps the unexpanded one.
                    if ( (expander != null) && expander.isCancelled() ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        // EXPANDED is written before AudioService is told and before the
                        // broadcast, so a receiver checking getStatus() already sees it.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the expanded playlist.
                        // currentPlaylist is replaced only below.
                        AudioService.onPlaylistExpanded(playlist);
                        
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // As in LOAD, the static playlist is replaced before the broadcast so
                            // receivers read the expanded one.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
                                                     playlist.id);
                            
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        
                        if (saveAfterExpanding) {
                            // Saving overwrites the EXPANDED status with SAVING and then SAVED or
                            // ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist() writes SAVING again when its checks pass; this earlier write
                // keeps onDestroy() from cancelling the loader in the meantime.
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static playlist holds. A null playlist or missing filename
                // ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches a load or
        // expand already running. cancelled stays true for the rest of this instance's life. The
        // CANCEL intent is still queued, but onHandleIntent() matches no branch for it.
        if ( (intent != null) 
             && ACTION_CANCEL.equals(intent.getAction()) ) {
            
            // Set on the main thread before super.onStartCommand() queues the intent, so a worker
            // already in onHandleIntent() sees it at its next check.
            cancelled = true;

            if (loader != null) {
            	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }
            
            // This asks the whole service to stop, which leads to onDestroy() and its own cancel
            // checks.
            stopSelf();
        }

        // The superclass queues the intent for onHandleIntent(), the CANCEL intent included.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Requires a playlist and a non-empty filename. Every path except a completed save falls
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename, or a null playlist, skips the save and goes straight to
        // ERROR_SAVING.
        if ( (playlist != null) 
             && (filename != null)
             && !"".equals(filename) ) {

            setStatus(PlaylistStatus.SAVING);
            // A fresh loader wrapping the playlist replaces the field, so onDestroy() checks this
            // loader. The SAVING status written just above keeps it from being cancelled.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    
                    return; // Successful save
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so getStatus() sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus value) {
        // The field is set before the value is stored, so a broadcast built right after uses the
        // same status that getStatus() returns.
        status = value;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, 
                            PlaylistStatus status) {

        final SharedPreferences.Editor editor = getEditor();
        if (editor != null) {
            editor.putString(key, status.name());
            editor.commit();
        }
    }


    /**
     * Each call opens a new editor; saveStatus() commits it at once, so no edits are left pending
     * between calls.
     */
    private SharedPreferences.Editor getEditor() {
        SharedPreferences.Editor result = null;

        final SharedPreferences prefs = 
            getSharedPreferences(PREFERENCES_NAME,  // name
                                 Context.MODE_PRIVATE);  // mode
        
        if (prefs != null) {
            result = prefs.edit();
        }
        
        return result;
    }

    /**
     * Returns a playlist only when the status ends as FRESH; every other outcome returns null with
     * the status already set.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        
        // Stored in the field before load() so that a cancel from onStartCommand() can mark it
        // CANCELLED.
        loader = new Playlist.PlaylistLoader();
        
        if (loader != null) {
            try {
                // Taken before load(), so the time spent loading does not count toward the file's
                // age.
                final long now = System.currentTimeMillis();
                
                loader.load(this, filename);
                
                // The result stays null and status becomes CANCELLED_LOADING or ERROR_LOADING.
                if ( loader.isCancelled()
                     || loader.hasFailed() ) {
                    // Loading was cancelled or failed, so the playlist can't be used
                    setStatus(loader.isCancelled()
                              ? PlaylistStatus.CANCELLED_LOADING
                              : PlaylistStatus.ERROR_LOADING);
                }
                else {
                    boolean tooOld = false;

                    // For example, a timestamp 1000 ms old against a maxAge of 86400000 is fresh.
                    // A timestamp later than now gives a negative age and counts as stale.
                    final long age = now - loader.timestamp;
                    if ( (maxAge > 0) 
                         && ( (age < 0) || (age > maxAge) ) ) {
                        // Stale
                        tooOld = true;
                    }
                    
                    if (tooOld) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // AudioService receives the playlist here, before onHandleIntent() makes
                        // it currentPlaylist and broadcasts it.
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }


    /**
     * Sends the filename only; the receiver reads SAVED through getStatus().
     */
    private void broadcastSaved(String filename) {
        final Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status is read from the field when the broadcast is built, so the caller must call
     * setStatus() first, as every caller here does.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        // The status is always sent. Filename and playlist id are added only when non-null.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
                                     playlistId);
        }
        
        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
