/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each request sets a PlaylistStatus. The
 * status is kept both in a field and in private SharedPreferences, so other components can poll it
 * through readStatus and the static isBusy helpers. The loaded or expanded playlist is held in a
 * static field shared with callers, and AudioService is told about each new playlist. A CANCEL
 * intent is seen in onStartCommand on the main thread, where it flags the running loader or
 * expander before the worker ever reaches that intent.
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

public class Audio100906_PlaylistManager extends IntentService {

	/**
	 * Shared start of every action and broadcast string this service uses; for example, the LOAD
	 * action is this prefix followed by action.LOAD.
	 */
	public static String getActionPrefix() {
		return "com.seltatix.indiafmradios.Audio100906.PlaylistManager.";
	}

	// Private variables

	private LocalBroadcastManager broadcastManager;

	/**
	 * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile. It
	 * is never reset, so it holds for the rest of this service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * The loader from the latest load or save, kept so that a cancel or onDestroy can mark it
	 * cancelled while it is working.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Mirror of the last status written to preferences; the broadcast helpers copy its name into
	 * the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives each service instance; it is changed only through setCurrentPlaylist,
	 * which the loaded and expanded broadcasts call.
	 */
	private static Playlist currentPlaylist;

	
	public Audio100906_PlaylistManager()
	{
		// The name given to the superclass is used for the IntentService worker thread.
		super(Audio100906_PlaylistManager.class.getSimpleName());
	}
	
	// Static methods

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static Intent createLoadIntent(Context context,
			String playlistFilename) {
		Intent intent = new Intent(
				"com.seltatix.indiafmradios.Audio100906.PlaylistManager.action.LOAD",
				null, context, Audio100906_PlaylistManager.class);
		intent.putExtra(
				"com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME",
				playlistFilename);
		// a max age of 0 disables the staleness check
		intent.putExtra(
				"com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}

	/**
	 * EXPANDING counts as busy here and also in isBusySaving, because an expand can end in a save.
	 */
	static boolean isBusyLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		if (readStatus(contextWrapper) == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	static boolean isBusySaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	/**
	 * Null prefs or a null editor simply skip the write; commit stores the value before returning.
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(
				"com.seltatix.indiafmradios.Audio100906.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}
		editor.putString(key, value.name());
		editor.commit();
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. A stored name that matches no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.seltatix.indiafmradios.Audio100906.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null
				&& prefs.contains("STATUS")) {
			String statusName = prefs.getString(
					"STATUS",
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// Instance methods

	private void setStatus(PlaylistStatus status) {
		// Updates the field and the stored value together. Callers that broadcast must call this
		// first, because the broadcast helpers read the field.
		this.status = status;
		saveStatus("STATUS", status);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while a LOAD
	 * or EXPAND is still running on the worker. The CANCEL intent itself is still queued and later
	 * ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.seltatix.indiafmradios.Audio100906.PlaylistManager.action.CANCEL"
					.equals(action)) {
				cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader in use for saving is not marked cancelled here, so destroying the service
		// leaves an unfinished save alone; pending or running loads and expands are cancelled.
		if (this.status != PlaylistStatus.SAVING
				&& this.loader != null
				&& (this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null
				&& (this.expander.isPending() || this.expander
						.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.seltatix.indiafmradios.Audio100906.PlaylistManager.action.LOAD"
					.equals(action)) {
				// LOADING is stored before anything else, so isBusyLoading answers true for the
				// whole request.
				this.setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent
						.getStringExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME");
				// Without this extra, the max age defaults to one day, 86400000 ms.
				final long maxAgeMillis = intent.getLongExtra(
						"com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				// A null or empty filename gives ERROR_LOADING and no load is attempted.
				if (playlistFilename != null && !"".equals(playlistFilename)) {
					Playlist newPlaylist = loadPlaylist(playlistFilename,
							maxAgeMillis);
					// don't report a playlist whose loading or expanding was
					// cancelled meanwhile
					if (cancelled || (this.loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()) ) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.sendErrorBroadcast(playlistFilename, null);						
						return;
					}
					// A null playlist means loadPlaylist has already stored the reason, such as
					// NOT_FOUND or STALE, and the not-loaded broadcast carries that status.
					if (newPlaylist != null) {
						this.sendLoadedBroadcast(newPlaylist, playlistFilename);
					} else {
						this.sendNotLoadedBroadcast(playlistFilename);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.sendErrorBroadcast(playlistFilename, null);
				}

			} else if ("com.seltatix.indiafmradios.Audio100906.PlaylistManager.action.EXPAND"
					.equals(action)) {
				// Expands the current playlist using four string-array resources whose ids arrive
				// in the extras; with no current playlist the request ends as ERROR_EXPANDING.
				this.setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = Audio100906_PlaylistManager
						.getCurrentPlaylist();
				if (playlist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.sendErrorBroadcast(null, null);
					return;
				}
				final String playlistId = playlist.id;
				Playlist expandedPlaylist = null;
				// Each resource id is 0 when its extra is missing.
				final int filesResId = intent.getIntExtra(
						"com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra(
						"com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra(
						"com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra(
						"com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String playlistFilename = intent
						.getStringExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME");
				// Saving needs the flag and a filename that is not empty. A null filename still
				// passes this test, then ends as ERROR_SAVING inside savePlaylist.
				final boolean saveAfterExpanding = (!"".equals(playlistFilename) && intent
						.getBooleanExtra(
								"com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false));
				if (cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);					
					this.sendErrorBroadcast(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = this.getResources();
					if (resources != null) {
						this.expander = new Playlist.PlaylistExpander(playlist.id,
								playlist.ownerClassName);
						if (this.expander != null) {
							String[] files = resources
									.getStringArray(filesResId);
							String[] titles = resources
									.getStringArray(titlesResId);
							String[] descriptions = resources
									.getStringArray(descriptionsResId);
							String[] trackTypes = resources
									.getStringArray(trackTypesResId);

							// transfer the playlist properties to the expander
							expander.publisherId = playlist.publisherId;
							expander.description = playlist.description;
							expander.title = playlist.title;
							expander.version = playlist.version;

							expandedPlaylist = expander.expand(files,
									titles, descriptions, trackTypes);
						}

					}

				}
				// An expander that was cancelled during expand reports CANCELLED_EXPANDING, even
				// if it returned a playlist.
				if (this.expander != null
						&& this.expander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);		
					sendErrorBroadcast(null, playlist.id);
					return;
				}

				if (expandedPlaylist != null) {
					// the expanded playlist becomes the current one
					this.setStatus(PlaylistStatus.EXPANDED);					
					// AudioService is told about the expanded playlist before the broadcast is
					// sent.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					this.sendExpandedBroadcast(expandedPlaylist);
					// The save runs after the expanded broadcast, so the status moves from
					// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						this.savePlaylist(expandedPlaylist, playlistFilename);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);					
					this.sendErrorBroadcast(null, playlistId);
				}

			} else if ("com.seltatix.indiafmradios.Audio100906.PlaylistManager.action.SAVE"
					.equals(action)) {
				// Saves whatever getCurrentPlaylist holds; a null playlist or filename ends as
				// ERROR_SAVING inside savePlaylist.
				this.setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = Audio100906_PlaylistManager.getCurrentPlaylist();
				final String playlistFilename = intent
						.getStringExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME");
				this.savePlaylist(playlist, playlistFilename);
			} else if ("com.seltatix.indiafmradios.Audio100906.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// cancelling is handled in onStartCommand
				return;
			}
		}

	}

	/**
	 * Writes the playlist through a PlaylistLoader built around it and stored in the loader field;
	 * the SAVING status keeps onDestroy from cancelling it. Only IOException is caught, and it
	 * ends as ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || (filename == null || "".equals(filename))) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.sendErrorBroadcast(filename, null);
			return;
		}
		this.setStatus(PlaylistStatus.SAVING);
		// create a loader for writing the playlist
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			this.loader.save(this, filename);
			this.setStatus(PlaylistStatus.SAVED);
			this.sendSavedBroadcast(filename);
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}

	/**
	 * Returns the playlist only when the load succeeds and the file is fresh enough. Each failure
	 * it catches returns null after storing the reason: CANCELLED_LOADING, ERROR_LOADING, STALE or
	 * NOT_FOUND.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		this.loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (this.loader != null) {
			try {
				// Taken before the load, so the age is measured from the moment the request began.
				long startOfLoad = System.currentTimeMillis();
				// only I/O errors are handled here
				this.loader.load(this, filename);
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					this.setStatus(this.loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
					return null;
				}
				// Example: a file stamped two days before startOfLoad gives 172800000 ms, above
				// the one-day default, so it is STALE. A stamp later than startOfLoad gives a
				// negative age and is STALE too.
				long timeSinceLoad = startOfLoad - this.loader.timestamp;
				if (maxAgeMillis > 0
						&& (timeSinceLoad < 0 || timeSinceLoad > maxAgeMillis)) {
					this.setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = this.loader.getPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to be told apart.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void sendLoadedBroadcast(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent ipcIntent = new Intent();
			ipcIntent.setAction("com.seltatix.indiafmradios.Audio100906.PlaylistManager.broadcast.PLAYLIST_LOADED");
			ipcIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Makes the playlist current before the broadcast goes out, so a receiver calling
			// getCurrentPlaylist gets this one.
			Audio100906_PlaylistManager.setCurrentPlaylist(playlist);
			ipcIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", filename);
			ipcIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.PLAYLIST_ID",
					playlist.id);
			this.broadcastManager.sendBroadcast(ipcIntent);
		}
	}

	private void sendExpandedBroadcast(Playlist playlist) {
		if (playlist != null) {
			Intent ipcIntent = new Intent();
			ipcIntent.setAction("com.seltatix.indiafmradios.Audio100906.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			ipcIntent.addCategory(Intent.CATEGORY_DEFAULT);
			Audio100906_PlaylistManager.setCurrentPlaylist(playlist);
			ipcIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.PLAYLIST_ID",
					playlist.id);
			this.broadcastManager.sendBroadcast(ipcIntent);
		}
	}

	private void sendSavedBroadcast(String filename) {
		Intent ipcIntent = new Intent();
		ipcIntent.setAction("com.seltatix.indiafmradios.Audio100906.PlaylistManager.broadcast.PLAYLIST_SAVED");
		ipcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		ipcIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", filename);
		this.broadcastManager.sendBroadcast(ipcIntent);
	}

	private void sendNotLoadedBroadcast(String filename) {
		Intent ipcIntent = new Intent();
		ipcIntent
				.setAction("com.seltatix.indiafmradios.Audio100906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		ipcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status stored by loadPlaylist, so receivers can tell NOT_FOUND from STALE
		// and the other outcomes.
		ipcIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.STATUS",
				status.name());
		ipcIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", filename);
		this.broadcastManager.sendBroadcast(ipcIntent);
	}

	/**
	 * Filename and playlist id are added only when non-null. STATUS always comes from the field,
	 * so the failure status must be set before this is called.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent ipcIntent = new Intent();
		ipcIntent.setAction("com.seltatix.indiafmradios.Audio100906.PlaylistManager.broadcast.ERROR");
		ipcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		ipcIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.STATUS",
				this.status.name());
		if (filename != null) {
			ipcIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			ipcIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		this.broadcastManager.sendBroadcast(ipcIntent);
	}
}
