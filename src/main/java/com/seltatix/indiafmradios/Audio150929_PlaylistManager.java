/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * through local broadcasts. It also records the current stage in shared preferences, so static
 * helpers can query it from other components. onHandleIntent dispatches on the action: load reads
 * a file through a PlaylistLoader and may reject it as stale; expand rebuilds the static current
 * playlist with tracks from four resource string arrays and may then save it; save writes the
 * current playlist. Cancellation arrives through onStartCommand on the main thread, which sets
 * volatile flags and cancels whichever loader or expander the worker is using.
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

public class Audio150929_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name is the prefix from getActionPrefix plus a suffix, so
     * receivers must filter on the full concatenated string; ACTION_LOAD and ACTION_SAVE are
     * package-visible so other classes can start the service with them.
     */
    static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    /**
     * EXTRA_FILENAME and EXTRA_PLAYLIST_ID are public because the outgoing broadcasts carry them
     * for receivers to read.
     */
    public static final String EXTRA_FILENAME = "com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.seltatix.indiafmradios.PlaylistManager.extra.STATUS";
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    /**
     * Key under which setStatus stores the enum constant name; readStatus turns it back with
     * valueOf.
     */
    private static final String PREF_LAST_PLAYLIST_STATE_NAME = "STATUS";
    private static final String PREFS_NAME = "com.seltatix.indiafmradios.Audio150929.PlaylistManager";
    /**
     * Static, so it is shared by every request and outlives a single service instance; successful
     * loads and expands replace it, while expand and save read it.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because onDestroy and the broadcasts read it on a different thread from the worker
     * that writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, by onStartCommand, so every later load or expand handled by the same
     * instance takes its cancelled branch.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the latest load or save so onStartCommand and onDestroy can mark it
     * cancelled while the worker is inside it.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;

    public Audio150929_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio150929_PlaylistManager.class.getSimpleName());
    }

    /**
     * Helper method constructing intent to load a playlist
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio150929_PlaylistManager.class);
        loadIntent.putExtra(Audio150929_PlaylistManager.EXTRA_FILENAME, fileName);
        // A max age of 0 turns off the staleness check in loadPlaylist (it requires
        // maxAgeMillisecs > 0), unlike the 86400000 default used when the extra is absent.
        loadIntent.putExtra(Audio150929_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }
    /**
     * Loads a playlist from the given file unless it is older than maxAgeMillisecs
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
        // Returns null when the file is missing, stale, unreadable, cancelled or failed; all but
        // the cancelled case set a status here.
        Playlist loadedPlaylist = null;
        // Assigned to the field before load runs so that a cancel arriving meanwhile can set the
        // loader's state.
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // Taken before the load, so the file's age is measured from the start of the
                // request.
                long currentTime = System.currentTimeMillis();
                storage.load(this, fileName);
                // On cancel no status is set here; the caller reports CANCELLED_LOADING.
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    long fileAge = currentTime - storage.timestamp;
                    // Example with the default max age: a timestamp 90,000,000 ms in the past
                    // gives fileAge 90,000,000 > 86,400,000, so the status becomes STALE and null
                    // is returned.
                    if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
                        // Older than maxAgeMillisecs or negative age (file time later
                        // than current time): ignore
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here; storing the result as currentPlaylist and
                        // broadcasting are left to onHandleIntent.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                } else if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // NOT_FOUND is later forwarded in the status extra of the PLAYLIST_NOT_LOADED
                // broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Reads state (stage) of last operation from persistent storage
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Returns UNKNOWN when nothing has been stored yet; a stored string that matches no enum
        // constant makes valueOf throw IllegalArgumentException.
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_LAST_PLAYLIST_STATE_NAME)) {
            status = PlaylistStatus.valueOf(settings.getString(PREF_LAST_PLAYLIST_STATE_NAME,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }


    /**
     * Lets other code choose the playlist that later expand and save requests act on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves current playlist to file on internal or external storage
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        // A null or empty name or a null playlist is reported as ERROR_SAVING without touching
        // storage.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            try {
                // Replaces storage with a loader wrapping the playlist; onDestroy checks for the
                // SAVING status so it does not mark this loader cancelled.
                storage = new Playlist.PlaylistLoader(playlist);
                if (storage != null) {
                    storage.save(this, fileName);
                    // SAVED is set and broadcast only when save returns without an IOException.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }
    /**
     * Saves state (stage) of the current operation to persistent storage
     */
    private void setStatus(final PlaylistStatus status) {
        // The field feeds the broadcasts of this instance, and the preference copy feeds the
        // static isLoading, isSaving and isExpanding checks.
        this.status = status;
        storeStatus(PREF_LAST_PLAYLIST_STATE_NAME, status);
    }

    /**
     * Broadcasts intent when playlist has been saved successfully
     */
    private void broadcastPlaylistSaved(String fileName) {
        Intent loadIntent = new Intent();
        loadIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadIntent.putExtra(Audio150929_PlaylistManager.EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(loadIntent);
    }

    /**
     * Saves variable to persistent storage
     */
    private void storeStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the stage is persisted before the worker
                // continues.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts intent about state or result of an operation
     */
    private void broadcastError(final String fileName, final String playlistTitle) {
        Intent loadIntent = new Intent();
        loadIntent.setAction(BROADCAST_ERROR);
        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status was set last, so callers call setStatus before broadcastError.
        loadIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            loadIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistTitle != null) {
            loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlistTitle);
        }
        localBroadcastManager.sendBroadcast(loadIntent);
    }

    public static String getActionPrefix() {
        return "com.seltatix.indiafmradios.Audio150929.PlaylistManager.";
    }

    static boolean isExpanding(ContextWrapper context){
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isLoading(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, so during an expand both
        // return true.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts depend on this instance, so none can be sent before onCreate.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is marked cancelled only outside a save; the expander is cancelled whenever
        // it is running or pending.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isRunning() || storage.isPending()) ) {
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The 86400000 default is 24 × 60 × 60 × 1000 ms; createLoadIntent always supplies
                // 0 instead.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
                    // Checked after loadPlaylist returns, so a cancel replaces whatever status
                    // loadPlaylist set; an expander cancelled by an earlier expand also counts.
                    if (cancelled || (storage != null && storage.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        // Store playlist
                        if (playlist != null) {
                            Intent loadIntent = new Intent();
                            loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on a successful load, before the
                            // broadcast goes out.
                            currentPlaylist = playlist;
                            loadIntent.putExtra(EXTRA_FILENAME, fileName);
                            loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(loadIntent);
                        }
                    } else {
                        // No playlist loaded
                        Intent loadIntent = new Intent();
                        loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left behind, for example STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        loadIntent.putExtra(EXTRA_STATUS, status.name());
                        loadIntent.putExtra(EXTRA_FILENAME, fileName);
                        localBroadcastManager.sendBroadcast(loadIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the static playlist, so a load must have succeeded or
                // setCurrentPlaylist been called first.
                Playlist playlistToExpand = currentPlaylist;
                final String playListTitle = playlistToExpand == null ? null : playlistToExpand.id;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // A missing extra yields resource id 0, which is then passed to
                    // getStringArray.
                    final int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null fileName passes the empty-string test: with the flag true,
                    // saveAfterExpanding is true and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before the build so a cancel can reach it; the
                            // new playlist keeps the id, owner, creator, info, annotation and
                            // image of the source and takes its tracks from the four arrays.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id,
                                    playlistToExpand.ownerClassName);
                            if (expander != null) {
                                final String[] fileNames = resources.getStringArray(filesArrayResId);
                                final String[] titles = resources.getStringArray(titlesArrayResId);
                                final String[] descriptions = resources.getStringArray(descriptionsArrayResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesArrayResId);
                                expander.creator = playlistToExpand.creator;
                                expander.info = playlistToExpand.info;
                                expander.annotation = playlistToExpand.annotation;
                                expander.image = playlistToExpand.image;
                                playlist = expander
                                        .addTracks(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during the build wins over any result the expander returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playListTitle);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Order is AudioService notification, then replacing currentPlaylist and
                        // broadcasting EXPANDED, then the optional save, so EXPANDED always
                        // precedes SAVED or a save error.
                        AudioService.onPlaylistExpanded(playlist);
                        // Store playlist
                        if (playlist != null) {
                            Intent expansionIntent = new Intent();
                            expansionIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expansionIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expansionIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(expansionIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playListTitle);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again or ERROR_SAVING; this earlier call records the
                // stage before the filename is checked.
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect while the worker is still busy with an earlier request.
            if (ACTION_CANCEL.equals(action)) {
                // Cancel loading and expanding
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy; the CANCEL intent is still queued by
                // super and ignored by onHandleIntent.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
