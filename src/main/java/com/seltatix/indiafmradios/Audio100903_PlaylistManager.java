/*
 * Runs playlist loading, expansion and saving one request at a time on an IntentService worker
 * thread, and reports each outcome as a local broadcast. A load reads a file through
 * Playlist.PlaylistLoader, rejects it when older than the requested age, then hands it to
 * AudioService and stores it as the static current playlist. An expansion builds a new playlist
 * from that current playlist plus four string-array resources, publishes it and can save it
 * afterwards. Progress is kept both in a volatile field and in shared preferences, so other
 * components can query it through the static readers. Cancel intents are handled on the main
 * thread in onStartCommand, which flags the loader or expander that the worker thread is running.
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

public class Audio100903_PlaylistManager extends IntentService {

	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent assigns it on the worker thread; savePlaylist reuses it for the saving
	 * loader.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set by a cancel intent and checked by the load and expand branches of onHandleIntent.
	 */
	private volatile boolean cancelled;

	/**
	 * Mirrored into shared preferences by setStatus, and its name is sent as the status extra of
	 * error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it is shared by every instance of this service and is still there after the
	 * service is destroyed and recreated within the same process.
	 */
	private static Playlist currentPlaylist;

	static final String ACTIONS_PREFIX = "com.seltatix.indiafmradios.Audio100903.PlaylistManager.";

	static final String ACTION_LOAD = ACTIONS_PREFIX + "action.LOAD";

	static final String ACTION_EXPAND = ACTIONS_PREFIX + "action.EXPAND";

	static final String ACTION_SAVE = ACTIONS_PREFIX + "action.SAVE";

	static final String ACTION_CANCEL = ACTIONS_PREFIX + "action.CANCEL";

	static final String EXTRA_FILENAME = "com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME";

	static final String EXTRA_MAX_AGE_MILLISECS = "com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS";

	static final String EXTRA_FILES_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID";

	static final String EXTRA_TITLES_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID";

	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	static final String EXTRA_TRACK_TYPES_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String ACTION_BROADCAST_PREFIX = ACTIONS_PREFIX + "broadcast.";

	static final String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";

	static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	static final String ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	static final String ACTION_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";

	static final String ACTION_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
	
	static final String EXTRA_STATUS = "com.seltatix.indiafmradios.PlaylistManager.extra.STATUS";
	
	static final String EXTRA_PLAYLIST_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.PLAYLIST_ID";

	static final String PREFS_NAME = "com.seltatix.indiafmradios.Audio100903.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	/**
	 * 24 hours: 24 * 3600 * 1000 = 86,400,000 ms, which fits in an int before widening to long.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 3600 * 1000;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	public Audio100903_PlaylistManager() {
		super("Audio100903_PlaylistManager");
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, so both checks report true
	 * during an expansion.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus currentStatus = readStatus(wrapper);
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus currentStatus = readStatus(wrapper);
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * commit() writes synchronously, so a readStatus call made right after this returns already
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(PREF_STATUS, status);
	}

	private void storeStatus(String prefKey, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefKey, status.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onDestroy() {
		// While SAVING, the loader field holds the saving loader, so it is left alone and only a
		// loading loader is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			// Interrupt the loader
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			// Interrupt the expander thread
			expander.cancel();
		}
		// Call base implementation
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs before the intent is queued, so a cancel reaches a load or expansion
		// that onHandleIntent is still running; the cancel intent itself is then queued and
		// ignored by onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Interrupt one or more loader and/or expander threads, if needed
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stop self
			stopSelf();
		}
		// Call base implementation
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Execute statements according to the intent action
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 24 hours applies only when the extra is absent; a value of 0 or
				// less disables the age check in loadPlaylist.
				final long timeout = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, timeout);
					// Cancellation takes priority over a loaded playlist, so a playlist read just
					// before the cancel is discarded and not made current.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
				            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            setCurrentPlaylist(playlist);
				            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				            broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// The status extra carries whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
			            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			            broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// If we got here, the filename is invalid... broadcast an error message
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					final String playlistId = playlist.id;
					// A missing extra yields 0, and Resources.getStringArray(0) throws
					// Resources.NotFoundException, so callers must supply all four ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving, but a null filename still reads the flag;
					// savePlaylist then rejects the null name with ERROR_SAVING.
					final boolean save = ("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
							false);
					Playlist expandedPlaylist = null;
					// A cancel that arrived before this point returns before any expander exists,
					// so the later cancel check would not see it.
					if (cancelled) {
						// Expanding has been cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlist.id);
						return;
					} else {
						// Get the current playlist
						if (playlist != null) {
							// Get the resources
							final Resources resources = getResources();
							if (resources != null) {
								// Create the playlist expander
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.ownerClassName);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									// Use the expander to expand the playlist
									expander.xmlTag = playlist.xmlTag;
									expander.defaultPrefix = playlist.defaultPrefix;
									expander.defaultMetadata = playlist.defaultMetadata;
									expander.defaultSuffix = playlist.defaultSuffix;
									expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Checked after build() because a cancel can arrive while addTracks or build
					// is running on this thread.
					if (expander != null && expander.isCancelled()) {
						// Expanding has been cancelled: exit
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					} else if (expandedPlaylist != null) {
						// Set the playlist expansion status
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist before it replaces the
						// current playlist and before the broadcast goes out.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						// Send a broadcast to signal the completition of the playlist expansion
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
				            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            setCurrentPlaylist(expandedPlaylist);
				            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				            broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs after the expanded broadcast, so listeners first get
						// PLAYLIST_EXPANDED and then a separate PLAYLIST_SAVED or ERROR broadcast.
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				} else {
					// No playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current at the time this intent is handled, which may
				// be null and then ends in ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing
			}
		}
	}

    /**
     * Returns null unless the file was read and is fresh. Final status: FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING, or still LOADING if cancelled.
     */
    private Playlist loadPlaylist(String filename, long ageLimit) {
        // The file's timestamp is compared with the time taken before load(). For example, with a
        // limit of 86,400,000 ms and a timestamp 90,000,000 ms old, age > limit gives STALE; a
        // timestamp in the future gives a negative age and is also STALE.
        Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
	        try {
	        	long timeNow = System.currentTimeMillis();
	        	// Load the playlist file
	        	loader.load(this, filename);
	        	// Skip if loading has either been cancelled or timed-out
	        	if (!loader.isCancelled() && !loader.hasFailed()) {
	        		long age = timeNow - loader.timestamp;
	        		// The age test is skipped entirely when ageLimit is 0 or less, as with
	        		// createLoadIntent's value of 0.
	        		if (ageLimit > 0 && (age < 0 || age > ageLimit)) {
	        			setStatus(PlaylistStatus.STALE);
	        		} else {
			        	// Once loaded, hand the playlist to the audio service
			        	playlist = loader.getPlaylist(this);
			        	setStatus(PlaylistStatus.FRESH);
			            // Only a fresh playlist reaches AudioService; stale, failed or cancelled
			            // loads leave the playlist null.
			            AudioService.onPlaylistLoaded(playlist);

	        		}
	        	} else if (loader.hasFailed()) {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        	}
			// The loaded file doesn't exist
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
        return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Null or empty input is reported as an error broadcast without touching the loader field.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The new loader replaces any loading loader in the shared field, which is why onDestroy
		// must skip cancelling it while SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			sendSavedBroadcast(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}

	/**
	 * Receivers get only the filename; the saved playlist is the current one, or the expanded one
	 * just made current.
	 */
	private void sendSavedBroadcast(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Carries the status set just before the call, so receivers tell CANCELLED_*, ERROR_* and
	 * other failures apart by EXTRA_STATUS; missing filename or id extras are left out instead of
	 * sent as null.
	 */
	private void sendErrorBroadcast(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
        	broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
	}

	public static String getActionPrefix() {
		return ACTIONS_PREFIX;
	}

	/**
	 * Passes a maximum age of 0, so a playlist loaded through this intent is accepted however old
	 * its file is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio100903_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

}
