/*
 * Runs playlist loading, expanding and saving as queued requests on one background worker thread
 * and reports each outcome through in-process local broadcasts. onHandleIntent dispatches on the
 * intent action: loading goes through loadPlaylist, expanding builds a new playlist from the
 * current one plus four string-array resources, and saving goes through savePlaylist, with an
 * expand able to chain into a save. The playlist in use lives in a static field that the loaded
 * and expanded broadcasts replace, and other components reach it through the static accessors.
 * Every status change is also written to private preferences, so the static query methods can
 * answer from any context. Cancel requests are caught in onStartCommand on the main thread and
 * passed to the running loader or expander.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio100919_PlaylistManager extends IntentService {
	/**
	 * Prefixes every action and broadcast name; extras use the shorter EXTRA_PREFIX instead, and
	 * getPrefix returns this one.
	 */
	private static final String TAG_PREFIX = "com.seltatix.indiafmradios.Audio100919.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.seltatix.indiafmradios.PlaylistManager.extra.";
	/**
	 * Private preferences file where setStatus records the latest status under STATUS_KEY.
	 */
	private static final String PREFERENCES_FILE = "com.seltatix.indiafmradios.Audio100919.PlaylistManager";

	public static final String ACTION_LOAD = TAG_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = TAG_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = TAG_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = TAG_PREFIX + "action.CANCEL";
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * A value of zero or less turns off the staleness check in loadPlaylist; createLoadIntent
	 * passes zero.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * Carries the PlaylistStatus name on error and not-loaded broadcasts.
	 */
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	public static final String BROADCAST_PLAYLIST_LOADED = TAG_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = TAG_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = TAG_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = TAG_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = TAG_PREFIX + "broadcast.ERROR";

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a cancel request and read by the worker between steps; nothing in
	 * this class clears it.
	 */
	private volatile boolean cancelled;
	private static final String STATUS_KEY = "STATUS";
	/**
	 * Loader of the latest load or save, kept so onStartCommand and onDestroy can mark it
	 * cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader store;
	/**
	 * Expander of the latest expand, kept for the same main-thread cancellation.
	 */
	private volatile Playlist.PlaylistExpander builder;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so it outlives each service instance; the loaded and expanded broadcasts and
	 * setCurrentPlaylist replace it, and ACTION_EXPAND and ACTION_SAVE read it.
	 */
	private static Playlist currentPlaylist;

	public Audio100919_PlaylistManager() {
		super("Audio100919_PlaylistManager");
	}

    /**
     * Creates an intent to load a playlist.
     *
     * @param context caller's context
     * @param path the file name of the playlist to be loaded
     */
	static Intent createLoadIntent(Context context, String path) {
		// The explicit component routes the intent to this service; the zero max age means a saved
		// playlist is accepted whatever its timestamp.
		Intent intent = new Intent(
				ACTION_LOAD, null, context, Audio100919_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, path);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Local broadcasts stay inside this app's process.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				this.cancelled = true;
				//Cancel is handled here, as onHandleIntent only
				//sees it after the running work has finished
				if (store != null) {
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		// The superclass still queues the cancel intent, which onHandleIntent then ignores.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		//Signal cancellation. We cannot interrupt
		//a save operation which is about to be carried out.
		if (status != PlaylistStatus.SAVING &&
			store != null && (store.isLoading() || store.isPending())) {
			//set cancelled to prevent further processing steps
			//but let the current step finish.
			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Cancels the expander only while it is working, so a finished expander is left alone.
		if (builder != null && (builder.isExpanding() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String path = intent.getStringExtra(EXTRA_FILENAME);
				//default max age is one day
				long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// An empty or missing file name is reported at once without touching the loader;
				// the status is set first because broadcastError copies it.
				if (path == null || "".equals(path)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(path, null);
				}
				else {
					// With the one-day default, a playlist saved 30 hours ago gives an age of
					// 108000000 ms, over 86400000, so loadPlaylist returns null with status STALE.
					Playlist pl = loadPlaylist(path, maxAge);
					// Checked after loading because a cancel can arrive from the main thread at
					// any point during it; any one of the three flags counts.
					if (cancelled || (store != null && store.isCancelled()) ||
							(builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(path, null);
					}
					else {
						// The status extra tells the reason: NOT_FOUND, STALE or ERROR_LOADING.
						if (pl == null) {
							Intent notFoundBroadcast = new Intent();
							notFoundBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notFoundBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							notFoundBroadcast.putExtra(EXTRA_STATUS, status.name());
							notFoundBroadcast.putExtra(EXTRA_FILENAME, path);
							this.broadcastManager.sendBroadcast(notFoundBroadcast);
						}
						else {
							broadcastPlaylistLoaded(path, pl);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local so the source cannot change while the expansion is built.
				Playlist sourcePl = currentPlaylist;
				if (sourcePl != null) {
					String plId = sourcePl.id;
					boolean mustSave = false;
					String targetFilename = "";
					Playlist targetPl = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plId);
						return;
					}
					else {
						// Each id must name a string array resource; all four arrays are passed to
						// addTracks together.
						int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						Resources res = getResources();
						if (res != null) {
							builder = new Playlist.PlaylistExpander(sourcePl.id,
															  sourcePl.ownerClassName);
							if (builder != null) {
								String[] trackFiles = res.getStringArray(filesResId);
								String[] trackTitles = res.getStringArray(titlesResId);
								String[] trackDescriptions =	res.getStringArray(descriptionsResId);
								String[] trackTypes =	res.getStringArray(trackTypesResId);
								// Timing, title, checksum and locations are copied from the source
								// before the tracks are added.
								builder.age = sourcePl.startLocalTime;
								builder.title = sourcePl.title;
								builder.checksum = sourcePl.checksum;
								builder.locations = sourcePl.locations;
								targetPl = builder.addTracks(
										trackFiles,
										trackTitles,
										trackDescriptions,
										trackTypes
											 ).build();
							}
						}
						// A missing extra yields null, which still passes the empty-string test
						// when saving is requested; savePlaylist then reports ERROR_SAVING.
						targetFilename = intent.getStringExtra(EXTRA_FILENAME);
						if (!"".equals(targetFilename) &&
								intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
							//save the expanded playlist only when asked to
							mustSave = true;
						}
					}
					//a cancelled expander discards any result
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plId);
					}
					else if (targetPl != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist; the following broadcast replaces
						// currentPlaylist with the target.
						AudioService.onPlaylistExpanded(targetPl);
						broadcastPlaylistExpanded(plId, targetPl);
						if (mustSave) {
							// Saving runs after the expanded broadcast, so listeners see EXPANDED
							// before SAVING and SAVED.
							savePlaylist(targetPl, targetFilename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plId);
					}
				}
				else {
					// No current playlist means nothing to expand; the error carries neither file
					// name nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current when this request is handled, which may be a playlist
				// loaded or expanded by an earlier queued request.
				savePlaylist(currentPlaylist,
								   intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				//Cancel request. Handled in onStartCommand
			}
		}
	}

    /**
     * Saves a playlist to the given file and broadcasts the outcome.
	 *
	 * @param pl the playlist to save
	 * @param filename the file to save to
	 */
	private void savePlaylist(Playlist pl, String filename) {
		// Stays false on a null playlist, an empty or null file name, or an IOException, so each
		// failure ends in one ERROR_SAVING broadcast.
		boolean saved = false;
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so onDestroy can see it; onDestroy leaves it alone while the
			// status is SAVING.
			store = new Playlist.PlaylistLoader(pl);
			if (store != null) {
				try {
					store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					saved = true;
				}
				catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

    /**
     * Loads a playlist from the given file.
     *
     * Returns null if the file is missing or unreadable, if loading was
     * cancelled, or if a positive maxAge is given and the saved playlist
     * is older than that.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist pl = null;
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // Taken before load, so age is measured from when loading began.
                long now = System.currentTimeMillis();
				store.load(this, filename);
                // A cancelled load returns null and leaves the status as LOADING; a failed one
                // sets ERROR_LOADING.
                if (!store.isCancelled() && !store.hasFailed()) {
                	long age = now - store.timestamp; 
                    // Example: maxAge 86400000 and a timestamp two days before now give age
                    // 172800000, over the limit, so STALE; a timestamp after now gives a negative
                    // age, also STALE.
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        //loaded playlist is stale; do not use
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        //loaded playlist is OK; use
                    	pl = store.getPlaylist(this);
                       	setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent broadcasts the load and
						// sets currentPlaylist.
						AudioService.onPlaylistLoaded(pl);
                    }
                }
                else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe) {
                // A missing file is told apart from other read errors so listeners get NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
		}
        return pl;
    }

    /**
     * Reads the last status stored in the preferences.
	 * @param contextWrapper grants access to preferences
	 * @return the stored status, or UNKNOWN if none is stored
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Reads the persisted value, so the answer reflects the last status written even after the
		// service has stopped.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(
					prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes before returning, so a later readStatus on any thread sees this status.
		saveStatus(STATUS_KEY, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE,
													   Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

    /**
     * Gets the playlist held in memory, or null if there is none.
     */
	static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    /**
	 * Sets the playlist held in memory.
	 *
	 * @param pl the new current playlist
	 */
	static void setCurrentPlaylist(Playlist pl) {
		Audio100919_PlaylistManager.currentPlaylist = pl;
    }

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Like isExpanding, these test only the persisted status, not whether the service is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING ||
				   status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING ||
				   status == PlaylistStatus.EXPANDING);
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist pl) {
		if (pl != null) {
			Intent loadedBroadcast = new Intent();
			loadedBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaces the shared playlist before the broadcast goes out, so receivers calling
			// getCurrentPlaylist get the new one.
			currentPlaylist = pl;
			loadedBroadcast.putExtra(EXTRA_FILENAME, filename);
			loadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
			this.broadcastManager.sendBroadcast(loadedBroadcast);
		}
	}
	
	private void broadcastPlaylistExpanded(String sourcePlId, Playlist targetPl) {
		if (targetPl != null) {
			Intent expandedBroadcast = new Intent();
			expandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending for the same reason as in broadcastPlaylistLoaded.
			currentPlaylist = targetPl;
			expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, targetPl.id);
			this.broadcastManager.sendBroadcast(expandedBroadcast);
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent savedBroadcast = new Intent();
		savedBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		savedBroadcast.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(savedBroadcast);
	}
	
	/**
	 * Copies the status field, so callers must set the failure status before calling.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorBroadcast = new Intent();
		errorBroadcast.setAction(BROADCAST_ERROR);
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorBroadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(errorBroadcast);
	}
	
	public static String getPrefix() {
		return TAG_PREFIX;
	}
	
}
