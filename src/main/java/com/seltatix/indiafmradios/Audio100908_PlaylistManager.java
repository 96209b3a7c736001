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
 * An {@link android.app.IntentService} subclass for loading, saving, and expanding
 * {@link Playlist}s in a background thread.
 * </p>
 * Supported actions:
 *
 * action LOAD
 * ----------
 * Loads a {@link Playlist} from a playlist file.
 * When the playlist has been loaded, it is stored statically as "current playlist".
 * A "playlist loaded" or "playlist not loaded" broadcast is also sent.
 * Parameters for this action:
 * PlaylistManager.extra.FILENAME:
 *   The name of the playlist file to load.
 * PlaylistManager.extra.MAX_AGE_MILLISECS:
 *   Maximum allowed age (in milliseconds) of the playlist.
 *   If the playlist is older, its status becomes STALE and it is not loaded,
 *   otherwise it gets loaded and its status becomes FRESH.
 * </p>
 * action SAVE
 * ------------
 * Saves the current playlist to a playlist file.
 * Parameters for this action:
 * PlaylistManager.extra.FILENAME:
 *   The name of the playlist file to create.
 * </p>
 * action EXPAND
 * -------------
 * Expands the current playlist with the items given in string array resources,
 * and optionally saves the expanded playlist to a playlist file.
 * After expansion, the current playlist is replaced by the expanded playlist.
 * Parameters for this action:
 * PlaylistManager.extra.FILES_RES_ID:
 *   The string array resource ID of the file names.
 * PlaylistManager.extra.TITLES_RES_ID:
 *   The string array resource ID of the file titles.
 * PlaylistManager.extra.DESCRIPTIONS_RES_ID:
 *   The string array resource ID of the file descriptions.
 * PlaylistManager.extra.TRACK_TYPES_RES_ID:
 *   The string array resource ID of the track types.
 * PlaylistManager.extra.FILENAME:
 *   The name of the expanded playlist file to create, after expansion.
 *   If empty, don't save the expanded playlist.
 * PlaylistManager.extra.SAVE_AFTER_EXPANDING:
 *   Whether to save the expanded playlist.
 * </p>
 * action CANCEL
 * -------------
 * Cancels the running action and stops the service.
 * </p>
 * The results of the actions are sent as local broadcasts.
 */
public class Audio100908_PlaylistManager extends IntentService
{
    /**
     * Creates the IntentService, naming its worker thread.
     */
    public Audio100908_PlaylistManager()
    {
        // IntentService runs onHandleIntent() for each queued intent one at a time on this worker
        // thread, so actions never overlap; the name only labels the thread.
        super("Audio100908_PlaylistManager");
    }

    // Actions supported
    /**
     * Loads a {@link Playlist} from a playlist file.
     */
    private static final String ACTION_LOAD = "com.seltatix.indiafmradios.Audio100908.PlaylistManager.action.LOAD";
    /**
     * Expands the current {@link Playlist}, replaces the static "current playlist"
     * with the expanded one and optionally saves it to a playlist file.
     */
    public static final String ACTION_EXPAND = "com.seltatix.indiafmradios.Audio100908.PlaylistManager.action.EXPAND";
    /**
     * Saves currentPlaylist to the file named in EXTRA_FILENAME; a null or empty name, or no
     * current playlist, ends in ERROR_SAVING.
     */
    private static final String ACTION_SAVE = "com.seltatix.indiafmradios.Audio100908.PlaylistManager.action.SAVE";
    /**
     * Cancels the current action being executed by PlaylistManager.
     */
    public static final String ACTION_CANCEL = "com.seltatix.indiafmradios.Audio100908.PlaylistManager.action.CANCEL";

    // Extras used in actions:
    // When loading a playlist:
    /**
     * Defines the name of the playlist file to load.
     */
    static final String EXTRA_FILENAME = "com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME";
    /**
     * Defines the maximum allowed age of the playlist to load.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // When expanding a playlist:
    /**
     * The string array resource ID of the file names.
     */
    static final String EXTRA_FILES_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID";
    /**
     * The string array resource ID of the file titles.
     */
    static final String EXTRA_TITLES_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * The string array resource ID of the file descriptions.
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * The string array resource ID of the file track types.
     */
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Save playlist after expanding.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Extras used in resulting broadcasts:
    /**
     * The playlist ID attached to broadcast messages,
     * after a successful loading or expansion or when an error occurs expanding a playlist.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * The filename attached to broadcast messages
     * when a playlist is loaded, not loaded, saved or an error occurs.
     */
    public static final String EXTRA_FILENAME_BCK = "com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME";
    /**
     * The current status when an error occurs or a playlist is not loaded.
     */
    public static final String EXTRA_STATUS = "com.seltatix.indiafmradios.PlaylistManager.extra.STATUS";

    /**
     * readStatus() falls back to this same value when nothing is stored. Each new service instance
     * starts here in memory, while the saved preference keeps the last committed value.
     */
    static final PlaylistStatus DEFAULT_STATUS = PlaylistStatus.UNKNOWN;
    /**
     * The current status of PlaylistManager.
     * </p>
     * It gets saved to preferences on change of status.
     */
    private volatile PlaylistStatus status = DEFAULT_STATUS;

    /**
     * The currently loaded playlist, or the expanded playlist if it was expanded.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Loads or saves a playlist file.
     */
    private volatile Playlist.PlaylistLoader playlistLoader = null;

    /**
     * Used to expand a playlist to another playlist with more items.
     */
    private volatile Playlist.PlaylistExpander playlistExpander = null;

    /**
     * The local broadcast manager, used to send local broadcasts.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager = null;

    /**
     * Set when a CANCEL action is received.
     */
    private volatile boolean cancelled = false;

    /**
     * Creates an {@link Intent} to load the playlist from a playlist file.
     * </p>
     * The intent has the action ACTION_LOAD with EXTRA_FILENAME specified,
     * and no limit on the age of the playlist (MAX_AGE_MILLISECS = 0).
     *
     * @param context  The {@link Context} to use.
     * @param filename The file name of the playlist file to load.
     * @return The playlist loading intent.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // No data URI; the explicit component class routes the intent to this service.
        Intent loadIntent = new Intent(ACTION_LOAD, null /*uri*/,
                                       context, Audio100908_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns off the age check in loadPlaylist(). Leaving the extra out would instead apply
        // the one-day default read in onHandleIntent().
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * In the background thread, loads the playlist file.
     * <p/>
     * In the UI thread, this method must not be called.
     *
     * @param filename           The playlist filename.
     * @param freshnessPeriodMsc The maximum allowed age of the playlist, in milliseconds.
     *                           The age of a playlist is defined as the difference between
     *                           the current time and its load time.
     *                           Zero value means no limit.
     * @return The newly loaded playlist, null if any error or problem was encountered
     * -OR- null if the playlist is stale.
     */
    private Playlist loadPlaylist(final String filename, final long freshnessPeriodMsc)
    {
        // A new loader for each call. onDestroy() and onStartCommand() reach it through this
        // volatile field to cancel it from the main thread.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) return null;

        Playlist playlist = null;
        try
        {
            // Taken before open(), so time spent opening does not add to the age. Example: file
            // time 1,000,000, now 1,500,000, limit 300,000 gives age 500,000 > 300,000, so STALE.
            final long loadTimeMsc = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            // A cancelled open returns null without touching status, which stays at the caller's
            // LOADING; a failed one sets ERROR_LOADING.
            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
            {
                final long playlistAgeMsc = loadTimeMsc - playlistLoader.timestamp;
                // Check if the playlist is still fresh
                if (freshnessPeriodMsc > 0
                    && (playlistAgeMsc < 0 || playlistAgeMsc > freshnessPeriodMsc))
                {
                    // A negative age (file time ahead of the clock) also counts as stale. Nothing
                    // is read and null is returned, leaving STALE for the NOT_LOADED broadcast.
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // FRESH is committed before AudioService is told, and before onHandleIntent()
                // replaces currentPlaylist.
                AudioService.onPlaylistLoaded(playlist);
            }
            else if (playlistLoader.hasFailed())
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch (FileNotFoundException e)
        {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // report NOT_FOUND apart from other read errors.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Gets the current status of the PlaylistManager.
     *
     * @param anyContext The Context to use when reading from the PlaylistManager
     *                   preferences.
     * @return The status for the PlaylistManager, or
     * 'UNKNOWN' status if there is no status saved in the PlaylistManager preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper anyContext)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Must equal the file name in saveStatus(). This lets callers without a service instance
        // see the status the service last saved.
        final String PLAYLIST_MANAGER_STATUS_FILE =
            "com.seltatix.indiafmradios.Audio100908.PlaylistManager";
        SharedPreferences settings = anyContext.getSharedPreferences(PLAYLIST_MANAGER_STATUS_FILE, MODE_PRIVATE);
        if (settings != null)
        {
            String s = settings.contains("STATUS") ?
                       settings.getString("STATUS", PlaylistStatus.UNKNOWN.name())
                                                   : PlaylistStatus.UNKNOWN.name();
            // saveStatus() stores value.name(), which valueOf() maps back. Any other stored string
            // makes valueOf() throw IllegalArgumentException.
            status = PlaylistStatus.valueOf(s);
        }
        return status;
    }

    /**
     * Gets the prefix used by PlaylistManager.
     *
     * @return The prefix.
     */
    public static String getPrefix()
    {
        // Matches the start of the action and broadcast strings, e.g.
        // "...PlaylistManager.broadcast.ERROR". The extras use a different prefix without
        // "Audio100908".
        return "com.seltatix.indiafmradios.Audio100908.PlaylistManager.";
    }

    /**
     * Gets the current playlist in use by PlaylistManager.
     *
     * @return The current playlist, may be null.
     */
    static Playlist getCurrentPlaylist()
    {
        // Static, so the playlist outlives the service instance, which IntentService stops once
        // its queue is empty.
        return currentPlaylist;
    }

    /**
     * Sets the current playlist in use by PlaylistManager.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to a playlist file.
     *
     * @param playlist The playlist to save.
     * @param fileName The filename of the playlist to save.
     */
    private void savePlaylist(Playlist playlist, final String fileName)
    {
        // A null playlist covers SAVE before any LOAD or EXPAND. The error broadcast then carries
        // ERROR_SAVING and the filename, if one was given.
        if (playlist == null || fileName == null || "".equals(fileName))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // Replaces any loader left from an earlier LOAD, so a later CANCEL or onDestroy() targets
        // this save.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) return;
        try
        {
            playlistLoader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Sets the status of the PlaylistManager and saves the status to preferences.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        // The field is set before any broadcast that follows, so broadcastError() and the
        // NOT_LOADED intent carry the new value.
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    /**
     * Broadcast a PLAYLIST_SAVED local broadcast intent, to notify other components that the playlist
     * have finished saving to a file.
     *
     * @param filename The filename of the playlist that got saved.
     */
    private void broadcastPlaylistSaved(final String filename)
    {
        Intent playlistLoadedIntent = new Intent();
        playlistLoadedIntent.setAction("com.seltatix.indiafmradios.Audio100908.PlaylistManager.broadcast.PLAYLIST_SAVED");
        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // EXTRA_FILENAME_BCK has the same key string as EXTRA_FILENAME, so receivers can read the
        // name under either constant.
        playlistLoadedIntent.putExtra(Audio100908_PlaylistManager.EXTRA_FILENAME_BCK, filename);
        broadcastManager.sendBroadcast(playlistLoadedIntent);
    }

    /**
     * Saves a single PlaylistManager status value
     * to the preferences file for PlaylistManager.
     *
     * @param key   The name key associated with the value to be saved.
     * @param value The status to be saved.
     */
    private void saveStatus(final String key,
                            PlaylistStatus value)
    {
        final String PLAYLIST_STATUS_FILE =
            "com.seltatix.indiafmradios.Audio100908.PlaylistManager";
        // Must match the file name in readStatus(), or the static status checks would never see
        // these writes.
        SharedPreferences settings = getSharedPreferences(PLAYLIST_STATUS_FILE, MODE_PRIVATE);
        if (settings == null) return;
        final SharedPreferences.Editor editor = settings.edit();
        if (editor == null) return;
        editor.putString(key, value.name());
        // commit() writes synchronously, so a readStatus() right after sees the value. Every
        // caller of setStatus() runs on the worker thread, never the UI thread.
        editor.commit();
    }

    /**
     * Broadcast an ERROR local broadcast intent, when an error has occurred in any PlaylistManager
     * operation.
     */
    private void broadcastError(final String filename, final String playlistID)
    {
        Intent intent = new Intent();
        intent.setAction("com.seltatix.indiafmradios.Audio100908.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status set just before this call, e.g. ERROR_SAVING or CANCELLED_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME_BCK, filename);
        if (playlistID != null)
            intent.putExtra(Audio100908_PlaylistManager.EXTRA_PLAYLIST_ID, playlistID);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Checks to see if any playlist expansion is in progress.
     *
     * @param anyContext The Context to use when reading from the PlaylistManager
     *                   preferences.
     * @return True if a playlist expansion is in progress, False otherwise.
     */
    static boolean isExpanding(ContextWrapper anyContext)
    {
        // Reads the saved status, not the service field, so it needs no service instance and
        // reports whatever was last committed.
        return readStatus(anyContext) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks to see if any playlist loading or expansion is in progress.
     *
     * @param anyContext The Context to use when reading from the PlaylistManager
     *                   preferences.
     * @return True if a playlist loading or expansion is in progress, False otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper anyContext)
    {
        PlaylistStatus st = readStatus(anyContext);
        return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks to see if any playlist saving or expansion is in progress.
     *
     * @param anyContext The Context to use when reading from the PlaylistManager
     *                   preferences.
     * @return True if a playlist saving or expansion is in progress, False otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper anyContext)
    {
        PlaylistStatus st = readStatus(anyContext);
        return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
    }

    /**
     * Called when the service is created. Gets the local broadcast manager.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must be set before any broadcast. IntentService calls onCreate() before it hands any
        // intent to the worker thread.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called when the service is destroyed. Cancels any running loading or expansion.
     */
    @Override
    public void onDestroy()
    {
        // While SAVING, the loader is left as is, so only a load in progress is marked cancelled.
        if (status != PlaylistStatus.SAVING)
        {
            // Mark a running loader as cancelled.
            if (playlistLoader != null
                && (playlistLoader.isRunning()
                    || playlistLoader.isPending()))
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null
            && (playlistExpander.isRunning()
                || playlistExpander.isPending()))
        {
            playlistExpander.cancel();
        }

        // Called last: IntentService quits its worker looper here, and intents still queued are
        // dropped.
        super.onDestroy();
    }

    /**
     * Called for each start command made to PlaylistManager using startService(Intent intent).
     * The CANCEL action is handled here directly, everything is passed on to
     * the IntentService implementation, which sends the Intent to onHandleIntent().
     *
     * @param intent  The {@link Intent} to use to execute the PlaylistManager command.
     * @param flags   Additional data about the request.
     * @param startId A unique integer ID representing this specific request to start.
     * @return An integer that indicates how to behave if the service is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread, ahead of the queue. If CANCEL went through onHandleIntent(), it
        // would act only after the running action finished.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // Volatile, because onHandleIntent() reads it on the worker thread after loading
                // and before expanding.
                cancelled = true;

                // Mark the loader as cancelled.
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (playlistExpander != null)
                    playlistExpander.cancel();

                // stopSelf() with no start ID stops the service even if intents are still queued.
                stopSelf();
            }
        }
        // CANCEL is still passed to super and reaches onHandleIntent(), which ignores it.
        return (super.onStartCommand(intent, flags, startId));
    }

    /**
     * Handles each command sent to PlaylistManager using startService(Intent intent).
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
            // LOADING is committed first, so isLoadingOrExpanding() reports true while the file is
            // read.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Default maximum age: one day
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                             86400000L);
            // A missing or empty name fails before any file access.
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Checked after loadPlaylist() returns, so a cancel during loading discards any result
            // and leaves currentPlaylist unchanged.
            if (cancelled
                || (playlistLoader != null
                    && playlistLoader.isCancelled())
                || (playlistExpander != null
                    && playlistExpander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null)
            {
                // After loading a playlist, broadcast a "PLAYLIST_LOADED"
                // local intent, to notify other application components.
                if (playlist != null)
                {
                    Intent playlistLoadedIntent = new Intent();
                    playlistLoadedIntent.setAction("com.seltatix.indiafmradios.Audio100908.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast, so receivers calling getCurrentPlaylist() see the
                    // new playlist.
                    currentPlaylist = playlist;
                    playlistLoadedIntent.putExtra(Audio100908_PlaylistManager.EXTRA_FILENAME_BCK,
                                                  filename);
                    playlistLoadedIntent.putExtra(Audio100908_PlaylistManager.EXTRA_PLAYLIST_ID,
                                                  playlist.id);
                    broadcastManager.sendBroadcast(playlistLoadedIntent);
                }
            }
            else
            {
                final Intent playlistNotLoadedIntent = new Intent();
                playlistNotLoadedIntent.setAction("com.seltatix.indiafmradios.Audio100908.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
                playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                playlistNotLoadedIntent.putExtra(EXTRA_FILENAME_BCK,
                                                 filename);
                broadcastManager.sendBroadcast(playlistNotLoadedIntent);
            }
        }
        else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist playlist = currentPlaylist;
            // EXPAND works only on a playlist already loaded or expanded in this process, since
            // currentPlaylist is static memory.
            if (playlist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Kept for the cancel and error broadcasts, which name the playlist that was to be
            // expanded.
            final String existingPlaylistID = playlist.id;

            // Read resource IDs from intent
            final int filesResID =
                intent.getIntExtra(EXTRA_FILES_RES_ID,
                                   0);
            // Each resource ID defaults to 0 when its extra is absent.
            final int titlesResID =
                intent.getIntExtra(EXTRA_TITLES_RES_ID,
                                   0);
            final int descriptionsResID =
                intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                                   0);
            final int trackTypesResID =
                intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                                   0);

            // Get the file name to save the expanded playlist to
            String afterExpandFilename =
                intent.getStringExtra(EXTRA_FILENAME);

            // Should save playlist after expanding? Default is false (not saving).
            boolean shouldSave = false;
            // Only the empty string turns saving off here. A null name with the flag set reaches
            // savePlaylist(), which reports ERROR_SAVING.
            if (!"".equals(afterExpandFilename))
                shouldSave =
                    intent.getBooleanExtra(Audio100908_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
                                           false);

            Playlist expandedPlaylist = null;

            // A CANCEL that arrived before this point skips the expansion.
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
            // Expand the playlist if not cancelled.
            else if (playlist != null)
            {
                Resources res = getResources();
                if (res != null)
                {
                    // The expander gets only the original id and owner; the lines below copy the
                    // rest of the metadata.
                    playlistExpander =
                        new Playlist.PlaylistExpander(playlist.id, playlist.ownerClassName);
                    if (playlistExpander != null)
                    {
                        final String[] FILES;
                        final String[] TITLES;
                        final String[] DESCRIPTIONS;
                        final String[] TRACK_TYPES;
                        // getStringArray() throws Resources.NotFoundException if an ID, including
                        // the 0 default, names no string array resource.
                        FILES = res.getStringArray(filesResID);
                        TITLES = res.getStringArray(titlesResID);
                        DESCRIPTIONS = res.getStringArray(descriptionsResID);
                        TRACK_TYPES = res.getStringArray(trackTypesResID);
                        playlistExpander.author = playlist.author;
                        playlistExpander.description = playlist.description;
                        playlistExpander.genre = playlist.genre;
                        playlistExpander.imageUrl = playlist.imageUrl;
                        expandedPlaylist = playlistExpander.addTracks(FILES,
                                                                     TITLES,
                                                                     DESCRIPTIONS,
                                                                     TRACK_TYPES).build();
                    }
                }
            }

            // Cancellation is checked before the result, so a cancelled expansion reports
            // CANCELLED_EXPANDING even if it returned a playlist.
            if (playlistExpander != null
                && playlistExpander.isCancelled())
            {
                // Playlist expansion was interrupted.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, existingPlaylistID);
            }
            else if (expandedPlaylist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService
                    .onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null)
                {
                    // After expanding a playlist, broadcast a "PLAYLIST_EXPANDED"
                    // local intent, to notify other application components.
                    Intent playlistExpandedIntent = new Intent();
                    playlistExpandedIntent.setAction("com.seltatix.indiafmradios.Audio100908.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast, so receivers read the expanded playlist
                    // through getCurrentPlaylist().
                    currentPlaylist = expandedPlaylist;
                    playlistExpandedIntent.putExtra(Audio100908_PlaylistManager.EXTRA_PLAYLIST_ID,
                                                    expandedPlaylist.id);
                    broadcastManager.sendBroadcast(playlistExpandedIntent);
                }
                // Runs after the EXPANDED broadcast, so the save's own status and its SAVED or
                // ERROR broadcast follow it.
                if (shouldSave)
                {
                    savePlaylist(expandedPlaylist, afterExpandFilename);
                }
            }
            else
            {
                // Expanded playlist is null, indicating an error or cancellation.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, existingPlaylistID);
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            // savePlaylist() sets SAVING again itself unless its inputs are rejected.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // ACTION_CANCEL is processed in onStartCommand().
        }
    }
}
