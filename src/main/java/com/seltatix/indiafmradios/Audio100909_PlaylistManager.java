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
 * An {@link IntentService} subclass for loading, expanding and saving playlists in the background.
 */
public class Audio100909_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and replaced as a side effect of broadcastLoaded, broadcastExpanded
     * and setCurrentPlaylist; EXPAND and SAVE work on whatever it holds when they start.
     */
    private static Playlist currentPlaylist;
    /**
     * The worker thread running onHandleIntent assigns these, and onStartCommand and onDestroy
     * read them on the main thread, so they are volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status;
    private volatile boolean cancelled;

    public Audio100909_PlaylistManager() {
        super("Audio100909_PlaylistManager");
        // Held in memory only; nothing is persisted until the first setStatus, so readStatus
        // returns UNKNOWN until then.
        status = PlaylistStatus.UNKNOWN;
    }
    static Intent createLoadIntent(Context context,
                                   String filename) {
        Intent intent = new Intent("com.seltatix.indiafmradios.Audio100909.PlaylistManager.action.LOAD", null, context,
                Audio100909_PlaylistManager.class);
        // Extras use the "PlaylistManager.extra." keys, which do not start with getActionPrefix().
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", filename);
        // ignore file age
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        // Sending 0 disables the age check; without this extra onHandleIntent falls back to
        // 86400000 ms (24 h).
        return intent;
    }


    /**
     * Called when starting the service
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called when destroying the service
     */
    @Override
    public void onDestroy() {
        // Skipped while saving because save() reuses the loader field as the writer, and marking
        // it cancelled would affect the write.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() ||
                expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles the load, expand and save requests.
     * @param intent the request
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.seltatix.indiafmradios.Audio100909.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME");
                // The default applies only when the extra is absent: a file written 25 h ago is
                // stale, one written 23 h ago loads.
                final long maxAgeMillis2 = intent.getLongExtra("com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // An empty or null name is rejected before a loader is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = load(filename, maxAgeMillis2);
                // Cancellation may arrive while reading, so it is checked after load() and wins
                // over any loaded result.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    broadcastLoaded(filename, playlist);
                } else {
                    // no usable file found
                    broadcastNotLoaded(filename);
                }
            } else if ("com.seltatix.indiafmradios.Audio100909.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken once into a local so the whole request works on one playlist even if the
                // static field is replaced meanwhile.
                final Playlist playlist2 = currentPlaylist;
                if (playlist2 != null) {
                    // Captured before expanding so error broadcasts carry the id of the playlist
                    // that was asked for.
                    String playlistId = playlist2.id;
                    Playlist newPlaylist = null;
                    // All four ids must be supplied; the default 0 is not a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename2 = intent.getStringExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME");
                    // True only when SAVE_AFTER_EXPANDING is set and the filename is not ""; a
                    // null filename still passes, and save() then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !("".equals(filename2) ||
                            !intent.getBooleanExtra("com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist2.id);
                        return;
                    } else if (playlist2 != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist2.id, playlist2.ownerClassName);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.category = playlist2.category;
                                expander.description = playlist2.description;
                                expander.genre = playlist2.genre;
                                expander.source = playlist2.source;
                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes);
                            }
                        }
                    }
                    // A cancel during expand() discards the result even though expand() returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        // Also makes newPlaylist the current playlist; EXPANDED is broadcast
                        // before the write, so a save failure follows as a separate ERROR
                        // broadcast.
                        broadcastExpanded(newPlaylist);
                        if (saveAfterExpanding) {
                            save(newPlaylist, filename2);
                        }
                    } else {
                        // unable to expand the current playlist
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                // Reached only when there was no current playlist to expand.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if ("com.seltatix.indiafmradios.Audio100909.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist5 = currentPlaylist;
                final String filename5 = intent.getStringExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME");
                // With no current playlist, save() reports ERROR_SAVING instead of writing.
                save(playlist5, filename5);
            } else if ("com.seltatix.indiafmradios.Audio100909.PlaylistManager.action.CANCEL".equals(action)) {
                // cancel handled in onStartCommand
            }
        }
    }

    /**
     * Load a playlist from a file.
     * @param filename the filename of the playlist to load
     * @param maxAgeMillis maximum age of the playlist file; an older file is
     *                     not loaded. A value of 0 or less disables the check
     */
    private Playlist load(final String filename,
                          final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled read returns null without changing the status; a failed one sets
                // ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // compute age of existing playlist and verify it is not too
                    // old
                    final long playlistAgeMillis =
                            (currentTimeMillis - loader.timestamp);
                    // A negative age means the stored timestamp is later than now; it is treated
                    // as stale as well. With maxAgeMillis <= 0 neither case is checked.
                    if (maxAgeMillis > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis)) {
                        // playlist file is too old
                        setStatus(PlaylistStatus.STALE);
                        // Still null here, so the caller broadcasts PLAYLIST_NOT_LOADED carrying
                        // STALE.
                        return playlist;
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e1) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e1) {
                e1.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Read a saved playlist {@link PlaylistStatus}.
     *
     * @param contextWrapper the context wrapper
     *
     * @return the playlist status value
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                "com.seltatix.indiafmradios.Audio100909.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                // The stored text must name a PlaylistStatus constant; valueOf throws
                // IllegalArgumentException for any other name.
                result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    public static String getActionPrefix()
    {
        // Common prefix of the action and broadcast names in this class.
        return "com.seltatix.indiafmradios.Audio100909.PlaylistManager.";
    }

    /**
     * set the Playlist
     * @param playlist the playlist
     */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * Save the playlist.
     * @param playlist the playlist to save
     * @param filename the filename to which the playlist should be saved
     */
    private void save(Playlist playlist, String filename) {
        if (playlist == null || filename == null ||
                "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Reuses the loader field, which is why onDestroy leaves it alone while the status is
        // SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Set status.
     * @param status the playlist status
     */
    private void setStatus(PlaylistStatus status) {
        // The field feeds broadcast extras; the persisted copy feeds the static is... checks
        // called from other components.
        this.status = status;
        writeStatus("STATUS", status);
    }

    /**
     * broadcast that playlist was saved
     * @param filename the file name
     */
    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.seltatix.indiafmradios.Audio100909.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Write the playlist manager's status.
     *
     * @param key   the status key identifying the field to write
     * @param value the status value
     */
    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = this.getSharedPreferences("com.seltatix.indiafmradios.Audio100909.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so a readStatus that follows sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * broadcast an error
     * @param filename filename, if any
     * @param playlistId playlist id, if any
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.seltatix.indiafmradios.Audio100909.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status at the time of the call, so callers must call setStatus before
        // broadcastError.
        broadcastIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * returns the current playlist
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return Audio100909_PlaylistManager.currentPlaylist;
    }

    /**
     * Is the playlist being expanded?
     *
     * @param contextWrapper the context wrapper
     *
     * @return true if the playlist is expanding
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Is the playlist currently being loaded or expanded?
     *
     * @param contextWrapper the context wrapper
     *
     * @return true if the playlist is currently being loaded or expanded
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Is the playlist currently being saved or expanded?
     *
     * @param contextWrapper the context wrapper
     *
     * @return true if the playlist is currently being saved or expanded
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * broadcast a playlist was expanded
     * @param playlist the expanded playlist
     */
    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.seltatix.indiafmradios.Audio100909.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Broadcasting is also what makes this the current playlist; nothing is sent for null.
            Audio100909_PlaylistManager.currentPlaylist = playlist;
            broadcastIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.PLAYLIST_ID",
                    playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * broadcast we tried and failed to load a playlist
     * @param filename filename of playlist
     */
    private void broadcastNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.seltatix.indiafmradios.Audio100909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Same rule as broadcastError: the status must already be set when this is called.
        broadcastIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Cancels loading or expansion of a playlist.
     */
    @Override
    public int onStartCommand(final Intent intent,
                              int flags,
                              int startId) {
        // Runs on the main thread while onHandleIntent may be busy on the worker, which lets a
        // CANCEL stop the request in progress instead of waiting in the queue.
        if (intent != null && "com.seltatix.indiafmradios.Audio100909.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // CANCEL is still queued to onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * broadcast that the playlist was loaded
     * @param filename filename of the playlist
     * @param playlist the loaded playlist
     */
    private void broadcastLoaded(String filename, Playlist playlist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.seltatix.indiafmradios.Audio100909.PlaylistManager.broadcast.PLAYLIST_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // playlist must not be null; the only caller checks this first.
        Audio100909_PlaylistManager.currentPlaylist = playlist;
        broadcastIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", filename);
        broadcastIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
