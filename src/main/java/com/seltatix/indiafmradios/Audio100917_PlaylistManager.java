/*
 * An IntentService that works through LOAD, EXPAND and SAVE intents one at a time on its worker
 * thread, while CANCEL is caught earlier in onStartCommand so it can flag work that is already
 * running. Each step records a PlaylistStatus both in a field and in SharedPreferences, so other
 * components can poll progress through the static read helpers without a service instance.
 * Outcomes go out as local broadcasts, and a successful load or expansion replaces the static
 * current playlist. EXPAND and SAVE act on that shared playlist, so it must be set first, by a
 * LOAD or by setCurrentPlaylist.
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

// loads, expands, and saves current playlist
public class Audio100917_PlaylistManager extends IntentService {

    /**
     * Static so it outlives each service instance; written by the load and expand broadcasts and
     * by setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; broadcasts copy its name into their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Only ever set to true, by a CANCEL intent, so after that later LOAD and EXPAND work in the
     * same instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever loader is current, the one for a load or the one savePlaylist creates for a
     * save, so cancelling reaches the active one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio100917_PlaylistManager() {
        super("Audio100917_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when the
     * age limit is above zero; without this extra, onHandleIntent falls back to one day.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD",
                null, ctx, Audio100917_PlaylistManager.class);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return intent;
    }

    /**
     * Returns null when the file is missing, stale, unreadable or cancelled. If openFile reports
     * cancel, the status stays as the caller set it; an error sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long startTime = System.currentTimeMillis();
                loader.load(Audio100917_PlaylistManager.this, filename);
                // A cancelled load that did not fail changes no status here; onHandleIntent then
                // sees the cancel flag and reports CANCELLED_LOADING.
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    // Age is measured from the moment before loading began. Example: start
                    // 1,000,000 and timestamp 900,000 give an age of 100,000 ms, fresh under a
                    // one-day limit; a timestamp later than the start gives a negative age, which
                    // also counts as stale.
                    long ageMillis = startTime - loader.timestamp;
                    if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(Audio100917_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // broadcasts the load.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException error) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioException) {
                // error loading playlist
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A busy loader is marked cancelled, but not while the status is SAVING, so a save that is
        // under way is left to finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true from the start of the request.
                setStatus(PlaylistStatus.LOADING);
                String pathToLoad = intent.getStringExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME");
                long maxAge = intent.getLongExtra("com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        24 * 60 * 60 * 1000); // default is one day in milliseconds
                Playlist playlist = null;
                // A null or empty filename fails at once with ERROR_LOADING and never reaches the
                // loader.
                if (pathToLoad == null || "".equals(pathToLoad)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(pathToLoad, null);
                } else {
                    playlist = loadPlaylist(pathToLoad, maxAge);
                    // Any of three cancel sources wins over a loaded playlist; the expander check
                    // also covers an expander left by an earlier EXPAND in this instance.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(pathToLoad, null);
                    } else if (playlist != null) {
                        // This broadcast also makes the loaded playlist the current one.
                        broadcastPlaylistLoaded(pathToLoad, playlist);
                    } else {
                        // A null result without a cancel means STALE, NOT_FOUND or ERROR_LOADING,
                        // and the broadcast carries whichever status loadPlaylist set.
                        broadcastPlaylistNotLoaded(pathToLoad);
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A snapshot keeps the id used in error broadcasts fixed even if the shared
                // playlist changes during the expansion.
                Playlist oldPlaylist = currentPlaylist;
                String oldPlaylistId = null;
                if (oldPlaylist != null)
                    oldPlaylistId = oldPlaylist.id;
                Playlist newPlaylist = null;
                // The four extras name string-array resources, which are read and passed to
                // addTracks in this order; a missing extra gives id 0.
                int pathsResId = intent.getIntExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String saveFilename = intent.getStringExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME");
                // An empty filename turns saving off, but a null filename passes this test and
                // later makes savePlaylist report ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra("com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                } else {
                    // Returning early skips the checks below, since nothing was built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                        return;
                    } else {
                        // expand playlist
                        Resources res = getResources();
                        if (res != null) {
                            // Seeded with the old playlist's id and owner, and below with its
                            // artist, images and category.
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.ownerClassName);
                            if (expander != null) {
                                String[] files = res.getStringArray(pathsResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                String artist = oldPlaylist.artist;
                                int bitmapResId = oldPlaylist.bitmapResId;
                                int smallIconResId = oldPlaylist.smallIconResId;
                                String category = oldPlaylist.category;
                                expander.artist = artist;
                                expander.bitmapResId = bitmapResId;
                                expander.smallIconResId = smallIconResId;
                                expander.category = category;
                                newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel is checked before a missing result; newPlaylist stays null when
                    // resources are unavailable or build returns null.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (newPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else { // playlist expanded
                        // The order matters: status, then AudioService, then the broadcast that
                        // installs the new playlist as current, then an optional save, which moves
                        // the status on to SAVING and SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        broadcastPlaylistExpanded(newPlaylist);
                        if (saveAfterExpanding)
                            savePlaylist(newPlaylist, saveFilename);
                    }
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever playlist is current at this moment; if there is none,
                // savePlaylist reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // handled in onStartCommand(Intent, int, int), so just ignore it here
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // stop any running load or expansion
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;

                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // that is still active.
                stopSelf();
            }
        }
        // The CANCEL intent is still handed on and queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Shared by the incoming action names and the outgoing broadcast actions.
     */
    public static String getActionPrefix() {
        return "com.seltatix.indiafmradios.Audio100917.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when the key is absent; otherwise it parses the enum name that storeStatus
     * wrote.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = ctx.getSharedPreferences("com.seltatix.indiafmradios.Audio100917.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS"))
                retVal = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return retVal;
    }

    /**
     * Keeps the in-memory status used in broadcasts in step with the copy stored for other
     * components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus("STATUS", status);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences sp =
                this.getSharedPreferences("com.seltatix.indiafmradios.Audio100917.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a status read straight
                // after setStatus sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * These helpers read only the stored status, so they work from any component without binding
     * to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Tells listeners which failure happened, because one ERROR action serves load, expand and
        // save.
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is set before sending, so receivers that call
            // getCurrentPlaylist see the new one.
            currentPlaylist = playlist;
            intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist newPlaylist) {
        if (newPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = newPlaylist;
            intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The parameter hides the static field of the same name; a null playlist, or a null or empty
     * filename, gives ERROR_SAVING.
     */
    private void savePlaylist(Playlist currentPlaylist, String filename) {
        if ((currentPlaylist == null || filename == null || "".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field lets CANCEL reach the save, though onDestroy leaves it
            // alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(currentPlaylist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // SAVED is set only when save returns without an IOException.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                    // error saving playlist
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

}
