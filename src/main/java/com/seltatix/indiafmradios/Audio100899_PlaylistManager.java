/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread. Each
 * outcome goes out as a local broadcast, and progress is recorded as a status name in private
 * shared preferences. A load reads a stored playlist, rejects it if older than a maximum age, and
 * publishes it as the process-wide active playlist held in a static field. An expand merges
 * string-array resources into the active playlist and can save the result afterwards. Cancel
 * requests are caught in onStartCommand on the main thread, so they can stop the loader or
 * expander while a request is still running on the worker thread.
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

public class Audio100899_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast name below is built from this prefix, so it must be declared
	 * first: static fields initialize in textual order.
	 */
	private static final String ACTION_BASE = getActionPrefix(); 
	public static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
	
	/**
	 * Extra keys are shared by request intents and result broadcasts; EXTRA_FILENAME and
	 * EXTRA_PLAYLIST_ID appear in both directions.
	 */
	static final String EXTRA_FILENAME = "com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME";	
	private static final String EXTRA_PLAYLIST_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.PLAYLIST_ID";	
	private static final String EXTRA_STATUS = "com.seltatix.indiafmradios.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Broadcasts use the same prefix as actions and differ only by the "broadcast." segment.
	 */
	private static final String BROADCAST_BASE = ACTION_BASE;
	static final String BROADCAST_PLAYLIST_SAVED  = BROADCAST_BASE + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "broadcast.PLAYLIST_NOT_LOADED";	
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_BASE + "broadcast.ERROR";	
	
	/**
	 * Status is kept here, not only in the field, so readStatus can report it to other components
	 * and to later service instances.
	 */
	private static final String PREFS_NAME = "com.seltatix.indiafmradios.Audio100899.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	
	//one day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist activePlaylist;
	/**
	 * Set only by a CANCEL intent and never reset within this instance.
	 */
	private volatile boolean cancelRequested;
	/**
	 * One field serves both loading and saving; savePlaylist replaces it with a loader wrapping
	 * the playlist being saved.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager localBroadcastManager;	
	
	public Audio100899_PlaylistManager() {
		// Names the worker thread that runs onHandleIntent.
		super("Audio100899_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio100899_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 skips the staleness test in loadPlaylist, so a file of any age is
		// accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained here rather than in the constructor because the service context is ready only
		// once onCreate runs.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);		
	}

	@Override
	public void onDestroy() {
		//while the playlist is being saved the loader is left running
		if(status == PlaylistStatus.SAVING) {
			//do nothing
		} else if(loader != null && (loader.isLoading() || loader.isPending())) {
			// Loader cancellation is done by writing its state field directly; the expander has a
			// cancel method instead.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * IntentService calls this serially on one worker thread, so requests queue behind each other
	 * and each runs to completion before the next starts.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist loadedPlaylist = null;
		String filename;

		if (intent != null) {
			String action = intent.getAction();
			//Action: LOAD
			if (ACTION_LOAD.equals(action)) {
				// Status is set before validation, so readers see LOADING even for a request
				// rejected at once.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// loadPlaylist records STALE, NOT_FOUND, ERROR_LOADING or FRESH itself.
					loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					//check for cancellation
					if(cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Only the id travels in the broadcast; receivers fetch the playlist
						// through getCurrentPlaylist, which is updated before sending.
						activePlaylist = loadedPlaylist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			//Action: EXPAND
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist sourcePlaylist = Audio100899_PlaylistManager.getCurrentPlaylist();
				if (sourcePlaylist != null) {
					String sourcePlaylistId = sourcePlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
					//get filename that should be used in order to save playlist
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test. Example: filename null and
					// flag true gives saveAfterExpanding true, and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					//check for cancellation
					if(cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						loadedPlaylist = null;
						return;
					} else if (sourcePlaylist != null) {
						Resources appResources = getResources();
						if(appResources != null) {
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.ownerClassName);
							if(expander != null) {
								String[] filesResources = appResources.getStringArray(filesResId);
								String[] titlesResources = appResources.getStringArray(titlesResId);
								String[] descriptionsResources = appResources.getStringArray(descriptionsResId);
								String[] trackTypeResources = appResources.getStringArray(trackTypesResId);
								// The expander starts from the source playlist's arrays by
								// reference; expand combines them with the resource arrays read
								// above.
								expander.files = sourcePlaylist.files; 
								expander.titles = sourcePlaylist.titles;
								expander.descriptions = sourcePlaylist.descriptions;
								expander.trackTypes = sourcePlaylist.trackTypes;
								loadedPlaylist = expander.expand(filesResources, titlesResources, descriptionsResources, trackTypeResources);
							} else {
								loadedPlaylist = null;
							}
						} else {
							loadedPlaylist = null;
						}
					} else {
						loadedPlaylist = null;
					}
					//check for cancellation
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
						return;
					} else if (loadedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast, and activePlaylist is
						// replaced before receivers hear of it.
						AudioService.onPlaylistExpanded(loadedPlaylist);
						if (loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							activePlaylist = loadedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						if(saveAfterExpanding) {
							// The save runs on the same worker thread, so its SAVED or
							// ERROR_SAVING status overwrites EXPANDED before the next queued
							// request starts.
							savePlaylist(loadedPlaylist, filename);
						}
					} else { 
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					} 
				} else { 
					// No active playlist exists to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} 
			//Action: SAVE
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is active at this moment, which may be null;
				// savePlaylist turns that into ERROR_SAVING.
				savePlaylist(Audio100899_PlaylistManager.getCurrentPlaylist(), filename);
			//Action: CANCEL
			} else if (ACTION_CANCEL.equals(action)) {
				//handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {	
		// A null intent goes straight to IntentService handling.
		if(intent == null) return super.onStartCommand(intent, flags, startId);
		String action = intent.getAction();
		// This runs on the main thread as soon as startService is called, unlike onHandleIntent,
		// so a cancel reaches a request that is already running.
		if(ACTION_CANCEL.equals(action)) {
			cancelRequested = true;
			if(loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if(expander != null) expander.cancel();
			// The cancel intent is still passed to super and queued; onHandleIntent ignores it,
			// and onDestroy applies its own cancellation.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns a playlist only on the FRESH path; every other path returns null with the reason in
	 * status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader == null) return loadedPlaylist;
		long loadStartTimestamp;
		long age = 0L;
		try {
			loadStartTimestamp = System.currentTimeMillis();
			loader.load(this, filename);
			// On cancellation, returns null without changing status. Status stays LOADING, and the
			// caller takes the cancelled path if isDone is true. A failed load sets ERROR_LOADING.
			if(loader.isCancelled()) return loadedPlaylist;
			if(loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return loadedPlaylist;
			}
			// Example: load starts at 1,000,000 and the file's timestamp is 900,000, so age is
			// 100,000, well under the one-day default. A negative age, a timestamp later than the
			// start, counts as stale.
			age = loadStartTimestamp - loader.timestamp;
			if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return loadedPlaylist;
			}
			loadedPlaylist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(loadedPlaylist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return loadedPlaylist;
	}
	
	/**
	 * On success or failure this sends its own broadcast, unlike loadPlaylist, which leaves
	 * broadcasting to the caller.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
			Playlist loadedPlaylist = playlist;
			if (loadedPlaylist == null || filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			} else {
				setStatus(PlaylistStatus.SAVING);
				// Replacing the loader field means onDestroy's SAVING check refers to this save.
				loader = new Playlist.PlaylistLoader(loadedPlaylist);
				if(loader == null) return;
				try {
							loader.save(this, filename);
							// SAVED and its broadcast happen only if save returns without an
							// exception.
							setStatus(PlaylistStatus.SAVED);
							broadcastPlaylistSaved(filename);
				} catch (IOException e) {
						e.printStackTrace();
						setStatus(PlaylistStatus.ERROR_SAVING);
						broadcastError(filename, null);
				}
			}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Status name always goes in; filename and id are added only when non-null, so receivers must
	 * handle their absence.
	 */
	private void broadcastError(String filename, String id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if(id != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		localBroadcastManager.sendBroadcast(broadcastIntent);
		
	}
	
	/**
	 * Updates the in-memory field and the stored preference together, so both agree after each
	 * step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatusPref(KEY_STATUS, status);
	}
	
	private void putStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs;
		prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE );
		if(prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if(editor != null) {
			editor.putString(key, status.name());
			// commit writes synchronously on the calling thread, so a readStatus call after this
			// returns sees the new value.
			editor.commit();
		}
	}
	
	//Read keys
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status has ever been written.
		PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs;
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE );
		if(prefs == null) return defaultStatus;
		if(prefs.contains(KEY_STATUS)) return 
			PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		else return defaultStatus;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading because an expand replaces the active playlist.
	 */
	static boolean isBusyLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING also counts as saving because an expand may end in a save.
	 */
	static boolean isBusySaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Plain static access without synchronization; it returns whatever the last LOAD, EXPAND or
	 * setCurrentPlaylist stored.
	 */
	static Playlist getCurrentPlaylist() {
		return activePlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		activePlaylist = playlist;
	}
	
	/**
	 * Public so receivers can build the same action and broadcast names.
	 */
	public static String getActionPrefix() {
		return "com.seltatix.indiafmradios.Audio100899.PlaylistManager."; 
	}

}
