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
 * An IntentService that loads, expands and saves playlists.
 */
public class Audio100911_PlaylistManager extends IntentService {
    // Loads and saves playlists.
    private volatile Playlist.PlaylistLoader loader;
    // Expands the currently loaded Playlist.
    private volatile Playlist.PlaylistExpander expander;
    
    // The playlist to use for the next time PLAY is issued.
    private static Playlist currentPlaylist;
    // For sending broadcasts to local activities.
    private LocalBroadcastManager broadcastManager;
    // Processing has been cancelled.
    private volatile boolean cancelled;
    // Where we are in the loading up process.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Creates the service with the name of its worker thread.
     */
    public Audio100911_PlaylistManager() {
        // IntentService handles each intent on one worker thread named here, one at a time and in
        // arrival order, so LOAD, EXPAND and SAVE never overlap within an instance.
        super("Audio100911_PlaylistManager");
    }
    
    /**
     * Creates an intent used to load a playlist.
     * 
     * @param context The current context we are in.
     * @param filename The filename of the playlist to load.
     * @return An Intent that has been set up to send to this IntentService.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The max age of 0 set below accepts a playlist of any age. Without this extra,
        // onHandleIntent falls back to one day.
        Intent loadIntent
            = new Intent("com.seltatix.indiafmradios.Audio100911.PlaylistManager.action.LOAD", null,
                         context, Audio100911_PlaylistManager.class);
        loadIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /**
     * Loads a playlist from a file.
     * 
     * @param filename The filename of the playlist to load.
     * @param maxAge How stale to allow the playlist to be (0 or less allows any age).
     * @return The loaded playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Returns null when the load is cancelled, fails, finds no file or is too old. The status
        // set here tells those cases apart for the broadcast that follows.
        Playlist playlist = null;
        
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so a slow load does not make the file look
                // older.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loading wasn't cancelled and there wasn't an error.
                if ((!loader.isCancelled()) && (!loader.hasFailed())) {
                    long age = now - loader.timestamp;
                    // Age is measured from the loader's timestamp. With maxAge 86400000 (24 h), a
                    // file stamped 2 h ago (age 7200000) is accepted. A future timestamp gives a
                    // negative age and counts as STALE, unless maxAge is 0 or less.
                    if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist here, before onHandleIntent sends
                        // the PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE); 
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException one because FileNotFoundException is
                // a subclass; Java rejects it in the other order.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status of the playlist manager.
     * 
     * @param contextWrapper Context for reading the status.
     * @return The status.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // When nothing is stored, the result is UNKNOWN. A stored name that matches no
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        // This must be the same preferences file that putStatus writes, so that other components
        // can read the service's status.
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
                "com.seltatix.indiafmradios.Audio100911.PlaylistManager", MODE_PRIVATE);
        // Prefs may be null.
        if (sharedPrefs != null) {
            if (sharedPrefs.contains("STATUS")) {
                status
                    = PlaylistStatus.valueOf(
                                            sharedPrefs.getString(
                                                                 "STATUS",
                                                                 PlaylistStatus.UNKNOWN.name()));
            }
        }
    
        return status;
    }

    /**
     * @return The prefix used for intent actions.
     */
    public static String getPrefix() {
        // Action and broadcast names start with this prefix. Extra keys use a different one,
        // without "Audio100911".
        return "com.seltatix.indiafmradios.Audio100911.PlaylistManager.";
    }

    /**
     * Sets the current playlist.
     * 
     * @param playlist The playlist to use for the next play button press.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // The field is static, so a later service instance and the EXPAND and SAVE actions all see
        // this playlist.
        Audio100911_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves a playlist to file.
     * 
     * @param playlist The playlist to be saved.
     * @param filename The filename of the file to save the playlist to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set before the save starts, so onDestroy leaves the loader running instead
            // of cancelling it.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here skips the error status and broadcast below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the status of the playlist manager.
     * 
     * @param status The new status.
     */
    private void setStatus(PlaylistStatus status) {
        // The field feeds the STATUS extra of broadcasts. The persisted copy is what the static
        // readStatus sees from other components.
        this.status = status;
        putStatus("STATUS", status);
    }

    /**
     * Broadcasts the intent that the playlist has been saved.
     * 
     * @param filename The filename that the playlist was saved into.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.seltatix.indiafmradios.Audio100911.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Puts status.
     * 
     * @param key The key of the status.
     * @param status The status.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(
                "com.seltatix.indiafmradios.Audio100911.PlaylistManager", MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor edit = sharedPrefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit writes synchronously on this worker thread, so a readStatus call right
                // after sees the new value.
                edit.commit();
            }
        }
    }

    /**
     * Broadcasts the intent that an error has occurred.
     * 
     * @param filename The filename of the playlist, if any.
     * @param playlistId The id of the playlist concerned, if any.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.seltatix.indiafmradios.Audio100911.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the error status first; receivers read it here to tell which step failed.
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * @return The playlist to use for the next time PLAY is issued.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Checks whether the playlist is currently being expanded.
     * 
     * @param contextWrapper Context for reading the status.
     * @return Whether the playlist is currently being expanded.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks whether the playlist is currently being loaded or expanded.
     * 
     * @param contextWrapper Context for reading the status.
     * @return Whether the playlist is currently being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ( status == PlaylistStatus.LOADING ) ||
               ( status == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks whether the playlist is currently being saved or expanded.
     * 
     * @param contextWrapper Context for reading the status.
     * @return Whether the playlist is currently being saved or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ( status == PlaylistStatus.SAVING) ||
        ( status == PlaylistStatus.EXPANDING);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.IntentService#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        
        // The broadcast methods depend on this. onCreate always runs before any onHandleIntent
        // call.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.IntentService#onDestroy()
     */
    @Override
    public void onDestroy() {
        // While the status is SAVING, a running save is allowed to finish. Any other loader work
        // is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
    
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.seltatix.indiafmradios.Audio100911.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the file is read, so isLoadingOrExpanding reports true
                // for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME");
                // The default of 86400000 ms (24 h) applies only when the extra is absent.
                // createLoadIntent always puts 0.
                long maxAge = intent.getLongExtra("com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                  86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    
                    // Cancellation wins even when a playlist was loaded. The flag is set from
                    // onStartCommand on the main thread, which is why it is volatile.
                    if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent
                                .setAction("com.seltatix.indiafmradios.Audio100911.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);
                            // Save current playlist.
                            Audio100911_PlaylistManager.currentPlaylist = playlist;
                            loadedIntent.putExtra(
                                                 "com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME",
                                                 filename);
                            loadedIntent.putExtra(
                                                 "com.seltatix.indiafmradios.PlaylistManager.extra.PLAYLIST_ID",
                                                 playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // Reached without cancellation when nothing was loaded. The STATUS extra
                        // gives the reason, such as STALE, NOT_FOUND or ERROR_LOADING.
                        Intent unableToLoadIntent = new Intent();
                        unableToLoadIntent.setAction(
                                                    "com.seltatix.indiafmradios.Audio100911.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        unableToLoadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        unableToLoadIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.STATUS", status.name());
                        unableToLoadIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(unableToLoadIntent);
                    }
                }
            } else if ("com.seltatix.indiafmradios.Audio100911.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND works on the current playlist, so a LOAD or setCurrentPlaylist must come
                // first. Otherwise it ends in ERROR_EXPANDING below.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist inplaylist = Audio100911_PlaylistManager.currentPlaylist;
                Playlist playlist = null;
                
                if (inplaylist != null) {
                    String playlistId = inplaylist.id;
                    // All four array resource ids must be supplied. The default 0 is not a valid
                    // resource id, and getStringArray throws Resources.NotFoundException for it.
                    int fileslist =
                        intent.getIntExtra(
                                          "com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titleslist =
                        intent.getIntExtra(
                                          "com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionslist =
                        intent.getIntExtra(
                                          "com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypeslist =
                        intent.getIntExtra(
                                          "com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                          0);
                    String filename =
                        intent
                            .getStringExtra(
                                           "com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME");
                    // An empty filename disables saving. A null filename still lets toSave be
                    // true, and savePlaylist then reports ERROR_SAVING.
                    boolean toSave = false;
                    if (!"".equals(filename)) {
                        toSave = intent.getBooleanExtra(
                                                       "com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                                       false);
                    }

                    // cancelled is never reset, so once CANCEL arrives every later intent for this
                    // instance is refused.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inplaylist.id);
                        return;
                    } else if (inplaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(inplaylist.id,
                                                                     inplaylist.ownerClassName);
                            if (expander != null) {
                                String[] files =
                                    resources
                                        .getStringArray(fileslist);
                                String[] titles =
                                    resources
                                        .getStringArray(titleslist);
                                String[] descriptions =
                                    resources
                                        .getStringArray(descriptionslist);
                                String[] trackTypes =
                                    resources
                                        .getStringArray(trackTypeslist);
                                
                                // The expander's constructor takes only the id and title, so the
                                // remaining metadata is copied across by hand.
                                expander.creator = inplaylist.creator;
                                expander.annotation = inplaylist.annotation;
                                expander.info = inplaylist.info;
                                expander.image = inplaylist.image;
                                playlist =
                                    expander.expand(files, titles,
                                                    descriptions,
                                                    trackTypes);
                            }
                        }
                    }
                    
                    // The expander can be cancelled from onStartCommand while expand runs on this
                    // thread.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                        
                            if (playlist != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent
                                    .setAction("com.seltatix.indiafmradios.Audio100911.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                expandedIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                                // Save current playlist.
                                Audio100911_PlaylistManager.currentPlaylist = playlist;
                                expandedIntent.putExtra(
                                                       "com.seltatix.indiafmradios.PlaylistManager.extra.PLAYLIST_ID",
                                                       playlist.id);
                                broadcastManager.sendBroadcast(expandedIntent);
                            }
                            // The save runs after the EXPANDED broadcast. Its outcome changes the
                            // status to SAVED or ERROR_SAVING and sends its own broadcast.
                            if (toSave) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.seltatix.indiafmradios.Audio100911.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE always writes the current playlist; the intent supplies only the filename.
                setStatus(PlaylistStatus.SAVING);
                final Playlist inplaylist = Audio100911_PlaylistManager.currentPlaylist;
                String filename =
                    intent
                        .getStringExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME");
                savePlaylist(inplaylist, filename);
            } else if ("com.seltatix.indiafmradios.Audio100911.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled in onStartCommand().
            }
        }
    }

    /*
    * (non-Javadoc)
    * 
    * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
       // This runs on the main thread before the intent is queued, so CANCEL takes effect while
       // the worker is still busy.
       if (intent != null) {
           final String action = intent.getAction();
           // Cancel any work in progress.
           if ("com.seltatix.indiafmradios.Audio100911.PlaylistManager.action.CANCEL".equals(action)) {
               // The worker thread sees this volatile flag on its next check.
               cancelled = true;
               if (loader != null) {
                   loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
               }
               if (expander != null) {
                   expander.cancel();
               }
               // Stopping leads to onDestroy, which cancels the loader and expander that are still
               // active.
               stopSelf();
           }
       }

       // The CANCEL intent is still queued here and reaches onHandleIntent, where it does nothing.
       return super.onStartCommand(intent, flags, startId);
   }

}
