/*
 * Runs load, expand and save requests one at a time on the IntentService worker thread and keeps
 * the resulting playlist in a static field that callers reach through getCurrentPlaylist and
 * setCurrentPlaylist. Each step records a PlaylistStatus both in a volatile field and in private
 * shared preferences, so other components can poll it through readStatus and the is... helpers.
 * Outcomes go out as local broadcasts carrying filename, playlist id or status extras. A CANCEL
 * intent is caught in onStartCommand as it arrives and flags the loader or expander in use
 * directly.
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

/** Service that loads, expands and saves the current Playlist in the background
 * and reports the results as local broadcasts. */
public class Audio100939_PlaylistManager extends IntentService {

	/**
	 * Shared across service instances: set after a successful load or expand, read as the source
	 * for EXPAND and SAVE, and reachable from outside through the static accessors.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Last value passed to setStatus; onHandleIntent writes it on the worker thread, while
	 * onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Set only by a CANCEL intent and never reset, so LOAD and EXPAND requests that this instance
	 * handles afterwards end as cancelled.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Audio100939_PlaylistManager() {
		super("Audio100939_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without this
	 * extra gets a one-day limit from onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent("com.seltatix.indiafmradios.Audio100939.PlaylistManager.action.LOAD", null, context, Audio100939_PlaylistManager.class);
		i.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

	/**
	 * Returns the loaded playlist, or null when the load is cancelled, fails, finds no file, hits
	 * a read error or finds data older than maxAgeMillis. Every outcome except cancellation
	 * records its own status. The loader is kept in a field so onStartCommand and onDestroy can
	 * cancel it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;

		this.loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			PlaylistStatus status;
			try {
				// Taken before the load starts, so the time spent loading does not add to the
				// computed age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				// A cancelled loader returns null without setting a status, so it stays LOADING;
				// a failed one sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now,
					// the age exceeds the limit and the result is STALE; a negative age, from a
					// timestamp in the future, also counts as stale.
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
						return result;
					}
					result = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// AudioService gets the playlist here, before onHandleIntent stores it in
					// currentPlaylist and broadcasts it.
					AudioService.onPlaylistLoaded(result);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return result;
			} catch (FileNotFoundException e) {
				// A missing file gets its own status, so receivers of PLAYLIST_NOT_LOADED can tell
				// it apart from read errors.
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}

			setStatus(status);
		}

		return result;
	}

	/**
	 * Reads the value persisted by saveStatus, so it works from any context even when no service
	 * instance is running; with no stored value it returns UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.seltatix.indiafmradios.Audio100939.PlaylistManager", Context.MODE_PRIVATE);
		return ((prefs != null) && prefs.contains("STATUS")
				? PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN);
	}

	public static String getPrefsName() { return ("com.seltatix.indiafmradios.Audio100939.PlaylistManager."); }

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Success
	 * broadcasts PLAYLIST_SAVED, and an IOException broadcasts ERROR with no playlist id.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// Kept in the loader field, but onDestroy leaves it running while the status is
			// SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Every status change goes through here, so the field and the stored copy stay equal; commit
	 * writes synchronously, so readStatus elsewhere sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		saveStatus("STATUS", status);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.seltatix.indiafmradios.Audio100939.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String prefsKey, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.seltatix.indiafmradios.Audio100939.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefsKey, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the status field, so setStatus must run first, and each caller
	 * does that.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.seltatix.indiafmradios.Audio100939.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) {
			intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null) {
			intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return(currentPlaylist);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast helper needs this, and IntentService calls onCreate before it delivers
		// any intent to onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; under any other status, a loader that is still
		// loading or saving is marked cancelled, along with a running or pending expander.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.seltatix.indiafmradios.Audio100939.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is recorded before the filename is checked, so pollers see the request
				// as soon as it is picked up.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME");
				final long maxAgeMillis = intent.getLongExtra("com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins over any result: a playlist returned before CANCEL arrived
					// is neither stored in currentPlaylist nor broadcast.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent intentResponse = new Intent();
							intentResponse.setAction("com.seltatix.indiafmradios.Audio100939.PlaylistManager.broadcast.PLAYLIST_LOADED");
							intentResponse.addCategory(Intent.CATEGORY_DEFAULT);

							// Stored before the broadcast is sent, so receivers that call
							// getCurrentPlaylist get this playlist.
							currentPlaylist = playlist;

							intentResponse.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", filename);
							intentResponse.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

							broadcastManager.sendBroadcast(intentResponse);
						}
					} else {
						Intent intentResponse = new Intent();
						intentResponse.setAction("com.seltatix.indiafmradios.Audio100939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intentResponse.addCategory(Intent.CATEGORY_DEFAULT);

						// Here the status is NOT_FOUND, ERROR_LOADING or STALE.
						intentResponse.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.STATUS", status.name());
						intentResponse.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", filename);

						broadcastManager.sendBroadcast(intentResponse);
					}
				}
			} else if ("com.seltatix.indiafmradios.Audio100939.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on a snapshot of currentPlaylist; a null snapshot ends in
				// ERROR_EXPANDING with an ERROR broadcast that carries no ids.
				final Playlist originalPlaylist = currentPlaylist;

				String originalId = null;
				Playlist playlist = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename = null;
				boolean save = false;

				if (originalPlaylist != null) {
					originalId = originalPlaylist.id;

					// The four resource ids name the string arrays of files, titles, descriptions
					// and track types that are handed to expand.
					filesResId = intent.getIntExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					filename = intent.getStringExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME");
					// A null filename still reads the flag, and savePlaylist then fails that save
					// with ERROR_SAVING.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra("com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else {
						if (originalPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The expander is built from the snapshot's id and owner class
								// name, then gets its file URL, base URL and age before expand
								// runs.
								this.expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.ownerClassName);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);

									expander.fileUrl = originalPlaylist.fileUrl;
									expander.baseUrl = originalPlaylist.baseUrl;
									expander.id = originalPlaylist.id;
									expander.ageMillis = originalPlaylist.ageMillis;

									playlist = expander.expand(files, titles, descriptions, trackTypes);
								}
							}
						}
					}

					// A CANCEL that arrived during expand overrides the result, so the expanded
					// playlist is neither stored nor saved.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Called with the expanded playlist, before currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent intentResponse = new Intent();
							intentResponse.setAction("com.seltatix.indiafmradios.Audio100939.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intentResponse.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlist;

							intentResponse.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

							broadcastManager.sendBroadcast(intentResponse);
						}

						// Runs after the EXPANDED broadcast and moves the status on to SAVING,
						// then SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.seltatix.indiafmradios.Audio100939.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever currentPlaylist holds now, which may come from an earlier load,
				// expand or setCurrentPlaylist.
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME");

				savePlaylist(currentPlaylist, filename);
			} else if ("com.seltatix.indiafmradios.Audio100939.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here because onStartCommand runs on the main thread as each intent arrives,
		// while onHandleIntent would see it only after the running request ends; stopSelf then
		// asks the service to stop, which leads to onDestroy.
		if ((intent != null) && "com.seltatix.indiafmradios.Audio100939.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		// The CANCEL intent still goes on to the queue, where onHandleIntent ignores it.
		return (super.onStartCommand(intent, flags, startId));
	}

}
