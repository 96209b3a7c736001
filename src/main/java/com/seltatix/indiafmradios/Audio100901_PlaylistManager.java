/*
 * Loads, expands and saves playlists on an IntentService worker thread, picking the job from each
 * incoming Intent's action and reporting the outcome through local broadcasts. Loading reads a
 * saved file through a Playlist.PlaylistLoader and can reject a copy older than a given age.
 * Expanding builds a fuller playlist from four string-array resources with a
 * Playlist.PlaylistExpander. Saving writes a playlist back through a loader. The static current
 * playlist carries results between these steps: a successful load or expand sets it, and expand
 * and save read it. Each status change is kept in a field and persisted to shared preferences, so
 * other components can poll progress through the static status helpers.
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

public class Audio100901_PlaylistManager extends IntentService {

	/**
	 * Serves as the shared preferences file name for the persisted status and as the base of every
	 * action and broadcast string.
	 */
	private static final String LOADER_TAG = "com.seltatix.indiafmradios.Audio100901.PlaylistManager";
	
	private static final String ACTION_PREFIX = LOADER_TAG + ".";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * Broadcast actions are sent with CATEGORY_DEFAULT through LocalBroadcastManager, so only
	 * receivers in this app process get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_FILES_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * A value of zero or less turns off the age check in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_PLAYLIST_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String EXTRA_STATUS = "com.seltatix.indiafmradios.PlaylistManager.extra.STATUS";

	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Volatile because the worker thread writes it while onDestroy, on the main thread, reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Held in a field so onStartCommand and onDestroy can flag the loader from the main thread
	 * while the worker is using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set by a cancel Intent on the main thread and read by the worker between steps.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Static, so the playlist outlives a single service instance; a later expand or save Intent
	 * works on whatever is stored here.
	 */
	private static Playlist currentPlaylist;

	public Audio100901_PlaylistManager() {
		super(Audio100901_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Lets callers choose the playlist that a following expand or save will use.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * Creates an Intent that makes this service load the given playlist file,
	 * whatever the age of the saved copy.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio100901_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Passing zero disables the age check, so any saved copy is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is not flagged while status is SAVING, so a save in progress through the
		// loader field is not marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent i, int flags, int startId) {
		// Cancel is handled here because onHandleIntent runs queued Intents one at a time on the
		// worker thread, and a queued cancel would arrive only after the current job ends.
		if (i != null && ACTION_CANCEL.equals(i.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel Intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(i, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			// get action
			final String action = intent.getAction();
			// load
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// One day is 1000 × 60 × 60 × 24 = 86,400,000 ms, used when the extra is absent.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24); // default 1 day
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked first, so a playlist read before the cancel is
					// discarded rather than published.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						final Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(i);
					} else if (playlist != null) {
						final Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting, so a receiver that calls getCurrentPlaylist
						// sees the new playlist.
						currentPlaylist = playlist;
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(i);
					}
				}
			}
			// expand
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist left by a previous load, expand or
				// setCurrentPlaylist call.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String id = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean doSave = false;
					// Saving needs both the flag and a filename that is not empty; a null filename
					// passes this test and is then rejected by savePlaylist with ERROR_SAVING.
					if (!"".equals(filename)) {
						if (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) doSave = true;
					}
					final Playlist expandedPlaylist;
					// Returning here skips the expander result checks below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						expandedPlaylist = null;
						return;
					} else {
						expandedPlaylist = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					} else if (expandedPlaylist != null) {
						// The expanded playlist goes to AudioService and becomes the current
						// playlist before the broadcast, so receivers find it in place.
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist
						AudioService.onPlaylistExpanded(expandedPlaylist);
						final Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						localBroadcastManager.sendBroadcast(i);
						// Status moves on to SAVING and then SAVED or ERROR_SAVING after EXPANDED
						// has been broadcast.
						if (doSave) savePlaylist(expandedPlaylist, filename);
					}
				}
			}
			// save
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or a missing filename ends in ERROR_SAVING with an error
				// broadcast.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			// cancel
			else if (ACTION_CANCEL.equals(action)) {
				// see onStartCommand()
			}
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();
		final Playlist playlist;
		if (loader == null) return null;
		try {
			// Taken before loading, so time spent reading the file does not count toward the age.
			final long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled()) return null;
			if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			// check age of cached file (if any)
			// if it's too old, return null
			final long age = now - loader.timestamp;
			// Example: a maximum of 86,400,000 ms and a timestamp 90,000,000 ms before now give an
			// age over the maximum, so the copy is STALE. A negative age, from a timestamp later
			// than now, is also treated as stale.
			if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
				playlist = null;
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told only about playlists that passed the age check.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (final FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		} 
		return null;
	}
	
	private Playlist expandPlaylist(Playlist playlist, int filesResId,
			int titlesResId, int descriptionsResId, int trackTypesResId) {
		
		if (playlist == null) return null;
		
		final Resources resources = getResources();
		if (resources == null) return null;
		
		// The expander takes id, owner, category, region, language and genre from the source
		// playlist. The tracks come from the four resource arrays.
		expander = new Playlist.PlaylistExpander(playlist.id, playlist.ownerClassName);
		if (expander == null) return null;

		final String[] playlistFiles = resources.getStringArray(filesResId);
		
		final String[] titles = resources.getStringArray(titlesResId);

		final String[] descriptions = resources.getStringArray(descriptionsResId);

		final String[] trackTypeStrings = resources.getStringArray(trackTypesResId);

		expander.category = playlist.category;
		expander.region = playlist.region;
		expander.language = playlist.language;
		expander.genre = playlist.genre;

		return expander.addTracks(playlistFiles, titles, descriptions, trackTypeStrings).build();
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader field is reused, so a cancel during the save targets this loader as well.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} 
	}
	
	/**
	 * Every status change goes through here, keeping the field that broadcasts read in step with
	 * the persisted value that getStatus reads.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}
	
	/**
	 * The filename and id are added only when non-null, so receivers must treat both extras as
	 * optional.
	 */
	private void broadcastError(String filename, String id) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
		if (id != null) i.putExtra(EXTRA_PLAYLIST_ID, id);
		localBroadcastManager.sendBroadcast(i);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(i);
	}

	/**
	 * Reads the persisted status, so callers outside the service can check progress. It returns
	 * UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences pref = contextWrapper.getSharedPreferences(LOADER_TAG, Context.MODE_PRIVATE);
		if (pref != null) {
			// see saveStatus()
			if (pref.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * True while a load or expand is in progress by the persisted status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * True while a save or expand is in progress by the persisted status.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		final SharedPreferences pref = getSharedPreferences(LOADER_TAG, MODE_PRIVATE);
		if (pref != null) {
			final SharedPreferences.Editor edit = pref.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				// commit writes synchronously, so the new status is on disk before setStatus
				// returns and any broadcast that follows is sent.
				edit.commit();
			}
		}
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Exposes the prefix shared by all action and broadcast strings, so callers can match
	 * broadcasts from this service.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
