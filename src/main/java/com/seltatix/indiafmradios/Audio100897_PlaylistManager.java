/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every step records its progress in a status field
 * that is also persisted to private shared preferences, so the static helpers can read it from any
 * component without a service instance. A static shared playlist links the steps: a successful
 * load or expand stores its result there, and later expand and save requests read from it. Cancel
 * requests bypass the queue in onStartCommand, marking the running loader or expander cancelled
 * and stopping the service.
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

public class Audio100897_PlaylistManager extends IntentService {
    
    /**
     * Prefix for the action strings and also the name of the shared-preferences file that holds
     * the persisted status.
     */
    private static final String ACTION_PREFIX =
            "com.seltatix.indiafmradios.Audio100897.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX+".action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX+".action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX+".action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX+".action.CANCEL";

    private static final String BROADCAST_PREFIX =
            ACTION_PREFIX+".broadcast";

    public static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX+".PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX+".PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX+".PLAYLIST_SAVED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX+".PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_ERROR =
            BROADCAST_PREFIX+".ERROR";

    private static final String EXTRA_PREFIX = "com.seltatix.indiafmradios.PlaylistManager.extra";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+".PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX+".STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX+".FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+".SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+".TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+".MAX_AGE_MILLISECS";

    /**
     * Key of the status entry inside the preferences file named by ACTION_PREFIX.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives any one service instance; written by broadcastPlaylistLoaded,
     * broadcastPlaylistExpanded and setSharedPlaylist, and read by the expand and save actions.
     */
    private static Playlist sharedPlaylist;
    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread; error and not-loaded broadcasts report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by a cancel intent and read on the worker thread after loading or
     * before expanding.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the current load or save, so onStartCommand and onDestroy can cancel it
     * from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio100897_PlaylistManager() {
        super("Audio100897_PlaylistManager");
    }

    /**
     * Builds an explicit load request; its max age of 0 makes loadPlaylist skip the staleness
     * check, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String fileName) {

        Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Audio100897_PlaylistManager.class);

        loadIntent.putExtra(EXTRA_FILENAME, fileName);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0*24*60*60*1000L);

        return loadIntent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist sharedPlaylist) {
        Audio100897_PlaylistManager.sharedPlaylist = sharedPlaylist;
    }

    /**
     * Reads the persisted status, so it answers for whatever service run last wrote it, even after
     * that service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus playlistStatus = readStatus(contextWrapper);

        return (playlistStatus== PlaylistStatus.LOADING)
                || (playlistStatus==PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus playlistStatus = readStatus(contextWrapper);

        return (playlistStatus== PlaylistStatus.SAVING)
                || (playlistStatus==PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus playlistStatus = readStatus(contextWrapper);

        return (playlistStatus==PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when the preferences or the STATUS key are absent; otherwise it maps the
     * stored enum name back with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        String statusName;
        SharedPreferences preferences;
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        preferences = contextWrapper.getSharedPreferences(ACTION_PREFIX,
                Context.MODE_PRIVATE);

        if (preferences!=null) {
            if (preferences.contains(PREF_STATUS)) {
                statusName = preferences.getString(PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name());
                playlistStatus = PlaylistStatus.valueOf(statusName);
            }
        }

        return playlistStatus;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels the loader only while not saving, so a loader created by savePlaylist is left alone;
     * an expander that is pending or running is cancelled in every case.
     */
    @Override
    public void onDestroy() {
        if ((status != PlaylistStatus.SAVING) &&
                (loader != null) &&
                (loader.isLoading() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles one queued intent at a time on the worker thread; each branch first persists its
     * in-progress status so the static helpers see it.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day (86,400,000 ms) only when the extra is absent;
                // createLoadIntent always sets it to 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        24*60*60*1000L);
                // A null or empty name fails at once with ERROR_LOADING and an error broadcast,
                // which carries no file name when the name is null.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
                else {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    // Even if loadPlaylist returned a playlist, a cancel seen here reports
                    // CANCELLED_LOADING, and that playlist is neither broadcast nor made the
                    // shared one.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        // Loading has been cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(playlist, fileName);
                        }
                    } else {
                        // A null playlist without cancellation carries the status loadPlaylist
                        // left, such as STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastPlaylistNotLoaded(fileName);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist left by the last load, expand or
                // setSharedPlaylist; with none, the request ends as ERROR_EXPANDING with no file
                // name or id.
                Playlist playlist = sharedPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs the flag and a non-empty name; a null name with
                    // the flag set still reaches savePlaylist, which reports ERROR_SAVING.
                    boolean saveExpandedPlaylist = "".equals(fileName) ? false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // A new expander replaces any earlier one; it copies the playlist's
                            // id, owner class and metadata, then turns the four string arrays into
                            // tracks.
                            expander = new Playlist.PlaylistExpander(
                                        playlist.id, playlist.ownerClassName);
                            if (expander != null) {
                                String[] sources = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.image = playlist.image;
                                expandedPlaylist = expander.addTracks(sources,
                                        titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The expander's cancel flag is checked after building, so a cancel arriving
                    // during addTracks means the built playlist is not reported.
                    if ((expander != null) && expander.isCancelled()) {
                        // Expanding has been cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // Expanding has finished OK.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast, and the broadcast also
                        // replaces sharedPlaylist with the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            broadcastPlaylistExpanded(expandedPlaylist);
                        }
                        // A save here moves the status on from EXPANDED to SAVING and then to
                        // SAVED or ERROR_SAVING.
                        if (saveExpandedPlaylist) {
                            savePlaylist(expandedPlaylist, fileName);

                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // Expanding encountered an error.
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is shared when the request is handled, not when it was
                // queued.
                Playlist playlist = sharedPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while
     * onHandleIntent is still busy with earlier work; the cancel intent is still queued by super
     * and then does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Wraps the playlist in a new loader, which becomes the current loader, and writes it under
     * fileName; a null playlist or a null or empty name is reported as ERROR_SAVING without
     * writing.
     */
    private void savePlaylist(Playlist playlist,
            final String fileName) {
        if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String fileName) {
        if (playlist!=null) {

            Intent broadcastIntent = new Intent();

            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);

            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // The shared playlist is replaced before sending, so receivers calling
            // getSharedPlaylist find the one named by the broadcast id.
            sharedPlaylist = playlist;

            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {

            Intent broadcastIntent = new Intent();

            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);

            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            sharedPlaylist = playlist;

            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistSaved(String fileName) {

        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistNotLoaded(String fileName) {

        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Carries the status name so receivers can tell STALE, NOT_FOUND and other outcomes apart.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The file name and playlist id are added only when non-null, so receivers must treat a
     * missing extra as unknown.
     */
    private void broadcastError(String fileName, String playlistId) {

        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ERROR);

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (fileName!=null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }

        if (playlistId!=null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Keeps the in-memory field and the persisted copy in step; commit writes synchronously, so a
     * readStatus call after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {

        SharedPreferences preferences;
        SharedPreferences.Editor preferencesEditor;
        
        preferences = getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
        
        if (preferences!=null) {
            preferencesEditor = preferences.edit();
            if (preferencesEditor!=null) {
                preferencesEditor.putString(key, status.name());
                preferencesEditor.commit();
            }
        }
    }

    /**
     * Returns the playlist only when it loads without cancel or failure and is fresh; every other
     * path returns null, with a status set here except for a cancelled loader that has not failed,
     * which leaves the status for the caller to set.
     */
    private Playlist loadPlaylist(final String fileName, long maxAgeMilliseconds) {

        Playlist playlist = null;

        // UNKNOWN marks that no exception or failure occurred; other outcomes set their own status
        // inside the try.
        PlaylistStatus failureStatus =  PlaylistStatus.UNKNOWN;
        
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // request.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long fileAge = currentTimeMillis - loader.timestamp;
                    // Example: with a max age of 86,400,000 ms and a file stamped 172,800,000 ms
                    // before now, the age exceeds the limit and the result is STALE with no
                    // playlist; a stamp in the future gives a negative age and is also STALE; a
                    // max age of 0 or less skips this test.
                    if ((maxAgeMilliseconds > 0) && ((fileAge < 0) || (fileAge > maxAgeMilliseconds))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    failureStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException fnfe) {
                failureStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                failureStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (failureStatus != PlaylistStatus.UNKNOWN) {
                setStatus(failureStatus);
            }
        }

        return playlist;
    }
}
