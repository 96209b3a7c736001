/*
 * Runs playlist loading, expansion and saving as queued background work, and reports each outcome
 * through local broadcasts. Callers start it with LOAD, EXPAND, SAVE or CANCEL intents.
 * onHandleIntent runs the first three one at a time on the worker thread. onStartCommand acts on
 * CANCEL at once on the main thread by flagging the service and cancelling the current loader or
 * expander. A static playlist is the shared state: a successful load or expansion replaces it
 * before broadcasting, and EXPAND and SAVE take their input from it. Each step's status is kept in
 * a volatile field and committed to a private SharedPreferences file, so the static readStatus
 * helpers can check progress from other components.
 */
package com.seltatix.indiafmradios;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.seltatix.indiafmradios.Playlist.PlaylistExpander;
import com.seltatix.indiafmradios.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio100910_PlaylistManager extends IntentService {

    /**
     * Name of the private SharedPreferences file that holds the persisted status; readStatus and
     * writeStatus both open it, so they must agree on this name.
     */
    private static final String STATUS_FILE = "com.seltatix.indiafmradios.Audio100910.PlaylistManager";

    /**
     * These constants are private, so receivers can rebuild the action strings from the public
     * actionPrefix(). They are only ever sent through LocalBroadcastManager.
     */
    private static final String BROADCAST_PLAYLIST_LOADED       = actionPrefix() + "broadcast.PLAYLIST_LOADED",
                                BROADCAST_PLAYLIST_EXPANDED     = actionPrefix() + "broadcast.PLAYLIST_EXPANDED",
                                BROADCAST_PLAYLIST_SAVED        = actionPrefix() + "broadcast.PLAYLIST_SAVED",
                                BROADCAST_PLAYLIST_NOT_LOADED   = actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
                                BROADCAST_ERROR                 = actionPrefix() + "broadcast.ERROR";

    /**
     * Public keys for outgoing broadcasts: STATUS carries a PlaylistStatus name, while FILENAME
     * and PLAYLIST_ID are added where they are known.
     */
    public final static String  EXTRA_STATUS                    = "com.seltatix.indiafmradios.PlaylistManager.extra.STATUS",
                                EXTRA_FILENAME                  = "com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME",
                                EXTRA_PLAYLIST_ID               = "com.seltatix.indiafmradios.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Command actions, matched against the intent action in onHandleIntent and onStartCommand.
     */
    private static final String LOAD                            = actionPrefix() + "action.LOAD",
                                CANCEL                          = actionPrefix() + "action.CANCEL",
                                SAVE                            = actionPrefix() + "action.SAVE",
                                EXPAND                          = actionPrefix() + "action.EXPAND";

    /**
     * Inputs for EXPAND (four array resource ids read with a default of 0, a save flag and a
     * filename) and for LOAD (the maximum age).
     */
    private static final String EXTRA_FILES_RES_ID              = "com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID",
                                EXTRA_TITLES_RES_ID             = "com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID",
                                EXTRA_DESCRIPTIONS_RES_ID       = "com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                EXTRA_TRACK_TYPES_RES_ID        = "com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                EXTRA_SAVE_AFTER_EXPANDING      = "com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                EXTRA_MAX_AGE_MILLISECS         = "com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String KEY_STATUS                      = "STATUS";

    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile.
     * broadcastNotLoaded and broadcastError send its current value, so setStatus must run before
     * them.
     */
    private volatile PlaylistStatus status                      = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * The latest loader and expander, kept so onStartCommand and onDestroy can cancel work running
     * on the worker thread; savePlaylist replaces loader too.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent in onStartCommand and never cleared in this class.
     */
    private volatile boolean cancelled;

    public static String actionPrefix(){return "com.seltatix.indiafmradios.Audio100910.PlaylistManager.";}

    /**
     * The EXPAND and SAVE commands read it as input, while setSharedPlaylist, broadcastLoaded and
     * broadcastExpanded replace it.
     */
    private static Playlist sharedPlaylist;

    public Audio100910_PlaylistManager() {
        super("Audio100910_PlaylistManager");

    }

    static void setSharedPlaylist(Playlist newPlaylist){sharedPlaylist = newPlaylist;}

    /**
     * Builds an explicit LOAD intent for this service. A max age of 0 turns off the staleness
     * check in loadPlaylist, whereas a LOAD intent lacking the extra gets one day.
     */
    static Intent createLoadIntent(final Context context, final String playlistFileName){
        final Intent loadPlaylist = new Intent(LOAD, null, context, Audio100910_PlaylistManager.class);
        loadPlaylist.putExtra(EXTRA_FILENAME, playlistFileName);
        loadPlaylist.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadPlaylist;
    }

    // Records the status in memory and in the shared preferences.
    private void setStatus(final PlaylistStatus newStatus) {
        this.status = newStatus;
        writeStatus(KEY_STATUS, newStatus);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method sends through this instance, and IntentService calls onCreate
        // before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Handles intents sent from {@link android.content.Context#startService(android.content.Intent)}.
     *
     * @param intent The value passed to {@link android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD.equals(action)) {
                // LOADING is persisted first, so isBusyLoading reports true while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty name fails at once with ERROR_LOADING; broadcastError then
                // omits the filename extra when it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist loaded = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a CANCEL that arrives during
                    // the load yields CANCELLED_LOADING and an error broadcast even if a playlist
                    // was read.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loaded != null) {
                        broadcastLoaded(loaded, filename);
                    } else {
                        // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING. It is ERROR_LOADING too if the loader reported a
                        // failure.
                        broadcastNotLoaded(filename);
                    }
                }
            } else if (EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The input is the shared playlist as it stands when this intent is handled; with
                // none, the final else reports ERROR_EXPANDING with no id.
                final Playlist original = sharedPlaylist;
                Playlist expanded = null;

                if (original != null) {
                    final String originalPlaylistId = original.id;

                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                              titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                              descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                              trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // Only want to write the expanded playlist if the user requested a save
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // The save flag defaults to false, so an EXPAND intent only expands unless it
                    // asks otherwise.
                    final boolean saveAfter =  !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A CANCEL handled before this point stops the expansion before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    } else if (original != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new PlaylistExpander(original.id, original.ownerClassName);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
                                // Carry the original playlist's state over to the expansion
                                expander.currentIndex = original.getCurrentIndex();
                                expander.position = original.position;
                                expander.shuffle = original.shuffle;
                                expander.repeat = original.repeat;
                                expanded = expander.addTracks(files, titles, descriptions, trackTypeStrings).build();
                            }
                        }
                    }

                    // As in LOAD, cancellation outranks a built result; originalPlaylistId was
                    // captured earlier so the error names the source playlist.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        // Set shared playlist to the new (expanded playlist)
                        broadcastExpanded(expanded);
                        // The save runs after the expanded broadcast, so receivers learn of the
                        // expansion first, and a separate saved or error broadcast follows.
                        if (saveAfter) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist toSave = sharedPlaylist;
                // The shared playlist is saved as it is when this intent runs; a null playlist or
                // an empty name ends in ERROR_SAVING.
                savePlaylist(toSave, filename);
            } else if (CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Loads the playlist from the given file. When maxAgeMillis is positive,
     * a playlist older than that is reported as stale and not returned.
     * @param maxAgeMillis
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis)
    {
        Playlist ret = null;

        loader = new PlaylistLoader();
        if (loader != null)
        {
            try {
                // The time is taken before the load, so the age is measured from when loading
                // began.
                final long then = System.currentTimeMillis();
                loader.load(this, fileName);
                // On a cancelled or failed load the status records that outcome and null is returned.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with maxAgeMillis of one day (86,400,000) and a timestamp
                    // 90,000,000 ms before then, the age exceeds the limit and STALE is set. A
                    // negative age, meaning a timestamp later than then, counts as stale too, and
                    // a maxAgeMillis of 0 or less skips the check.
                    final long playlistAge = then - loader.timestamp;
                    if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // This is the only path that returns a playlist; AudioService is notified
                        // before the caller broadcasts it.
                        ret = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(ret);
                    }
                } else {
                    setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return ret;
    }

    private void savePlaylist(final Playlist toSave, final String fileName)
    {
        if (toSave != null && fileName!= null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field lets a CANCEL mark this save cancelled. onDestroy leaves
            // it alone while the status is SAVING.
            loader = new PlaylistLoader(toSave);

            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                // Returning here skips the error path below.
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on a null playlist, a null or empty name, or an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    static Playlist getSharedPlaylist(){
        return sharedPlaylist;
    }

    /**
     * Reads the status persisted by writeStatus, or UNKNOWN if none was ever stored. valueOf
     * throws IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(final ContextWrapper cw){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = cw.getSharedPreferences(STATUS_FILE, MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS))
        {
            status=PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(final ContextWrapper cw){
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as busy for both loading and saving, and an expansion can end in a save.
     */
    static boolean isBusyLoading(final ContextWrapper cw){
        PlaylistStatus current = readStatus(cw);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isBusySaving(final ContextWrapper cw){
        PlaylistStatus current = readStatus(cw);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    private void writeStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(STATUS_FILE, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit() writes synchronously, so readStatus in another component sees the new
                // value once setStatus returns.
                edit.commit();
            }
        }
    }

    private void broadcastLoaded(final Playlist loaded, final String filename)
    {
        if (loaded != null) {
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The shared playlist is replaced before sending, so receivers calling
            // getSharedPlaylist get the one named by the id extra.
            sharedPlaylist = loaded;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastExpanded(final Playlist expanded)
    {
        if (expanded != null) {
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            sharedPlaylist = expanded;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastNotLoaded(final String filename)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status loadPlaylist left, which tells receivers why nothing was loaded.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(final String filename)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(final String filename, final String playlistId)
    {
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_ERROR);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_STATUS, status.name());
            // Null values are left out, so receivers must treat both extras as optional.
            if (filename != null) {broadcast.putExtra(EXTRA_FILENAME, filename);}
            if (playlistId != null) {broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);}
            broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left running. Otherwise a load or save still in
        // progress is marked cancelled so the worker's checks see it.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())){
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isExpanding())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is acted on here on the main thread, because onHandleIntent would reach it
            // only after the current job finished.
            if (CANCEL.equals(action)){
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The intent still goes to super, which queues it, and onHandleIntent ignores CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
