/*
 * Runs as an Android IntentService that loads a playlist file, expands a loaded playlist from
 * string-array resources, and saves a playlist, handling one request at a time on its worker
 * thread. Each step records a PlaylistStatus in a field and in shared preferences, and reports its
 * outcome to other components through local broadcasts. Static helpers build load intents and read
 * the stored status, so callers can query progress without a service instance. The static current
 * playlist is set when a load or expansion succeeds and is read by the expand and save actions. A
 * cancel request is caught in onStartCommand on the main thread, which flags the worker and
 * cancels the active loader or expander.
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

public class Audio100894_PlaylistManager extends IntentService
{
    /**
     * Exposed only through getPrefsName; status is stored under SHARED_PREFS_NAME, which differs
     * from this value by the trailing dot.
     */
    private static final String PREFS_NAME = "com.seltatix.indiafmradios.Audio100894.PlaylistManager.";

    // Shared preferences file that holds the status
    private static final String SHARED_PREFS_NAME = "com.seltatix.indiafmradios.Audio100894.PlaylistManager";

    /**
     * Key under which setStatus stores the status enum's name and getStatus reads it back.
     */
    private static final String PREFS_STATUS = "STATUS";

    /**
     * In-memory copy of the last status set by this instance; broadcastError and the not-loaded
     * broadcast report this value, while the static queries read the persisted copy.
     */
    private volatile PlaylistStatus status =
        PlaylistStatus.UNKNOWN;

    public Audio100894_PlaylistManager()
    {
        // Names the worker thread that IntentService uses to run onHandleIntent.
        super("Audio100894_PlaylistManager");
    }

    // Broadcast notifications
    private static final String PLAYLIST_LOADED_ACTION =
        "com.seltatix.indiafmradios.Audio100894.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION =
        "com.seltatix.indiafmradios.Audio100894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION =
        "com.seltatix.indiafmradios.Audio100894.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_ACTION =
        "com.seltatix.indiafmradios.Audio100894.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR_ACTION =
        "com.seltatix.indiafmradios.Audio100894.PlaylistManager.broadcast.ERROR";

    /**
     * Static, so it can be read through getCurrentPlaylist by other components. Expand and save
     * both fail with an error status when it is null.
     */
    private static Playlist currentPlaylist = null;

    private static final String ACTION_LOAD_PLAYLIST =
        "com.seltatix.indiafmradios.Audio100894.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST =
        "com.seltatix.indiafmradios.Audio100894.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST =
        "com.seltatix.indiafmradios.Audio100894.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
        "com.seltatix.indiafmradios.Audio100894.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME =
        "com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS =
        "com.seltatix.indiafmradios.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
        "com.seltatix.indiafmradios.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Resource IDs of string arrays; a missing extra yields 0, which is passed unchanged to
     * getStringArray.
     */
    private static final String EXTRA_FILES_RES_ID =
        "com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Max age of playlist on disk before it is considered to be stale
    private static final String EXTRA_MAX_AGE_MILLISECS = 
        "com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Assigned in onCreate, so every broadcast helper depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * Nothing shown resets it, so later load and expand requests to this instance also end as
     * cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Hold the most recent loader and expander so that onStartCommand and onDestroy can cancel
     * work running on the worker thread; each load, save or expansion replaces them.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;

    public static String getPrefsName()
    {
        return PREFS_NAME;
    }

    /**
     * Reads the persisted status, so it answers even when no service instance exists; it returns
     * UNKNOWN if nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME,
                                                               Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            // The default passed here is never used because the key's presence was checked first;
            // the stored name is mapped back to its enum constant.
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, 
                                                            PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }


    static void setCurrentPlaylist(Playlist pl)
    {
        currentPlaylist = pl;
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, which applies only when the age
     * limit is above 0, so the file is accepted however old it is. An intent lacking the extra
     * would get the 24-hour default instead.
     */
    static Intent newLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, 
                                   context, Audio100894_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }


    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        boolean expanding = 
            (status == PlaylistStatus.EXPANDING);

        return expanding;
    }

    /**
     * Like the other predicates, this reflects the last persisted status and can lag behind a
     * status set on the worker thread in between.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        boolean loadingOrExpanding =
            status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING;

        return loadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        boolean savingOrExpanding =
            status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING;

        return savingOrExpanding;
    }
    
    /**
     * Updates the field and the preferences together so that broadcasts from this instance and
     * static queries from other components agree.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        saveStatus(PREFS_STATUS, newStatus);
    }
    
    private void saveStatus(String preferenceName, PlaylistStatus value)
    {
        SharedPreferences prefs = 
            getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(preferenceName, value.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Unless we're currently saving, cancel any loading;
        // any expansion is cancelled in every case
        if (status != PlaylistStatus.SAVING &&
            loader != null &&
            (loader.isPending() || 
             loader.isRunning()))
            loader.state =
                Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null &&
            (expander.isPending() ||
             expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * IntentService calls this on its worker thread for each queued intent in turn, so a load, an
     * expansion and a save never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (ACTION_LOAD_PLAYLIST.equals(action)) {

            // Set before validation so that the error broadcast below reports ERROR_LOADING after
            // a visible LOADING state.
            setStatus(PlaylistStatus.LOADING);
            
            String filename = 
                intent.getStringExtra(EXTRA_FILENAME);
            // The default is 86,400,000 ms, computed in int arithmetic without overflow; it
            // applies only when the extra is absent.
            long maxAgeMillisecs = 
                intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                                    1000 * 60 * 60 * 24); // default: 24 hrs
            if (filename == null ||
                "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                // A null filename is passed through, and broadcastError then leaves the filename
                // extra out of the broadcast.
                broadcastError(filename, null);
                return;
            }

            Playlist pl = loadPlaylist(filename, maxAgeMillisecs);

            // A cancel can arrive while loadPlaylist is running, so the flag and both helpers'
            // cancelled states are checked before any result is reported.
            if (cancelled ||
                (loader != null &&
                 loader.isCancelled()) ||
                (expander != null &&
                 expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // The status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING. It is
            // still LOADING if the loader was cancelled.
            if (pl == null) {
                Intent i = new Intent();
                i.setAction(PLAYLIST_NOT_LOADED_ACTION);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
                i.putExtra(EXTRA_STATUS, status.name());
                i.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);
            } else {
                // Also makes pl the current playlist before the broadcast is sent.
                broadcastPlaylistLoaded(filename, pl);
            }
        } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            Playlist pl = getCurrentPlaylist();
            // Expansion works on the playlist made current by an earlier load.
            if (pl == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Kept so that later error broadcasts can name the playlist.
            String playlistID = pl.id;
            Playlist expandedPl = null;

            int filesResID =
                intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResID =
                intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResID =
                intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResID =
                intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            String filename = 
                intent.getStringExtra(EXTRA_FILENAME);

            // A null filename passes this test because "".equals(null) is false; savePlaylist then
            // rejects it and reports ERROR_SAVING.
            boolean saveAfterExpanding = 
                (!"".equals(filename) &&
                 intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, pl.id);
                return;
            } else {

                // Read the track arrays from resources and expand the playlist
                if (pl == null) {
                    ; // no unexpanded playlist
                } else {

                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before expand runs, so a cancel arriving during
                        // expansion reaches it.
                        expander = new Playlist.PlaylistExpander(pl.id, pl.ownerClassName);
                        if (expander != null) {
                            String[] trackFilenames =
                                resources.getStringArray(filesResID);
                            String[] trackTitles =
                                resources.getStringArray(titlesResID);
                            String[] trackDescriptions =
                                resources.getStringArray(descriptionsResID);
                            String[] trackTypes =
                                resources.getStringArray(trackTypesResID);
                            // The expanded playlist carries over the unexpanded playlist's
                            // metadata through the expander.
                            expander.creator = pl.creator;
                            expander.info = pl.info;
                            expander.annotation = pl.annotation;
                            expander.image = pl.image;
                            expandedPl = expander.expand(trackFilenames,
                                                         trackTitles,
                                                         trackDescriptions,
                                                         trackTypes);
                        }
                    }

                }
            }

            // Catches a cancel that arrived while expand was running.
            if (expander != null &&
                expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistID);
                return;
            }

            if (expandedPl == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistID);
            } else {
                // AudioService receives expandedPl, which broadcastPlaylistExpanded then makes the
                // current playlist. The save starts only after the EXPANDED broadcast is sent.
                setStatus(PlaylistStatus.EXPANDED);
                // Let AudioService know that the playlist was expanded
                AudioService.onPlaylistExpanded(expandedPl);
                broadcastPlaylistExpanded(expandedPl);

                if (saveAfterExpanding) {
                    // Runs on the same worker thread; savePlaylist moves the status from EXPANDED
                    // to SAVING, and then to SAVED or ERROR_SAVING.
                    savePlaylist(expandedPl, filename);
                }
            }

        } else if (ACTION_SAVE_PLAYLIST.equals(action)) {

            // savePlaylist sets SAVING again and reports ERROR_SAVING if no current playlist
            // exists or the filename is null or empty.
            setStatus(PlaylistStatus.SAVING);

            Playlist pl = getCurrentPlaylist();
            String filename = 
                intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(pl, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    /**
     * IntentService queues intents here on the main thread, so checking for cancel here lets it
     * stop work already running instead of waiting behind it in the queue. The cancel intent is
     * still passed on and later reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null &&
            ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                // The loader is cancelled by setting its state directly, while the expander is
                // cancelled through its cancel method.
                loader.state = 
                    Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the service to stop, which leads to onDestroy.
            stopSelf();
            
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the loaded playlist, or null with the status left at STALE, ERROR_LOADING or
     * NOT_FOUND. Example: with a max age of 86,400,000 ms and a file timestamp 25 hours before
     * now, the age is 90,000,000 ms, which exceeds the limit, so the status becomes STALE and null
     * is returned. A timestamp in the future gives a negative age and is also treated as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist pl = null;

        // Stored in the field so that a cancel can reach it while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Read time now so the age of the file can be calculated
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader was cancelled without failing, neither branch runs and the status
                // stays LOADING; the caller's cancel check then handles it.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillisecs = now - loader.timestamp;

                    if (maxAgeMillisecs > 0) {
                        // Playlist file is older than the allowed age
                        if (ageMillisecs < 0 ||
                            ageMillisecs > maxAgeMillisecs) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    pl = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Let AudioService know that the playlist was loaded
                    AudioService.onPlaylistLoaded(pl);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            } 
        }

        return pl;
    }

    private void savePlaylist(Playlist pl, String filename)
    {
        if (pl == null ||
            filename == null ||
            "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces the loader field with one wrapping pl; while the status is SAVING, onDestroy
        // leaves this loader alone.
        loader = new Playlist.PlaylistLoader(pl);
        if (loader == null) return;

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

    /**
     * The current playlist is set before the broadcast so that receivers calling
     * getCurrentPlaylist see the new playlist.
     */
    private void broadcastPlaylistLoaded(String filename,
                                         Playlist pl)
    {
        Intent intent = new Intent();

        intent.setAction(PLAYLIST_LOADED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        setCurrentPlaylist(pl);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist pl)
    {
        if (pl == null) {
            return;
        }
            
        Intent intent = new Intent();

        intent.setAction(PLAYLIST_EXPANDED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        setCurrentPlaylist(pl);

        intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);

        broadcastManager.sendBroadcast(intent);
    }


    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the status held in the field, so each caller sets the error or cancelled status before
     * calling; filename and playlist ID are added only when they are not null.
     */
    private void broadcastError(String filename,
                                String playlistID)
    {
        Intent intent = new Intent();
        intent.setAction(ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }

        broadcastManager.sendBroadcast(intent);
    }

}
