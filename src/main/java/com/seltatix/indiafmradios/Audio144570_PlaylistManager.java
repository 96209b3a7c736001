package com.seltatix.indiafmradios;

import static com.seltatix.indiafmradios.PlaylistStatus.*;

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
 * Runs one intent at a time on a worker thread. Status is also stored in shared preferences, so
 * other components can read it through getStatus without holding this instance.
 */
public class Audio144570_PlaylistManager extends IntentService {

	// Actions
	private static final String PREFIX = "com.seltatix.indiafmradios.Audio144570.PlaylistManager.";

	private static final String ACTION_LOAD = PREFIX + "action.LOAD";

	private static final String ACTION_SAVE = PREFIX + "action.SAVE";

	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	// Broadcast intents
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	// Extras
	private static final String EXTRA_PREFIX = "com.seltatix.indiafmradios.PlaylistManager.";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	// Shared preferences
	private static final String PREFS_PLAYLIST_MANAGER = "com.seltatix.indiafmradios.Audio144570.PlaylistManager";

	private static final String STATUS_PREF = "STATUS";

	// The last playlist loaded or expanded. Static so it's shared with other components.
	private static Playlist sLoadedPlaylist;

	// The last status. Volatile so it is read/written directly to/from main memory i.e. not cached in thread-local
	// memory.
	private volatile PlaylistStatus mStatus = UNKNOWN;

	private volatile boolean mCancelled;

	private volatile Playlist.PlaylistLoader mLoader;

	private volatile Playlist.PlaylistExpander mExpander;

	private LocalBroadcastManager mBroadcastMgr;

	// Returns the prefix of the actions and broadcasts of the playlist manager.
	public static String getPrefix() {
		return PREFIX;
	}

	// Returns the current status of the playlist manager.
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF)) {
			// valueOf throws if the stored text is not a PlaylistStatus constant. Stored values
			// only ever come from status.name(), so renaming a constant breaks values already
			// saved.
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, UNKNOWN.name()));
		}
		return status;
	}

	// Sets the current status of the playlist manager.
	private void setStatus(PlaylistStatus status) {
		// Save the status in this instance.
		mStatus = status;
		// Save the status in a shared preference.
		saveStatus(STATUS_PREF, status);
	}

	// Save a status for this playlist manager.
	private void saveStatus(String statusPref, PlaylistStatus status) {
		// Save the status in a shared preference.
		SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER,
																	MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(statusPref, status.name());
				// commit writes synchronously, so the status is on disk before the next step runs.
				edit.commit();
			}
		}
	}

	// Returns the playlist last loaded.
	static Playlist getLoadedPlaylist() {
		return sLoadedPlaylist;
	}

	// Sets the playlist loaded.
	static void setLoadedPlaylist(Playlist playlist) {
		sLoadedPlaylist = playlist;
	}

	// Returns true if the playlist manager is currently expanding a playlist, false otherwise.
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == EXPANDING;
	}

	// Returns true if the playlist manager is currently saving or expanding a playlist, false otherwise.
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == SAVING || status == EXPANDING;
	}

	// Returns true if the playlist manager is currently loading or expanding a playlist, false otherwise.
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == LOADING || status == EXPANDING;
	}

	// Returns an intent to load a playlist.
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio144570_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Use 0 for no file age checks.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	// Loads a playlist from a file. The playlist is not used if the file is older than a particular age.
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		mLoader = new Playlist.PlaylistLoader();
		if (mLoader != null) {
			// With a 24 h maximum (86,400,000 ms), a file stamped 25 h ago has an age of
			// 90,000,000 ms and is marked STALE with no playlist. A timestamp in the future gives
			// a negative age and is also STALE. If the open is cancelled, the status stays
			// LOADING; if it fails, it is ERROR_LOADING.
			try {
				// Get the current time in milliseconds.
				long currTimeMilliSecs = System.currentTimeMillis();
				// Open the file.
				mLoader.load(this, filename);
				// Check if we could open the file.
				if (mLoader.isCancelled() || mLoader.hasFailed()) {
					// Set the status if the open failed.
					if (mLoader.hasFailed()) {
						setStatus(ERROR_LOADING);
					}
				} else{
					// Get the age of the file in milliseconds.
					long fileAgeMilliSecs = (currTimeMilliSecs - mLoader.timestamp);
					// Check if file was too old.
					if (maxAgeMilliSecs > 0 && (fileAgeMilliSecs < 0 ||
												fileAgeMilliSecs > maxAgeMilliSecs)) {
						// Set the status.
						setStatus(STALE);
					} else {
						// Load the data from the file.
						playlist = mLoader.getPlaylist(this);
						// Set the status.
						setStatus(FRESH);
						// Pass the loaded playlist to the audio service.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// Set the status.
				setStatus(NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				// Set the status.
				setStatus(ERROR_LOADING);
			}
		}
		// Null when the file is stale, missing, unreadable, or its open was cancelled or failed.
		return playlist;
	}

	// Saves a playlist to a file.
	private void savePlaylist(Playlist playlist, String filename) {
		// Cleared only after a save succeeds. A null playlist or a null or empty filename ends as
		// ERROR_SAVING with an error broadcast.
		boolean error = true;
		// Check if we have a filename.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(SAVING);
			mLoader = new Playlist.PlaylistLoader(playlist);
			if (mLoader == null) return;
			try {
				mLoader.save(this, filename);
				error = false;
				setStatus(SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (error) {
			setStatus(ERROR_SAVING);
			// The filename extra is left out of the broadcast when it is null.
			broadcastError(filename, null);
		}
	}

	// Expands the last playlist loaded to contain additional items (categories and tracks) from resources. Optionally
	// saves the expanded playlist to a file.
	private void expandPlaylist(Intent intent) {
		String playlistId = null;
		boolean error = true;
		// Set before the base playlist is checked, so isExpanding reports true for the whole call.
		setStatus(EXPANDING);
		// Read once, so a later setLoadedPlaylist does not change the base partway through.
		Playlist basePlaylist = sLoadedPlaylist;
		// Check if we have a playlist to expand.
		if (basePlaylist != null) {
			playlistId = basePlaylist.id;
			// Assume we have not executed successfully yet.
			error = true;
			// Get the resource file ids.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			// Each of these extras must name a string-array resource. A missing one defaults to 0,
			// and getStringArray throws for an id with no resource.
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			// Get the filename to save to, if required.
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Get the flag determining if we save after expanding.
			boolean saveAfterExpanding = !"".equals(filename) ?
										 intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
			Playlist expanded = null;
			// Set by onStartCommand on the main thread, possibly before this queued intent runs.
			if (mCancelled) {
				setStatus(CANCELLED_EXPANDING);
				broadcastError(null, basePlaylist.id);
				return;
			} else if (basePlaylist != null) {
				// Expand the playlist.
				// Get the resources.
				Resources resources = getResources();
				if (resources != null) {
					// Create our expander and initialize with the playlist to expand.
					mExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.ownerClassName);
					// Check if we have an expander object.
					if (mExpander != null) {
						// Get the string arrays we use to expand the playlist.
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						// Copy the settings of the playlist to the expander.
						Playlist.PlaylistExpander expander = mExpander;
						expander.tracksBaseUrl = basePlaylist.tracksBaseUrl;
						expander.version = basePlaylist.version;
						expander.description = basePlaylist.description;
						expander.language = basePlaylist.language;
						// Expand the playlist.
						expanded = expander.addTracks(files, titles, descriptions, trackTypes).
																							build();
					}
				}
			}
			// Check if we were asked to cancel.
			if (mExpander != null && mExpander.isCancelled()) {
				// Checked before the result, so a cancelled expansion is never reported as
				// expanded.
				setStatus(CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				error = false;
			} else if (expanded != null) {
				// Set status.
				setStatus(EXPANDED);
				AudioService.onPlaylistExpanded(expanded);
				error = false;
				// Broadcast that the playlist expanded.
				if (expanded != null) {
					Intent bcastIntent = new Intent();
					bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before the broadcast, so receivers calling getLoadedPlaylist get
					// the expanded playlist.
					sLoadedPlaylist = expanded;
					bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					mBroadcastMgr.sendBroadcast(bcastIntent);
				}
				// Check if we were asked to save it to a file.
				if (saveAfterExpanding) {
					// Save the expanded playlist.
					savePlaylist(expanded, filename);
				}
			}
		}
		// Report an error if expanding failed.
		if (error) {
			// Reached when there was no loaded playlist or when the expansion produced nothing.
			setStatus(ERROR_EXPANDING);
			broadcastError(null, playlistId);
		}
	}

	// Generate a playlist saved broadcast.
	private void broadcastPlaylistSaved(String filename) {
		Intent playlistSavedIntent = new Intent();
		playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
		mBroadcastMgr.sendBroadcast(playlistSavedIntent);
	}

	// Generate an error broadcast.
	private void broadcastError(String filename, String playlistId) {
		// Broadcast a status update.
		Intent playlistErrorIntent = new Intent();
		// Tell the intent we are sending a broadcast.
		playlistErrorIntent.setAction(BROADCAST_ERROR);
		// The status sent is whatever mStatus holds, so callers set the status before calling
		// this.
		playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Send the status so the receiver knows...
		playlistErrorIntent.putExtra(EXTRA_STATUS, mStatus.name());
		// ... what file was loading/saving.
		if (filename != null) {
			playlistErrorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		// ... what playlist was expanding.
		if (playlistId != null) {
			playlistErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		// Broadcast it.
		mBroadcastMgr.sendBroadcast(playlistErrorIntent);
	}


	public Audio144570_PlaylistManager() {
		// The name is used for the worker thread.
		super(Audio144570_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Get a local broadcast manager to handle broadcasts within our app.
		mBroadcastMgr = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop the loader unless it is saving.
		if (mStatus != SAVING && mLoader != null && (mLoader.isLoading() || mLoader.isSaving())) {
			mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Check if we can stop expanding.
		if (mExpander != null && (mExpander.isRunning() || mExpander.isPending())) {
			// Cancel expanding a playlist.
			mExpander.cancel();
		}
		// Call the super implementation.
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Check if we are being asked to do something.
		if (intent != null) {
			// Check what we are being asked to do.
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the filename is checked, so an empty name briefly shows LOADING and
				// then ERROR_LOADING.
				setStatus(LOADING);
				// Get the filename to load.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Get the maximum age of the file.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000 /* 24 hour checking */);
				// We cannot load if we don't get a name for the playlist file.
				if (filename == null || "".equals(filename)) {
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Load an existing playlist
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
					// Check if we were cancelled.
					if (mCancelled || (mLoader != null && mLoader.isCancelled()) || (mExpander != null && mExpander.isCancelled())) {
						// A cancel wins even over a load that succeeded. The loaded playlist is
						// then dropped and sLoadedPlaylist is left unchanged.
						setStatus(CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							// Broadcast that the playlist loaded.
							Intent bcastIntent = new Intent();
							bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers can read it at once.
							sLoadedPlaylist = loadedPlaylist;
							// Send the name of the playlist file so the receiver knows what file loaded.
							bcastIntent.putExtra(EXTRA_FILENAME, filename);
							bcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							mBroadcastMgr.sendBroadcast(bcastIntent);
						}
					} else {
						// Generate a broadcast that we didn't load.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Typically STALE, NOT_FOUND or ERROR_LOADING.
						notLoadedIntent.putExtra(EXTRA_STATUS, mStatus.name());
						// Send the name of the playlist file so the receiver knows what file was not loaded.
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						mBroadcastMgr.sendBroadcast(notLoadedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				expandPlaylist(intent);
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again only when the playlist and filename are valid.
				// Otherwise it leaves ERROR_SAVING.
				setStatus(SAVING);
				// Save the last playlist loaded.
				savePlaylist(sLoadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// See onStartCommand.
			}
		}
	}

	// Called when an intent is passed to a started service. Note this is not called when the service is used by
	// binding.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Check what we are being asked to do.
			String action = intent.getAction();
			if (action != null && ACTION_CANCEL.equals(action)) {
				// This runs on the main thread as soon as the intent arrives, unlike
				// onHandleIntent, which queues it behind the current work. The volatile flag lets
				// the worker see it. Nothing here clears it, so it lasts for the life of this
				// instance.
				mCancelled = true;
				if (mLoader != null) {
					mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (mExpander != null) {
					mExpander.cancel();
				}
				// Without a start id, this stops the service even with intents still queued.
				// onDestroy then cancels the loader and expander again.
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
