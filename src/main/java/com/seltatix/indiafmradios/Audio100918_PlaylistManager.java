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
 * Handles LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread. Each
 * status change is also written to shared preferences, so other components can read it through
 * getStatus() without binding to the service.
 */
public class Audio100918_PlaylistManager extends IntentService
{
    private static final String ACTION_LOAD = "com.seltatix.indiafmradios.Audio100918.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.seltatix.indiafmradios.Audio100918.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.seltatix.indiafmradios.Audio100918.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.seltatix.indiafmradios.Audio100918.PlaylistManager.action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED = "com.seltatix.indiafmradios.Audio100918.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.seltatix.indiafmradios.Audio100918.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.seltatix.indiafmradios.Audio100918.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.seltatix.indiafmradios.Audio100918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_ERROR = "com.seltatix.indiafmradios.Audio100918.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME";
    private static final String  EXTRA_PLAYLIST_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String  EXTRA_FILES_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.seltatix.indiafmradios.PlaylistManager.extra.STATUS";
    /**
     * This is static so the playlist outlives this service instance, which is destroyed whenever
     * its queue empties. It is replaced only after a successful load or expansion.
     */
    private static Playlist currentPlaylist;
    /**
     * The volatile fields are written on the worker thread and read on the main thread by
     * onStartCommand() and onDestroy().
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;

    public Audio100918_PlaylistManager() {
        super("Audio100918_PlaylistManager");
    } // end Audio100918_PlaylistManager()

    public static String getActionPrefix() {
        return "com.seltatix.indiafmradios.Audio100918.PlaylistManager.";
    } // end getActionPrefix()

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored string that is not a
     * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus automationManagerStatus = PlaylistStatus.UNKNOWN;

        // Get the shared preferences.
        SharedPreferences prefs = wrapper.getSharedPreferences("com.seltatix.indiafmradios.Audio100918.PlaylistManager",
                Context.MODE_PRIVATE);

        // Check whether the shared preferences exist and contain the desired shared preference key.
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            // Convert the String value of the STATUS preference into a PlaylistStatus value, and return that value.
            automationManagerStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        } // end if shared preferences exist and have the desired key

        return automationManagerStatus;
    } // end getStatus()

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    } // end setCurrentPlaylist()

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        // Determine whether we are loading or expanding by looking at the previously-stored value of the status of
        // the playlist manager.
        PlaylistStatus status = getStatus(wrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    } // end isLoadingOrExpanding()

    static boolean isExpanding(ContextWrapper wrapper) {
        // Determine whether we are expanding by looking at the previously-stored status of the playlist manager.
        PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.EXPANDING);
    } // end isExpanding()

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        // Determine whether we are saving or expanding by looking at the previously-stored status of the playlist
        // manager.
        PlaylistStatus status = getStatus(wrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    } // end isSavingOrExpanding()

    static Intent createLoadIntent(Context context, String filename) {
        // Create an Intent to load a playlist.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio100918_PlaylistManager.class);

        // Add the filename and the maximum playlist age (in milliseconds) to the Intent as extras.
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist(). An intent without
        // this extra gets the 86400000 ms default in onHandleIntent() instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    } // end createLoadIntent()

    /**
     * Returns null when the load is cancelled or stopped, the playlist is stale, or the file is
     * missing or unreadable. In each case the reason is left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Declare the return variable, which is the loaded playlist.
        Playlist playlist = null;

        // Create a playlist loader.
        loader = new Playlist.PlaylistLoader();

        // Check whether the loader was created successfully.
        if (loader != null) {
            try {
                // Get the current time as the start time for the load process.
                long startTime = System.currentTimeMillis();

                // Load the playlist.
                loader.load(this, filename);

                // Check whether the loading was cancelled or stopped.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Do not try to extract the playlist.
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } // end if loading was cancelled or stopped
                else {
                    // Get the age of the playlist.
                    long age = startTime - loader.timestamp;

                    // A negative age means the stored timestamp is later than the start time, and
                    // it is treated as stale too. For example, with a maximum of 86400000 ms (24
                    // h), a playlist saved 25 h ago has an age of 90000000 ms, so it is STALE and
                    // null is returned.
                    if ((maxAgeMillisecs > 0l) && ((age < 0l) || (age > maxAgeMillisecs))) {
                        // Save the status.
                        setStatus(PlaylistStatus.STALE);
                    } // end if playlist is too old
                    else {
                        // Extract the playlist.
                        playlist = loader.getPlaylist(this);

                        // Save the status.
                        setStatus(PlaylistStatus.FRESH);

                        // Notify the service that a playlist has been loaded.
                        AudioService.onPlaylistLoaded(playlist);
                    } // end else playlist is not too old
                } // end else loading was not cancelled
            } // end try
            catch (FileNotFoundException e) {
                // This catch must stay ahead of the IOException catch, because
                // FileNotFoundException is a subclass and would otherwise be reported as
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } // end catch
            catch (IOException e) {
                e.printStackTrace();
                // Save the status.
                setStatus(PlaylistStatus.ERROR_LOADING);
            } // end catch
        } // end if loader was created successfully

        return playlist;
    } // end loadPlaylist()

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename, or no playlist, is reported as ERROR_SAVING without touching
        // the file system.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        } // end if playlist and filename are not valid

        // Save the status.
        setStatus(PlaylistStatus.SAVING);

        // Create a playlist loader.
        loader = new Playlist.PlaylistLoader(playlist);

        // Stop if the loader was not created.
        if (loader == null) {
            return;
        } // end if loader was not created

        try {
            // Save the playlist.
            loader.save(this, filename);

            // Save the status.
            setStatus(PlaylistStatus.SAVED);

            // Broadcast that the playlist was saved.
            broadcastPlaylistSaved(filename);

            // Returning here keeps a successful save out of the error path below. That path is
            // reached only when save() throws.
            return;
        } // end try
        catch (IOException e) {
            e.printStackTrace();
        } // end catch

        // Save the status.
        setStatus(PlaylistStatus.ERROR_SAVING);

        // Broadcast the error.
        broadcastError(filename, null);
    } // end savePlaylist()

    /**
     * commit() writes synchronously on the worker thread, so a getStatus() call made after this
     * returns sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        // Get the shared preferences.
        SharedPreferences prefs = getSharedPreferences("com.seltatix.indiafmradios.Audio100918.PlaylistManager",
                Context.MODE_PRIVATE);

        // Check whether the shared preferences exist.
        if (prefs != null) {
            // Get the shared preferences editor.
            SharedPreferences.Editor editor = prefs.edit();

            // Check whether the shared preferences editor exists.
            if (editor != null) {
                // Store the status.
                editor.putString(key, status.name());

                // The boolean result of commit() is ignored, so a failed write leaves the previous
                // stored status in place.
                editor.commit();
            } // end if shared preferences editor exists
        } // end if shared preferences exist
    } // end saveStatus()

    /**
     * Keeps the field and the stored preference in step. Broadcasts read the field, so set the
     * status before broadcasting.
     */
    private void setStatus(PlaylistStatus status) {
        // Update the variable.
        this.status = status;

        // Save the status.
        saveStatus("STATUS", status);
    } // end setStatus()

    /**
     * EXTRA_STATUS carries the current status field, so callers must call setStatus() first. The
     * filename and playlist ID extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        // Create an intent that is to broadcast the fact that there was an error.
        Intent pmIntent = new Intent();
        pmIntent.setAction(ACTION_ERROR);
        pmIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add the enumerated playlist manager status.
        pmIntent.putExtra(EXTRA_STATUS, status.name());

        // Add the filename (if any) as an extra.
        if (filename != null) pmIntent.putExtra(EXTRA_FILENAME, filename);

        // Add the playlist ID (if any) as an extra.
        if (playlistID != null) pmIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);

        // Delivered only to receivers registered with LocalBroadcastManager in this process.
        broadcastManager.sendBroadcast(pmIntent);
    } // end broadcastError()

    private void broadcastPlaylistSaved(String filename) {
        // Create an intent that is to broadcast the fact that a playlist has been saved.
        Intent pmIntent = new Intent();
        pmIntent.setAction(ACTION_PLAYLIST_SAVED);
        pmIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add the filename as an extra.
        pmIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(pmIntent);
    } // end broadcastPlaylistSaved()

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    } // end getCurrentPlaylist()

    /**
     * broadcastManager must be set here, because every broadcast helper uses it and
     * onHandleIntent() only runs after onCreate().
     */
    @Override
    public void onCreate() {
        // Handle the actions that would normally be handled by onCreate().
        super.onCreate();

        // Get an instance of the LocalBroadcastManager.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    } // end onCreate()

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOADING is stored first so that isLoadingOrExpanding() reports true while the file
            // is being read.
            if (ACTION_LOAD.equals(action)) {
                // Set the initial status to loading.
                setStatus(PlaylistStatus.LOADING);

                // Extract the parameters from the intent.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is 24 hours, used when the intent carries no maximum age.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if ((filename != null) && (!("".equals(filename)))) {
                    // Load the playlist in the filename that was specified in the request.
                    Playlist p = loadPlaylist(filename, maxAgeMillisecs);

                    // A cancel request can arrive through onStartCommand() while loadPlaylist()
                    // runs. If the flag, the loader or the expander shows cancellation, the result
                    // is dropped.
                    if ((!cancelled) && ((loader == null) || (!loader.isCancelled())) &&
                            ((expander == null) || (!expander.isCancelled()))) {
                        // Set the current playlist to the loaded playlist.
                        if (p != null) {
                            // Broadcast that the playlist was loaded.
                            Intent pmIntent = new Intent();
                            pmIntent.setAction(ACTION_PLAYLIST_LOADED);
                            pmIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is assigned before sendBroadcast(), so a receiver
                            // calling getCurrentPlaylist() already sees the new playlist.
                            currentPlaylist = p;

                            // Add the filename of the loaded playlist.
                            pmIntent.putExtra(EXTRA_FILENAME, filename);

                            // Add the playlist ID of the loaded playlist.
                            pmIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);

                            broadcastManager.sendBroadcast(pmIntent);
                            return;
                        } // end if p is not null

                        // Broadcast that the playlist was not loaded.
                        Intent pmIntent = new Intent();
                        pmIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        pmIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status left by loadPlaylist() tells receivers why no playlist came
                        // back, for example STALE, NOT_FOUND or ERROR_LOADING.
                        pmIntent.putExtra(EXTRA_STATUS, status.name());
                        pmIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(pmIntent);
                        return;
                    } // end if loading was not cancelled and loading or expanding was not cancelled
                    else {
                        // Broadcast that the loading was cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } // end else if loading or expanding was cancelled
                } // end if filename is valid
                else {
                    // A missing or empty filename is rejected before any loader is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } // end else filename is not valid
            } // end if load action
            else{
                // Expands currentPlaylist using four string-array resource IDs taken from the
                // intent.
                if (ACTION_EXPAND.equals(action)) {
                    // Set the initial status to expanding.
                    setStatus(PlaylistStatus.EXPANDING);

                    // Get the current playlist.
                    Playlist p = currentPlaylist;

                    String playlistID;

                    // Declare local variables for parameters.
                    int filesResID, titlesResID, descriptionsResID, trackTypesResID;
                    String filename;
                    boolean saveAfterExpanding;

                    if (p != null) {
                        // Get the playlist ID so that it can be used to broadcast an error in case the playlist is not
                        // able to be expanded.
                        playlistID = p.id;

                        // Extract the parameters from the intent.
                        filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        filename = intent.getStringExtra(EXTRA_FILENAME);
                        // Saving happens only if the flag is set and the filename is not empty. A
                        // null filename passes this test, and savePlaylist() then reports
                        // ERROR_SAVING.
                        saveAfterExpanding = ((!("".equals(filename))) &&
                                (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
                    } // end if p is not null
                    else {
                        // There is no playlist to expand.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                        return;
                    } // end else p is null

                    Playlist expandedPlaylist = null;

                    if (cancelled) {
                        // Broadcast that the expansion was cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    } // end if expanding was cancelled
                    else if (p != null) {
                        // Get the resources so that they can be read.
                        Resources resources = getResources();

                        if (resources != null) {
                            // Create an expander.
                            expander = new Playlist.PlaylistExpander(p.id, p.ownerClassName);

                            // Check whether the expander was created successfully.
                            if (expander != null) {
                                String files[] = resources.getStringArray(filesResID);
                                String titles[] = resources.getStringArray(titlesResID);
                                String descriptions[] = resources.getStringArray(descriptionsResID);
                                String trackTypes[] = resources.getStringArray(trackTypesResID);
                                // The expander starts with only the id and name, so the remaining
                                // playlist metadata is copied across before expanding.
                                expander.type = p.type;
                                expander.source = p.source;
                                expander.comment = p.comment;
                                expander.options = p.options;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes);
                            } // end if expander is not null
                        } // end if resources are not null
                    } // end else if p is not null
                    // Cancellation from onStartCommand() or onDestroy() is checked after expand()
                    // returns, so a cancelled expansion is discarded even if it produced a
                    // playlist.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    } // end if expansion was cancelled
                    if (expandedPlaylist != null) {
                        // Save the status.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify the service that a playlist has been expanded.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Set the current playlist to the expanded playlist.
                        if (expandedPlaylist != null) {
                            // Broadcast that the playlist was expanded.
                            Intent pmIntent = new Intent();
                            pmIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            pmIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before the broadcast so receivers see the expanded playlist
                            // through getCurrentPlaylist().
                            currentPlaylist = expandedPlaylist;

                            // Add the playlist ID of the expanded playlist.
                            pmIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(pmIntent);
                        } // end if expanded playlist is not null

                        // Check whether the expanded playlist should be saved.
                        if (saveAfterExpanding) {
                            // Save the expanded playlist.
                            savePlaylist(expandedPlaylist, filename);
                        } // end if expanded playlist should be saved

                        return;
                    } // end if expanded playlist is not null
                    else {
                        // Save the status.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        // Broadcast the error.
                        broadcastError(null, playlistID);
                    } // end else if error occurred while expanding playlist

                    return;
                } // end if expand action
                else {
                    if (ACTION_SAVE.equals(action)) {
                        // Set the initial status to saving.
                        setStatus(PlaylistStatus.SAVING);

                        // Saves whatever currentPlaylist holds. A null playlist is reported as
                        // ERROR_SAVING by savePlaylist().
                        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                    } // end if save action
                    else if (ACTION_CANCEL.equals(action)) {
                        // Note that the status of the service will be handled by onStartCommand().
                    } // end if cancel action
                } // end else not expand action
            } // end else not load action
        } // end if intent is not null
    } // end onHandleIntent()

    @Override
    public void onDestroy() {
        // A loader in the middle of a save is not cancelled, so a file being written is not
        // interrupted when the service stops.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isPending()) || (loader.isRunning()))) {
            // Mark the loader as cancelled.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        } // end if not saving and the loader is pending or running

        if (expander != null) {
            // Check whether expansion is pending or running.
            if (expander.isPending() || (expander.isRunning())) {
                // Cancel the expansion.
                expander.cancel();
            } // end if expansion is pending or running
        } // end if expander is not null

        // Handle the actions that would normally be handled by onDestroy().
        super.onDestroy();
    } // end onDestroy()

    /**
     * Runs on the main thread before the intent is queued. A CANCEL therefore reaches the job
     * running on the worker thread instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Set the cancelled flag to true.
                cancelled = true;

                // Check whether a loader exists.
                if (loader != null) {
                    // Mark the loader as cancelled.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                } // end if a loader exists

                // Check whether an expander exists.
                if (expander != null) {
                    // Cancel the expansion.
                    expander.cancel();
                } // end if an expander exists

                // stopSelf() without a start ID stops the service even with intents still queued.
                // onDestroy() then cancels any remaining loader or expander.
                stopSelf();
            } // end if cancel action
        } // end if intent is not null

        // Handle the actions that would normally be handled by onStartCommand().
        return super.onStartCommand(intent, flags, startId);
    } // end onStartCommand()
}
