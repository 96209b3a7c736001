/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * Each outcome is reported through local broadcasts, and each status is written to shared
 * preferences so the static helpers can check progress without a service instance. A load reads a
 * saved file through Playlist.PlaylistLoader and accepts it only if it is young enough. An expand
 * builds a new playlist from the static current playlist plus four string-array resources and may
 * then save it. Cancellation arrives on the main thread in onStartCommand, and the worker polls it
 * through volatile fields.
 */
package com.seltatix.indiafmradios;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio100948_PlaylistManager extends IntentService {

	/**
	 * Root for the action and broadcast names, and, with CLASSNAME appended, also the
	 * shared-preferences file name, so changing it makes readStatus look in a different file.
	 */
	static final String ACTION_PREFIX = "com.seltatix.indiafmradios.Audio100948.";
	static final String CLASSNAME = "PlaylistManager";

	//======================================================================================================

	static final String ACTION_LOAD = ACTION_PREFIX + CLASSNAME +  ".action.LOAD";
	/**
	 * Needs currentPlaylist to be set and all four resource-id extras to be present.
	 */
	static final String ACTION_EXPAND = ACTION_PREFIX + CLASSNAME +  ".action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + CLASSNAME +  ".action.SAVE";
	/**
	 * Acted on in onStartCommand; the queued intent itself does nothing in onHandleIntent.
	 */
	static final String ACTION_CANCEL = ACTION_PREFIX + CLASSNAME +  ".action.CANCEL";

	/**
	 * Results go only through LocalBroadcastManager, so receivers must register there, and every
	 * broadcast carries CATEGORY_DEFAULT.
	 */
	static final String BROADCAST_EXPANDED = ACTION_PREFIX + CLASSNAME + ".broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_LOADED = ACTION_PREFIX + CLASSNAME + ".broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_NOT_LOADED = ACTION_PREFIX + CLASSNAME + ".broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_SAVED = ACTION_PREFIX + CLASSNAME + ".broadcast.PLAYLIST_SAVED";
	/**
	 * Carries EXTRA_STATUS with the status name, plus the file name or playlist id when it is
	 * known.
	 */
	static final String BROADCAST_ERROR = ACTION_PREFIX + CLASSNAME + ".broadcast.ERROR";

	// extras use the package name without the "Audio100948." part
	static final String EXTRA_FILENAME = "com.seltatix.indiafmradios." + CLASSNAME + ".extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.seltatix.indiafmradios." + CLASSNAME + ".extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.seltatix.indiafmradios." + CLASSNAME + ".extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.seltatix.indiafmradios." + CLASSNAME + ".extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.seltatix.indiafmradios." + CLASSNAME + ".extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.seltatix.indiafmradios." + CLASSNAME + ".extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.seltatix.indiafmradios." + CLASSNAME + ".extra.SAVE_AFTER_EXPANDING";
	/**
	 * When absent from a load intent the age limit defaults to one day; zero or a negative value
	 * turns the age check off.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.seltatix.indiafmradios." + CLASSNAME + ".extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.seltatix.indiafmradios." + CLASSNAME + ".extra.STATUS";

	/**
	 * Set in onCreate and used by every broadcast helper, so nothing may broadcast before onCreate
	 * has run.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Written by the worker thread and read by onDestroy on the main thread, hence volatile.
	 * setStatus is the only writer and copies each value into preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced for each request on the worker and cancelled from the main thread in onStartCommand
	 * or onDestroy, so both threads touch these.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by ACTION_CANCEL and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Process-wide playlist: the template for expanding and the source for saving. It is replaced
	 * after a successful load or expand.
	 */
	private static Playlist currentPlaylist;

	//======================================================================================================

	public Audio100948_PlaylistManager() {
		// Names the worker thread that runs onHandleIntent.
		super("Audio100948_PlaylistManager");
	}

	//======================================================================================================

	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio100948_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
        // A zero age limit accepts a saved file however old, unlike the one-day default used when
        // the extra is missing.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// this is called on worker thread, sometimes loader can be modified by main thread,
	//  so it's volatile and also null-checked at key places
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
			try {
				long timeStart = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age is the start time minus the loader's timestamp. With a timestamp 1,000
					// ms before start and the default limit of 86,400,000 ms, elapsed is 1,000 and
					// the file counts as fresh. A timestamp later than start gives a negative age,
					// which counts as stale unless the limit is off.
					long elapsed = timeStart - loader.timestamp;
						if (maxAgeMillis <= 0 || elapsed >= 0 && elapsed <= maxAgeMillis) {
							playlist = loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
                            // Only a fresh playlist reaches AudioService; currentPlaylist is set
                            // later by sendLoadedBroadcast, and only when the request was not
                            // cancelled.
                            AudioService.onPlaylistLoaded(playlist);
						}
						else {
							setStatus(PlaylistStatus.STALE);
						}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// NOT_FOUND is kept apart from ERROR_LOADING; both end with a null return, which
				// the caller reports as not loaded.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
                e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
		// Null whenever the file was missing, stale, failed or cancelled.
		return playlist;
	}

	//======================================================================================================

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(ACTION_PREFIX + CLASSNAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	//======================================================================================================

	public static String getActionPrefix() {
		// Unlike ACTION_PREFIX, the result ends with a dot after CLASSNAME.
		return ACTION_PREFIX + CLASSNAME + ".";
	}

	//======================================================================================================

	static void setCurrentPlaylist(Playlist playlist) {
		// Replaces the playlist that later expand and save requests will use.
		currentPlaylist = playlist;
	}

	//======================================================================================================

	private void savePlaylist(Playlist playlist, String fileName) {
		// A missing playlist or a null or empty name fails at once with ERROR_SAVING, and the
		// error broadcast carries whatever name was given.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else {
			// SAVING is set before writing, so an onDestroy during the write leaves this loader
			// running.
			setStatus(PlaylistStatus.SAVING);
			// The loader wraps the playlist to do the write. Storing it in the shared field puts
			// it within reach of onStartCommand's cancel.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(fileName);
			}
			catch (IOException e) {
                e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	//======================================================================================================

	private void setStatus(PlaylistStatus status) {
		// The field is set before the preference, so broadcasts that read the field report the
		// same value that readStatus will return.
		this.status = status;
		saveStatusPref("STATUS", status);
	}

	//======================================================================================================

	private void broadcastSaved(String fileName) {
		Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	//======================================================================================================

	private void saveStatusPref(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX + CLASSNAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, which is acceptable because setStatus is only
				// reached from the worker thread.
				editor.commit();
			}
		}
	}

	//======================================================================================================

	private void broadcastError(String fileName, String playlistID) {
		Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the current status field, so setStatus must come before every call.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	//======================================================================================================

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	//======================================================================================================

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	//======================================================================================================

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// These check only the stored status, so they report whatever the last setStatus wrote,
		// even when no request is running.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	//======================================================================================================

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	//======================================================================================================

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	//======================================================================================================

	@Override
	public void onDestroy() {
		// SAVING is exempt so a save in progress can finish. Any other pending or running load is
		// marked cancelled, which loadPlaylist and onHandleIntent then see.
		if (status != PlaylistStatus.SAVING) { // saving is not interrupted; loading may be cancelled
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			// The expander is cancelled whatever the status.
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	//======================================================================================================

	@Override
	// HandleIntent is called on the worker thread
	protected void onHandleIntent(Intent intent) {
		// Intents are handled one at a time in arrival order, so a save queued after an expand
		// sees the playlist that the expand stored.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the name is checked, so isLoadingOrExpanding turns true at
				// once.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation is checked after loading, so a playlist finished just before a
					// cancel is still thrown away and reported as CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else {
						if (playlist != null) {
							sendLoadedBroadcast(fileName, playlist);
						}
						else { // not found, stale, or error
							// The broadcast carries the NOT_FOUND, STALE or ERROR_LOADING status
							// that loadPlaylist set.
							sendNotLoadedBroadcast(fileName);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Copied into a local so later changes to the static field do not affect this
				// expansion.
				Playlist templatePlaylist = currentPlaylist;
				if (templatePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String templatePlaylistID = templatePlaylist.id;
				// Each id defaults to 0 when absent, and getStringArray needs a real array
				// resource, so callers must send all four.
				final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// An empty name turns off saving. A null name still passes this test and is then
				// rejected by savePlaylist with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(fileName) &&
						                           intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, templatePlaylistID);
					return;
				}
				else {
					if (templatePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander takes the template's id and owner class and copies its
							// description, creator, genre and image URL; the tracks come only from
							// the four resource arrays.
							expander = new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.ownerClassName);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResID);
								String[] titles = resources.getStringArray(titlesResID);
								String[] descriptions = resources.getStringArray(descriptionsResID);
								String[] trackTypes = resources.getStringArray(trackTypesResID);
								expander.description = templatePlaylist.description;
								expander.creator = templatePlaylist.creator;
								expander.genre = templatePlaylist.genre;
								expander.imageUrl = templatePlaylist.imageUrl;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
				}
				// A cancel during building wins over a playlist that was built.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, templatePlaylistID);
				}
				else {
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before currentPlaylist is replaced and before the
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before sending, so receivers that call getCurrentPlaylist
                            // get the expanded playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(broadcast);
                        }
						if (saveAfterExpanding) {
							// Runs after the expanded broadcast and moves the status through
							// SAVING to SAVED or ERROR_SAVING.
							savePlaylist(playlist, fileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, templatePlaylistID);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds at this moment; if it is null the result is
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// nothing to do here; cancelling is handled in onStartCommand
			}
		}
	}

	//======================================================================================================

	private void sendNotLoadedBroadcast(String fileName) {
		Intent intent = new Intent();
        intent.setAction(BROADCAST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read from the field that loadPlaylist last set.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	//======================================================================================================

	private void sendLoadedBroadcast(String fileName, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
            intent.setAction(BROADCAST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending so receivers see the loaded playlist through getCurrentPlaylist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, fileName);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	//======================================================================================================

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is busy instead of waiting its turn.
		if (intent != null) {
            final String action = intent.getAction();
            if (Audio100948_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
                if (expander != null) {
                    expander.cancel();
                }
				// Stopping the service leads to onDestroy, which repeats the cancel on the loader
				// and expander.
				stopSelf();
            }
		}
		// The superclass queues the intent, including ACTION_CANCEL, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	//======================================================================================================

}
