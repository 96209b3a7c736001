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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio100954_PlaylistManager extends IntentService {
    /**
     * The Playlist currently managed by this service, or
     * <code>null</code> if there is no such Playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * The Playlist.PlaylistLoader, if any, currently being used to
     * load or save a Playlist.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The LocalBroadcastManager used by this Service to
     * signal completed loadings and expandings of
     * Playlists.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The Playlist.PlaylistExpander, if any, currently being used
     * to expand a Playlist.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * <code>true</code> if this Service was requested to cancel
     * loading or expanding a Playlist, or <code>false</code> if this Service
     * was not requested to cancel these actions.
     */
    private volatile boolean cancelled;

    /**
     * The current PlaylistStatus of this Service.
     *
     * Whenever it is set, this value is also written to shared
     * preferences, from which other components read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Keeps the in-memory status and the persisted copy in step, so readers in other components
     * see the same value as this service.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus(STATUS, newStatus);
    }

    /**
     * The preferences file name must match the one in readStatus, or readers fall back to UNKNOWN.
     * commit() writes synchronously, which is acceptable here because this runs on the worker
     * thread.
     */
    private void writeStatus(String statusLabel, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences("com.seltatix.indiafmradios.Audio100954.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(statusLabel, newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Sends the current status name as the error detail, so callers must call setStatus before
     * this.
     */
    private void broadcastError(String fileName, String playlistID) {

        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String fileName) {

        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The name of the file from which a Playlist is loaded or to which it is saved.
     */
	public static final String EXTRA_FILENAME = "com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME";

    /**
     * The maximum age, in milliseconds, allowed for a playlist to be loaded.
     */
	public static final String EXTRA_MAX_AGE_MILLISECS="com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The ID of a Playlist.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The current PlaylistStatus of this Service.
     */
	public static final String EXTRA_STATUS = "com.seltatix.indiafmradios.PlaylistManager.extra.STATUS";

    /**
     * The resource ID of the string array of titles used in expanding a Playlist.
     */
    public static final String EXTRA_TITLES_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * The resource ID of the string array of files used in expanding a Playlist.
     */
    public static final String EXTRA_FILES_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID";

    /**
     * The resource ID of the string array of descriptions used in expanding a Playlist.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * The resource ID of the string array of track types used in expanding a Playlist.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Ignored when the file name extra is an empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Key under which the status name is stored in shared preferences.
     */
    public static final String STATUS = "STATUS";

	/**
	 * The name is used for the IntentService worker thread.
	 */
	public Audio100954_PlaylistManager() {
		super(Audio100954_PlaylistManager.class.getSimpleName());
	}

    /**
     * Every action and broadcast name starts with this prefix, so receivers' filters must use it
     * too.
     */
    public static String getActionPrefix() {
        return "com.seltatix.indiafmradios.Audio100954.PlaylistManager.";
    }

    /**
	 * Returns an Intent that asks PlaylistManager to
	 * load the playlist specified by <code>fileName</code>
	 * with a maximum age of 0, i.e. without an age limit.
	 *
	 * @param context The context of the request.
	 * @param fileName The name of the file to load
	 * @return The Intent to use to make the request.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD",
                null, context, Audio100954_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // 0 disables the age check. Without this extra, onHandleIntent uses a default limit of one
        // day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the Playlist loaded from the named file, or <code>null</code>
     * if it can't be loaded or was last modified longer ago than
     * <code>maximumAgeMillis</code>.
     *
     * @param fileName The name of the file to load
     * @param maximumAgeMillis The maximum age of the file in milliseconds,
     *                         or 0 or less for no limit
     */
    private Playlist loadPlaylist(String fileName,
                                    long maximumAgeMillis) {
        Playlist playlist = null;

        // Stored in a volatile field so onStartCommand and onDestroy can cancel it from the main
        // thread.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            try {
                // Taken before loading, so the age is measured from when the request started.
                long currentTimeMillis = System.currentTimeMillis();

                loader.load(this, fileName);

                // A cancelled load returns null and leaves the status as the caller set it. A
                // failed load returns null with the status ERROR_LOADING.
                if (loader.isCancelled()) {
                    ;
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // For example, now = 1,000,000 and lastModified = 400,000 gives an age of
                    // 600,000 ms.
                    long playlistAgeMillis = currentTimeMillis - loader.timestamp;

                    // With a limit set, a negative age (a modification time in the future) is
                    // treated as stale. A limit of 0 or less accepts any age.
                    if (maximumAgeMillis > 0
                            && (playlistAgeMillis < 0
                            || playlistAgeMillis > maximumAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e1) {
                // This must stay ahead of the IOException handler because FileNotFoundException is
                // a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }
        return playlist;
    }

    /** Writes a Playlist to the file with the specified name.
     *
     * @param currentPlaylist The Playlist to write
     * @param fileName The name of the file
     */
    private void savePlaylist(Playlist currentPlaylist, String fileName) {

        // A missing playlist or an empty or null name is reported as a save error with no playlist
        // ID.
        if (currentPlaylist == null
                || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // While the status is SAVING, onDestroy leaves this loader running.
            loader = new Playlist.PlaylistLoader(currentPlaylist);

            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch (IOException e1) {
                    e1.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

	/**
	 * If the key is absent, this returns UNKNOWN. A stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences("com.seltatix.indiafmradios.Audio100954.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}


    /**
     * This is static, so the playlist is shared by all instances and outlives a single service
     * run.
     */
    static void setCurrentPlaylist(Playlist _currentPlayList) {
        currentPlaylist = _currentPlayList;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so callers do not need a reference to the running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        boolean result = playlistStatus == PlaylistStatus.LOADING
                || playlistStatus == PlaylistStatus.EXPANDING;
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        boolean result = playlistStatus == PlaylistStatus.EXPANDING;
        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        boolean result = playlistStatus == PlaylistStatus.SAVING
                || playlistStatus == PlaylistStatus.EXPANDING;
        return result;
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // Broadcasts go only to receivers in this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is allowed to finish. Loads and expansions are cancelled.
        if (status != PlaylistStatus.SAVING) { // don't stop saving
            if (loader != null) {
                if (loader.isRunning()
                        || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null
                && (expander.isRunning()
                    || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same Context, but it will not block the main thread.
	 *
	 * @param intent The Intent passed via
	 * {@link android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if ((getActionPrefix() + "action.LOAD").equals(action)) {

                // Set before validation so isLoadingOrExpanding reports true as soon as the
                // request starts.
                setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the default is 86,400,000 ms (24 × 60 × 60 × 1000, one
				// day).
				final long maximumAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (fileName == null
                        || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maximumAgeMillis);

                    // The cancel check comes first, so a cancelled request reports
                    // CANCELLED_LOADING even if a playlist was produced.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before broadcasting so receivers that call getCurrentPlaylist
                            // get the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The status extra tells receivers why the load failed, for example STALE
                        // or NOT_FOUND.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist basePlaylist = getCurrentPlaylist();
                if (basePlaylist != null) {
                    String basePlaylistID = basePlaylist.id;
                    // A missing extra gives 0, which is not a valid resource ID, so getStringArray
                    // throws Resources.NotFoundException.
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty file name turns off saving. A null name does not, and savePlaylist
                    // then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = "".equals(fileName)
                                ? false :
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else {
                        if (basePlaylist != null) {
                            Resources r = null;
                            r = getResources();
                            if (r != null) {
                                expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.ownerClassName);

                                if (expander != null) {
                                    String[] files = r.getStringArray(filesResID);
                                    String[] titles = r.getStringArray(titlesResID);
                                    String[] descriptions = r.getStringArray(descriptionsResID);
                                    String[] trackTypes = r.getStringArray(trackTypesResID);

                                    // The expander starts from the base playlist's lists before
                                    // expand receives the resource arrays.
                                    expander.files = basePlaylist.files;
                                    expander.titles = basePlaylist.titles;
                                    expander.descriptions = basePlaylist.descriptions;
                                    expander.trackTypes = basePlaylist.trackTypes;
                                    playlist = expander.expand(files, titles, descriptions, trackTypes);
                                }
                            }
                        }
                    }
                    if (expander != null
                            && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistID);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is notified with the expanded playlist before
                        // currentPlaylist is replaced below.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent intentExpanded = new Intent();
                            intentExpanded.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            intentExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intentExpanded);
                        }
                        // Saving runs after the expanded broadcast, so the status moves EXPANDED,
                        // then SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, fileName);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // CANCEL must act while another request is still running. onStartCommand sees it
                // on the main thread at once, whereas this queue would reach it only after the
                // current request ends.
                ; // onStartCommand(Intent, int, int) handles this
            }
		}
	}

    /**
     * Runs on the main thread as each intent arrives. Cancellation reaches the worker through the
     * volatile fields.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null
                && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())
                ) {

            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

			if (expander != null) {
				expander.cancel();
			}

            if (intent != null) {
                // Stopping the service triggers onDestroy, which cancels any running loader or
                // expander.
                stopSelf();
            }
        }
        // The superclass queues every intent, including CANCEL, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
