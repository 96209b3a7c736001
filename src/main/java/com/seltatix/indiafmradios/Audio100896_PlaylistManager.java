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
 * Runs each intent on a single worker thread, one at a time in arrival order. The status is
 * mirrored to a SharedPreference so callers can poll it, and results go out as local broadcasts
 * whose actions start with PKG_PREFIX.
 */
public class Audio100896_PlaylistManager extends IntentService {

	private static final String PKG_PREFIX = "com.seltatix.indiafmradios.Audio100896.PlaylistManager.";
	private static final String ACTION_LOAD = PKG_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PKG_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PKG_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PKG_PREFIX + "action.CANCEL";
	private static final String ACTION_PLAYLIST_LOADED = PKG_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = PKG_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = PKG_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = PKG_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = PKG_PREFIX + "broadcast.ERROR";
	/**
	 * Extra keys use a different prefix from the actions, so getActionPrefix() does not cover
	 * them.
	 */
	private static final String EXTRA_PREFIX = "com.seltatix.indiafmradios.PlaylistManager.extra.";
	// extra param for ACTION_XXXXX actions
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	// extra parameters for ACTION_LOAD
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	// extra parameters for ACTION_EXPAND
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	// extra parameters for responses from ACTION_XXXXX actions
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	// the current status of the playlist manager is stored via a SharedPreference, with the following name and key:
	public static final String SP_PLAYLIST_MANAGER = "com.seltatix.indiafmradios.Audio100896.PlaylistManager";
	/**
	 * The value under this key is a PlaylistStatus name(), written by writeStatus.
	 */
	private static final String SP_PLAYLIST_MANAGER_STATUS_KEY = "STATUS";

	// broadcast manager for broadcasting progress updates within app
	private LocalBroadcastManager broadcastManager;
	// a reference to the currently active playlist
	private static Playlist currentPlaylist;
	// save the current status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// loaders and expanders that the playlist manager is currently running
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * These fields are volatile because onStartCommand and onDestroy read and cancel them on the
	 * main thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	// set when a cancel intent arrives
	private volatile boolean cancelled;

	public Audio100896_PlaylistManager() {
		super("Audio100896_PlaylistManager");
	}

	/**
	 * Helper method to return an intent that will, when started, load a playlist from a local file
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// prepare the intent that will be used to invoke the playlist manager
		Intent intent = new Intent(
				ACTION_LOAD,
				null,
				context,						// called from a context, so we can start the intent service directly
				Audio100896_PlaylistManager.class);
		// A null or empty filename makes the load end in ERROR_LOADING.
		intent.putExtra(EXTRA_FILENAME, filename);

		// a max age of 0 means the local version is always used
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * helper method to read the current status of the playlist manager
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// default status is UNKNOWN; only change if we have a valid value available via the shared preference
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;
		// With no stored key the result stays UNKNOWN; a stored string that is not a
		// PlaylistStatus name makes valueOf throw IllegalArgumentException.
		SharedPreferences sharedPrefs = context.getSharedPreferences(SP_PLAYLIST_MANAGER, MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains(SP_PLAYLIST_MANAGER_STATUS_KEY)) {
				String statString = sharedPrefs.getString(SP_PLAYLIST_MANAGER_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				stat = PlaylistStatus.valueOf(statString);
			}
		}
		return (stat);
	}

	/**
	 * Helper method to test whether a playlist is currently being loaded.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * helper method to test whether the playlist expansion / creation task is
	 * running.
	 * 
	 * @return	<code>true</code> if the task is expanding a playlist when
	 * 			this method is called, <code>false</code> otherwise
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Helper method to test whether a playlist is currently being saved.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as saving, since an expand can finish with a save when
		// EXTRA_SAVE_AFTER_EXPANDING is set.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns the prefix shared by the names of the manager's actions and broadcasts.
	 */
	public static String getActionPrefix() {
		return (PKG_PREFIX);
	}

	/**
	 * helper method to set the current active playlist
	 *
	 * @param playlist	reference to the active playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Static, so it is shared by every instance and outlives a stopped service while the
		// process lives.
		currentPlaylist = playlist;
	}

	/**
	 * helper method to access the current active playlist
	 *
	 * @return	reference to the active playlist
	 */
	static Playlist getCurrentPlaylist() {
		return (currentPlaylist);
	}

/*
 * These methods are responsible for loading and saving the playlist,
 * based on the Intents sent to the service
 */

	/**
	 * load and return a playlist
	 *
	 * @param filename		name of file from which playlist is loaded
	 * @param maxAgeMillis	maximum age of local version of playlist being loaded, in milliseconds; if the local version is older
	 *                      than this value, the status is set to STALE and no playlist is returned. <code>0</code> or less means
	 *                      the local version is always used.
	 *
	 * @return		reference to completed playlist, or <code>null</code> if an error occurred
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Outcomes: FRESH with a playlist; STALE, NOT_FOUND or ERROR_LOADING with null. A
		// cancelled or failed loader also returns null, with CANCELLED_LOADING or ERROR_LOADING.
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading so the load's own duration does not age the
				// file. Example: maxAge 86400000 and a file written 25 hours ago gives fileAge
				// 90000000, which is STALE.
				long timeNow = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					// loading was cancelled or failed
					playlist = null;
					setStatus(playlistLoader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				} else {
					// load succeeded; check the age of the loaded file
					long fileAge = timeNow - playlistLoader.timestamp;
					// A negative age (timestamp later than now) is treated as stale unless
					// maxAgeMillis is 0 or less.
					if (maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis)) {
						// file is recent enough, build the playlist from it
						playlist = playlistLoader.getPlaylist(this);

						// set the playlist status to fresh;
						setStatus(PlaylistStatus.FRESH);

						// tell the service that a fresh playlist is here
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
				}
			} catch (FileNotFoundException ffne) {
				// This catch must come before IOException, because FileNotFoundException is a
				// subclass and would otherwise never be reached.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return (playlist);
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
	 * without writing anything.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in playlistLoader while the status is SAVING, so onDestroy leaves this save
			// running.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Helper method that sets the current PlaylistStatus value for the playlist manager and also writes this value via a SharedPreference, so
	 * that bound activities can check the status of the service without relying on communication via broadcast Intents
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set before the broadcast that follows. broadcastError reads this.status, so
		// callers must set the status first.
		this.status = status;
		writeStatus(SP_PLAYLIST_MANAGER_STATUS_KEY, status);
	}

/*
 * these methods are used by the manager to indicate whether a playlist was successfully saved,
 * or that an error occurred
 */

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Helper method used to store the PlaylistStatus value via a SharedPreference, so
	 * that it can be checked by external processes
	 */
	private void writeStatus(String key, PlaylistStatus stat) {	SharedPreferences sharedPrefs = getSharedPreferences(SP_PLAYLIST_MANAGER, MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, stat.name());
				// commit() writes synchronously, so readStatus sees the new value before the
				// matching broadcast is sent.
				editor.commit();
			}
		}
	}

	private void broadcastError (String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

/*
 * local service methods
 */

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts from this manager stay inside the app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// when the service is stopped, cancel any ongoing load or expansion;
		// a loader is not cancelled while the manager is saving, so that the save completes
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// if we were called to load a playlist, the first thing to do is set the status to "loading".
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// the default maximum age is one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
										                      86400000L);
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel wins over the result, even when a playlist was returned.
					if (cancelled ||
						(playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist == null) {
							// broadcast an intent addressed to the sender of the original Intent, indicating that the playlist was not retrieved successfully
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// EXTRA_STATUS tells receivers whether the file was NOT_FOUND, STALE
							// or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							// broadcast an intent addressed to the sender of the original Intent
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before broadcasting so receivers calling getCurrentPlaylist()
							// get this playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// set the playlist manager status to "expanding"
				setStatus(PlaylistStatus.EXPANDING);

				// if the current playlist is null, then we should note an error and exit
				final Playlist sourcePlaylist = currentPlaylist;
				// Expanding needs a playlist loaded first.
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = sourcePlaylist.id;
					final Playlist playlist;
					// Resource ids default to 0. getStringArray throws Resources.NotFoundException
					// for an id with no array, so all four extras must be supplied.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null filename with the flag set still
					// reaches savePlaylist and ends in ERROR_SAVING.
					final boolean saveAfterExpanding =
							!"".equals(filename) &&
							(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// A cancel that arrived before this intent was dequeued skips the expansion.
					if (cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else {
						// expand the playlist loaded
						if (sourcePlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.ownerClassName);
								if (playlistExpander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									playlistExpander.description = sourcePlaylist.description;
									playlistExpander.language = sourcePlaylist.language;
									playlistExpander.category = sourcePlaylist.category;
									playlistExpander.imageUrl = sourcePlaylist.imageUrl;
									playlist = playlistExpander.
											addTracks(files, titles, descriptions, trackTypes).
											build();
								} else {
									playlist = null;
								}
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						// playlist expanded successfully

						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// tell the service that a fresh playlist is here
							AudioService.onPlaylistExpanded(playlist);
							// broadcast an intent addressed to the sender of the original intent
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the source before saving, so a
								// later ACTION_SAVE writes the expanded one.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// if we were instructed to save the expanded playlist, save it to the given file
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING for a null playlist or filename.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
	}
	}

	/**
	 * handles cancellation as soon as the intent arrives, before it is queued behind any running work
	 */
	@Override
	
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the intent arrives, while onHandleIntent may be
		// busy with earlier work. cancelled is never reset, so it stays true for this instance.
		// The super call still queues the intent, and onHandleIntent ignores ACTION_CANCEL.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
