/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, which handles
 * one intent at a time, and reports each outcome as a local broadcast. Each step's status goes
 * both into a volatile field and into SharedPreferences under the key "STATUS", so the static
 * query helpers can read it from any component without a reference to the running service. A
 * successful load or expand replaces a static current playlist, and EXPAND and SAVE both work on
 * that playlist, so one of them needs an earlier LOAD or a call to setCurrentPlaylist.
 * ACTION_CANCEL is acted on at once from onStartCommand on the main thread, which sets flags that
 * the worker checks after a load and before and after an expand.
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
 * PlaylistManager is 
 * - the entity that performs long running operations on playlists (e.g. loading from
 * cache, saving to cache, expanding) on a background thread;
 * - broadcasts the resulting status (e.g. success/failure) of any long running operations to
 * intent receivers; and 
 * - caches and serves back the last loaded/expanded/saved playlist.
 * Operations are initiated via intents.
 * <p>
 * PlaylistManager can only manage the loading/expanding/saving of one playlist at a time.
 * It supports one additional action - ACTION_CANCEL - which, if passed via a new intent, aborts
 * any in-progress or pending load/expand operations.
 */
public class Audio100944_PlaylistManager extends IntentService {
    /**
     * Also used as the SharedPreferences file name by readStatus and persistStatus, so changing it
     * makes previously persisted status unreadable.
     */
    private static final String BASE_ACTION_NAME = "com.seltatix.indiafmradios.Audio100944.PlaylistManager";

    private static final String ACTION_LOAD = BASE_ACTION_NAME + ".action.LOAD";
    private static final String ACTION_EXPAND = BASE_ACTION_NAME + ".action.EXPAND";
    private static final String ACTION_SAVE = BASE_ACTION_NAME + ".action.SAVE";
    private static final String ACTION_CANCEL = BASE_ACTION_NAME + ".action.CANCEL";

    /**
     * Extras use a different prefix from the actions, so senders must use these constants rather
     * than building the names from BASE_ACTION_NAME.
     */
    private static final String EXTRA_FILENAME = "com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.seltatix.indiafmradios.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Default cache age used when a LOAD intent has no max-age extra: 1000*60*60*24 = 86,400,000
     * ms, which still fits in int arithmetic before widening to long.
     */
    private static final long clearPlaylistMilliseconds = 1000 * 60 * 60 * 24; // 1 day

	private static final String BASE_BROADCAST_NAME = "com.seltatix.indiafmradios.Audio100944.PlaylistManager.broadcast";
	public static final String BROADCAST_PLAYLIST_LOADED = BASE_BROADCAST_NAME + ".PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BASE_BROADCAST_NAME + ".PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BASE_BROADCAST_NAME + ".PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BASE_BROADCAST_NAME + ".PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BASE_BROADCAST_NAME + ".ERROR";

    /**
     * Assigned in onCreate, which the framework calls before any intent reaches onStartCommand or
     * onHandleIntent.
     */
    private LocalBroadcastManager localBroadcaster;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes this field on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The shown code only ever assigns true here, so after one cancel every later LOAD or EXPAND
     * handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Kept in fields rather than locals so the main thread can reach the in-progress loader or
     * expander and cancel it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static so it outlives a single service instance and getCurrentPlaylist can serve it to other
     * components in the same process.
     */
    private static Playlist currentPlaylist;


    /**
     * The name passed to IntentService names its worker thread.
     */
    public Audio100944_PlaylistManager() { super("Audio100944_PlaylistManager"); }

    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(Audio100944_PlaylistManager.ACTION_LOAD, 
                         null, context, Audio100944_PlaylistManager.class);
        i.putExtra(Audio100944_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 turns off cache expiry in loadPlaylist, so a load started through this
        // helper uses the cached file whatever its age, unlike an intent without the extra, which
        // gets the one-day default.
        i.putExtra(Audio100944_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Reads the persisted value, so it reports the last status written, not whether a worker is
     * running now. Returns UNKNOWN when the key is absent; valueOf throws IllegalArgumentException
     * if the stored text is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(BASE_ACTION_NAME, MODE_PRIVATE);
        if ((settings != null) && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                settings.getString(
                    "STATUS", 
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        // The returned prefix, the base name plus ".", begins each of the four ACTION_ strings.
        return BASE_ACTION_NAME + ".";
    }

    /**
     * Lets a caller seed the playlist that EXPAND and SAVE operate on without running a LOAD.
     */
    static void setCurrentPlaylist(Playlist p) {
        Audio100944_PlaylistManager.currentPlaylist = p;
    }

    /**
     * Saves the given playlist to the specified file and broadcasts the result
     * (success or failure).
     *
     * @param playlist the playlist to save
     * @param filename the name to use to save the playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Starts false so every early exit falls through to the error branch: a null playlist, a
        // null or empty filename, or an IOException.
        boolean savedPlaylist = false;

        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);

            // Stored in the field while status is SAVING, which is what keeps onDestroy from
            // cancelling this loader mid-save.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (this.playlistLoader != null) {
                try {
                    this.playlistLoader.save(
                        this, filename);
                    // Set only once save has returned without throwing.
                    savedPlaylist = true;

                    updateStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);

                } catch (IOException e) {
                    // The exception is only printed here; the failure is reported by the error
                    // branch below.
                    e.printStackTrace();
                }
            }
        }

        if (!savedPlaylist) {
            updateStatus(PlaylistStatus.ERROR_SAVING);

            // broadcastError copies this.status, which is ERROR_SAVING by now, so receivers see
            // why it failed.
            broadcastError(filename, null);
        }
    }

    /**
     * Writes the field first for code on this instance, then persists it for the static readers,
     * so both report the same value.
     */
    private void updateStatus(PlaylistStatus status) {
        //
        // update our local reference
        //
        this.status = status;

        //
        // update persistent storage
        //
        persistStatus("STATUS", status);
    }

    /**
     * Tells receivers which file the save just wrote.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(Audio100944_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(Audio100944_PlaylistManager.EXTRA_FILENAME, 
                        filename);
        localBroadcaster.sendBroadcast(i);
    }

    /**
     * commit() writes synchronously, so the new status is stored before the caller goes on to
     * broadcast and receivers calling readStatus see it.
     */
    private void persistStatus(String name, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(BASE_ACTION_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Every failure shares the ERROR action, so EXTRA_STATUS, the current status, is how receivers
     * tell a failed load, expand or save apart; filename and playlist id are attached only when
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(Audio100944_PlaylistManager.BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(Audio100944_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (filename != null) {
            i.putExtra(Audio100944_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(Audio100944_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcaster.sendBroadcast(i);
    }

    /**
     * Returns the playlist only when it loads and is fresh, otherwise null, leaving the reason in
     * status: ERROR_LOADING, STALE, NOT_FOUND, or LOADING still unchanged when the loader was
     * cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist p = null;

        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                // Captured before the load so cache age is measured from when the load started.
                long now = System.currentTimeMillis();

                this.playlistLoader.load(this, filename);

                //
                // if the playlist has already been loaded or if the loader was
                // cancelled, don't do anything - a different loading operation
                // has taken over
                //
                if (this.playlistLoader.isCancelled() || 
                    this.playlistLoader.hasFailed()) {
                    // A failed load sets ERROR_LOADING. The caller then checks for cancellation
                    // itself.
                    if (this.playlistLoader.hasFailed()) {
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    // On a cancelled load the status is left as LOADING; onHandleIntent then sets
                    // CANCELLED_LOADING after its own check.
                    return p; 
                }

                //
                // if the playlist is older than the current threshold then don't
                // use the version in the cache.
                //
                // note that a maxAgeMilliseconds of zero disables automatic cache
				// expiry.
				//
                long modified = this.playlistLoader.timestamp;
                // Example: max age 86,400,000 and a file stamped 100,000 ms before now gives age
                // 100,000, so the cache is used; a timestamp in the future gives a negative age
                // and is treated as stale; max age 0 skips the test entirely.
                long ageOfCache = (now - modified);
                if ((maxAgeMilliseconds > 0) && 
                    ((ageOfCache < 0) || (ageOfCache > maxAgeMilliseconds))) {
                    updateStatus(PlaylistStatus.STALE);
                } else {
                    p = this.playlistLoader.getPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);

					// Called on the worker thread, before onHandleIntent sends the LOADED
					// broadcast.
					AudioService.onPlaylistLoaded(p);
                }
            } catch (FileNotFoundException e) {
                // Caught before the general IOException so a missing file is reported as NOT_FOUND
                // rather than ERROR_LOADING.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    static Playlist getCurrentPlaylist() {
        return Audio100944_PlaylistManager.currentPlaylist;
    }

    /**
     * Like the two helpers below, this reads the persisted status via readStatus, so it works from
     * components that cannot reach the service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || 
               (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || 
               (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any broadcast method runs; every result and error goes through it.
        this.localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
      public void onDestroy() {

        //
        // don't stop the loader if currently saving the current playlist - let the
        // save operation finish
        //
        if (this.status != PlaylistStatus.SAVING) {
    
            if (this.playlistLoader != null) {
                if (this.playlistLoader.isRunning() || 
    			    this.playlistLoader.isPending()) {
                    // Cancels the loader by writing its state directly rather than through a
                    // method, the same way onStartCommand does.
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // The expander is cancelled whatever the status, unlike the loader above, which is spared
        // while SAVING.
        if (this.playlistExpander != null) {
            if (this.playlistExpander.isRunning() ||
                this.playlistExpander.isPending()) {
                this.playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, which
        // waits its turn in the queue, so a cancel can reach work that is already running.
        if ((intent != null) && 
        	Audio100944_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;

            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }

            stopSelf();
        }

        // The cancel intent is still passed to the superclass and so queued, and onHandleIntent
        // later ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio100944_PlaylistManager.ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so even a missing filename
                // briefly reports LOADING.
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(Audio100944_PlaylistManager.EXTRA_FILENAME);
                long maxAgeMilliseconds = intent.getLongExtra(
                    Audio100944_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audio100944_PlaylistManager.clearPlaylistMilliseconds);

                Playlist p = null;
                if ((filename != null) && !"".equals(filename)) {
                    p = loadPlaylist(filename, maxAgeMilliseconds);
                    // Any of three signals counts as a cancel: the service flag, the loader's own
                    // state, or an expander still marked cancelled from an earlier EXPAND.
                    if (this.cancelled || 
                        ((this.playlistLoader != null) && this.playlistLoader.isCancelled()) ||
                        ((this.playlistExpander != null) && this.playlistExpander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                        return;
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                    return;
                }

                // A null result covers STALE, NOT_FOUND and ERROR_LOADING, and the NOT_LOADED
                // broadcast carries the status so receivers can tell which.
                if (p != null) {
                    Intent i = new Intent();
                    i.setAction(Audio100944_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);

                    //
                    // cache the playlist so it can be retrieved by other
                    // components that might need it.
                    //
                    Audio100944_PlaylistManager.currentPlaylist = p;

                    i.putExtra(Audio100944_PlaylistManager.EXTRA_FILENAME, 
                               filename);
                    i.putExtra(Audio100944_PlaylistManager.EXTRA_PLAYLIST_ID, 
                               p.id);

                    // The static playlist was replaced just above, so receivers handling this
                    // broadcast can call getCurrentPlaylist and get the playlist it names.
                    localBroadcaster.sendBroadcast(i);
                } else {
                    Intent i = new Intent();
                    i.setAction(Audio100944_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(Audio100944_PlaylistManager.EXTRA_STATUS, this.status.name());
                    i.putExtra(Audio100944_PlaylistManager.EXTRA_FILENAME, filename);

                    localBroadcaster.sendBroadcast(i);
                }
            } else if (Audio100944_PlaylistManager.ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the playlist left by the last LOAD, EXPAND or
                // setCurrentPlaylist; with none, the outer else reports ERROR_EXPANDING.
                Playlist pMain = Audio100944_PlaylistManager.currentPlaylist; // main playlist
                Playlist pExpanded = null; // expanded playlist
                String playlistId = null;
                if (pMain != null) {
                    playlistId = pMain.id;

                    // All four array resource ids must be supplied, because each is passed to
                    // getStringArray without a check and the default is 0.
                    int filesResId = intent.getIntExtra(Audio100944_PlaylistManager.EXTRA_FILES_RES_ID, 
                                                         0);
                    int titlesResId = intent.getIntExtra(Audio100944_PlaylistManager.EXTRA_TITLES_RES_ID, 
                                                          0);
                    int descriptionsResId = intent.getIntExtra(Audio100944_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 
                                                                0);
                    int trackTypesResId = intent.getIntExtra(Audio100944_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 
                                                              0);

                    // pull out info about what to do with expanded playlist
                    String filename = intent.getStringExtra(Audio100944_PlaylistManager.EXTRA_FILENAME);
                    // A null filename still passes the empty-string test, so saveExpanded can be
                    // true; savePlaylist then rejects the null name and reports ERROR_SAVING.
                    boolean saveExpanded = !"".equals(filename) && 
                                            intent.getBooleanExtra(Audio100944_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, 
                                                               false);
                    // Checked before any resources are read, so a cancel that arrived while queued
                    // skips the expansion work.
                    if (this.cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pMain.id);
                        return;
                    } else {
                        if (pMain != null) {
                            Resources r = getResources();
                            if (r != null) {
                                // The expander takes the main playlist's id and owner class, and
                                // the lines below copy its description, image, link and creator,
                                // so the expanded playlist keeps the main playlist's identity.
                                this.playlistExpander = new Playlist.PlaylistExpander(pMain.id, pMain.ownerClassName);
                                if (this.playlistExpander != null) {
                                    String[] files = r.getStringArray(filesResId);
                                    String[] titles = r.getStringArray(titlesResId);
                                    String[] descriptions = r.getStringArray(descriptionsResId);
                                    String[] trackTypes = r.getStringArray(trackTypesResId);

                                    this.playlistExpander.description = pMain.description;
                                    this.playlistExpander.image = pMain.image;
                                    this.playlistExpander.link = pMain.link;
                                    this.playlistExpander.creator = pMain.creator;

                                    final Playlist.PlaylistExpander pe = 
                                        this.playlistExpander.addTracks(files, titles, descriptions, trackTypes);
                                    pExpanded = pe.build();
                                }
                            }
                        }
                    }

                    // Cancellation wins over a built result: a cancelled expander is reported as
                    // cancelled even if pExpanded was produced.
                    if ((this.playlistExpander != null) && this.playlistExpander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pMain.id);
                    } else if (pExpanded != null) {
                        updateStatus(PlaylistStatus.EXPANDED);

						// AudioService hears of the expansion before any broadcast receiver does.
						AudioService.onPlaylistExpanded(pExpanded);

                        if (pExpanded != null) {
                            Intent i = new Intent();
                            i.setAction(Audio100944_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before the broadcast, for the same reason as in the load
                            // branch.
                            Audio100944_PlaylistManager.currentPlaylist = pExpanded;

                            i.putExtra(Audio100944_PlaylistManager.EXTRA_PLAYLIST_ID, pExpanded.id);

                            localBroadcaster.sendBroadcast(i);
                        }

                        // Saving runs after the EXPANDED broadcast, so status goes EXPANDED, then
                        // SAVING, then SAVED or ERROR_SAVING, each with its own broadcast.
                        if (saveExpanded) {
                            savePlaylist(pExpanded, filename);
                        }
                    } else {
                        // Reached when the resources were null or build returned null.
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Audio100944_PlaylistManager.ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again only when its inputs are valid; this first write
                // covers the cases where it goes straight to ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);

                savePlaylist(Audio100944_PlaylistManager.currentPlaylist, 
                             intent.getStringExtra(Audio100944_PlaylistManager.EXTRA_FILENAME));
            } else if (Audio100944_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // ignore - this intent is handled by onStartCommand which 
                //          immediately runs whenever this intent is fired
            }
        }
    
    }
}
