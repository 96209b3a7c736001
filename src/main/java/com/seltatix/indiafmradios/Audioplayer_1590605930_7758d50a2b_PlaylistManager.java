/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome to the app through local broadcasts. Each step's PlaylistStatus is also
 * written to a private SharedPreferences file, so the static query helpers can read it without a
 * service instance. A successful load or expand replaces the static currentPlaylist. Expand and
 * save act on that shared playlist, so a load or a setCurrentPlaylist call must come first. A
 * cancel intent is handled in onStartCommand on the main thread, so it can flag tasks already
 * running on the worker thread.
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
import java.util.concurrent.TimeUnit;

/**
 * onHandleIntent runs on the worker thread while onStartCommand and onDestroy run on the main
 * thread, which is why the task and flag fields they share are volatile.
 */
public class Audioplayer_1590605930_7758d50a2b_PlaylistManager extends IntentService {
	// Action names handled by this service
	private static final String ACTION_LOAD = "com.seltatix.indiafmradios.Audioplayer_1590605930_7758d50a2b.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.seltatix.indiafmradios.Audioplayer_1590605930_7758d50a2b.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.seltatix.indiafmradios.Audioplayer_1590605930_7758d50a2b.PlaylistManager.action.SAVE";

	/**
	 * Unlike the other actions, this one takes effect in onStartCommand, so it does not wait
	 * behind queued work.
	 */
	private static final String ACTION_CANCEL = "com.seltatix.indiafmradios.Audioplayer_1590605930_7758d50a2b.PlaylistManager.action.CANCEL";

	// Intent extra names
	private static final String EXTRA_FILENAME = "com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME";
	/**
	 * These four extras are ids of string-array resources; when an extra is absent, getIntExtra
	 * yields 0.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_TITLES_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * When this extra is absent, a load uses a one-day limit; zero or a negative value turns the
	 * age check off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Carries the name of the in-memory status at the moment the broadcast is built.
	 */
	private static final String EXTRA_STATUS = "com.seltatix.indiafmradios.PlaylistManager.extra.STATUS";


	// Broadcast actions for playlist
	private static final String BROADCAST_PLAYLIST_LOADED = "com.seltatix.indiafmradios.Audioplayer_1590605930_7758d50a2b.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when a load finished uncancelled but produced no playlist, for example because the file
	 * was stale or missing; ERROR covers bad input, cancellation, failed expands and failed saves.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.seltatix.indiafmradios.Audioplayer_1590605930_7758d50a2b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.seltatix.indiafmradios.Audioplayer_1590605930_7758d50a2b.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.seltatix.indiafmradios.Audioplayer_1590605930_7758d50a2b.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.seltatix.indiafmradios.Audioplayer_1590605930_7758d50a2b.PlaylistManager.broadcast.ERROR";


	// SharedPreferences file
	private static final String PREFS_FILE = "com.seltatix.indiafmradios.Audioplayer_1590605930_7758d50a2b.PlaylistManager";

	// Instance variables
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Mirrors the last value persisted by setStatus; the broadcasts report this copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, in onStartCommand.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	/**
	 * Static, so it is shared by every instance of the service; EXPAND and SAVE both read it.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1590605930_7758d50a2b_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1590605930_7758d50a2b_PlaylistManager");
	}

	/**
	 * The max age of 0 disables the staleness check, so a load started from this intent accepts a
	 * file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent iLoad = new Intent(ACTION_LOAD, null, context, Audioplayer_1590605930_7758d50a2b_PlaylistManager.class);
		iLoad.putExtra(EXTRA_FILENAME, filename);
		iLoad.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return iLoad;
	}

	/**
	 * Returns a playlist only when the file loaded and passed the age check, otherwise null. The
	 * reason for a null result is recorded in status, except on cancellation, where status stays
	 * LOADING and the caller detects the cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		loadTask = new Playlist.PlaylistLoader();
		if (loadTask != null) {
			try {
				// The clock is read before the load, so the time spent reading the file does not
				// add to its age.
				long nowMillisecs = System.currentTimeMillis();
				loadTask.load(this, filename);
				if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
					// With a one-day limit (86,400,000 ms), a file stamped 90,000,000 ms ago is
					// STALE, and one stamped 1,000 ms in the future gives age -1,000 and is STALE
					// too.
					long ageMillisecs = nowMillisecs - loadTask.timestamp;
					// A file older than maxAgeMillisecs, or dated in the future, is not used
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loadTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService is told here, before onHandleIntent sends PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}

				}
				else if (loadTask.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}


	/**
	 * Reads the persisted value, so it shows the last status written by any instance, even after
	 * the service has stopped. It returns UNKNOWN when nothing has been stored yet, and valueOf
	 * throws if the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Returns the prefix shared by the action names this service handles and broadcasts.
	 */
	public static String getActionPrefix() {
		return "com.seltatix.indiafmradios.Audioplayer_1590605930_7758d50a2b.PlaylistManager.";
	}

	/**
	 * Sets the playlist that a later EXPAND or SAVE intent will act on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * On success the status ends as SAVED and PLAYLIST_SAVED is sent. A null playlist or a null or
	 * empty filename gives ERROR_SAVING, and the error broadcast then carries whatever filename
	 * was passed.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
			// Stored in loadTask so that onDestroy finds it, and leaves it alone while the status
			// is SAVING.
			loadTask = new Playlist.PlaylistLoader(playlist);
			if (loadTask != null) {
				try {
					loadTask.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					// Let the caller know the file is saved
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					setStatus(PlaylistStatus.ERROR_SAVING);
					e.printStackTrace();
					broadcastError(filename, null);
				}
			}
	}

	/**
	 * Keeps the field and the preference in step; broadcastError reads the field, so this call
	 * must come first.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intentLoaded = new Intent();
		intentLoaded.setAction(BROADCAST_PLAYLIST_SAVED);
		intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
		intentLoaded.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intentLoaded);
	}


	/**
	 * commit writes synchronously and blocks the worker thread until the value is stored.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The filename and playlist-id extras are added only when non-null, so receivers can tell
	 * which of the two the error concerns.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intentError = new Intent();
		intentError.setAction(BROADCAST_ERROR);
		intentError.addCategory(Intent.CATEGORY_DEFAULT);
		intentError.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intentError.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intentError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intentError);
	}



	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * This and the next two helpers read the persisted status, not the field, so they can be
	 * called without a running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is delivered, so the broadcast helpers can rely on this
		// field being set.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is under way, loadTask wraps the file being written, so it is not marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loadTask != null) {
				if (loadTask.isRunning() || loadTask.isPending()) {
					loadTask.state = com.seltatix.indiafmradios.Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expandTask != null) {
			if (expandTask.isRunning() || expandTask.isPending()) {
				expandTask.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TimeUnit.DAYS.toMillis(1));
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);

					// The check for cancellation comes before the null test, so a cancelled load
					// reports CANCELLED_LOADING through ERROR rather than PLAYLIST_NOT_LOADED. The
					// expander check covers an expandTask left over from an earlier EXPAND intent
					// handled by this instance.
					if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							// success
							if (playlist != null) {
								Intent intentLoaded = new Intent();
								intentLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
								intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced before the broadcast is sent, so
								// receivers that call getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								intentLoaded.putExtra(EXTRA_FILENAME, filename);
								intentLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(intentLoaded);
							}
						} else {
							// Error loading playlist
							Intent intentError = new Intent();
							intentError.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							intentError.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason that loadPlaylist recorded.
							intentError.putExtra(EXTRA_STATUS, status.name());
							intentError.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(intentError);
						}
					}
				}
				else {
					// Reached when the filename extra is null or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				int filesResId = 0x0;
				int titlesResId = 0x0;
				int descriptionsResId = 0x0;
				int trackTypesResId = 0x0;
				String filename = null;
				boolean saveAfterExpanding = false;
				Playlist playlist = null;
				// The shared playlist is read once here, so a later setCurrentPlaylist call does
				// not change what this intent expands.
				Playlist playlistParam = currentPlaylist;
				String playlistId;
				if (playlistParam != null) {
					playlistId = playlistParam.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, because "".equals(null) is
					// false; with the flag set, savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// A cancel that arrives before this point skips the resource lookups entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistParam.id);
						return;
					}
					else {
						if (playlistParam != null) {
							Resources res = getResources();
							if (res != null) {
								expandTask = new Playlist.PlaylistExpander(playlistParam.id, playlistParam.ownerClassName);
								if (expandTask != null) {
									String[] filenames = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									// Copy the playlist's settings onto the expander
									expandTask.shuffle = playlistParam.shuffle;
									expandTask.repeat = playlistParam.repeat;
									expandTask.autoPlay = playlistParam.autoPlay;
									expandTask.autoAdvance = playlistParam.autoAdvance;
									playlist = expandTask.expand(filenames, titles, descriptions, trackTypes);
								}
							}
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// This is checked after expand returns. A cancel during the expansion therefore
				// reports the old playlist's id and leaves currentPlaylist unchanged.
				if ((expandTask != null && expandTask.isCancelled()) ) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else {
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

                		// AudioService gets the expanded playlist, and it is told
                		// before currentPlaylist is replaced.
                		AudioService.onPlaylistExpanded(playlist);

                		if (playlist != null) {
                    		Intent intentExpanded = new Intent();
                    		intentExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    		intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                    		// The broadcast carries the id of the new playlist, not the old one.
                    		currentPlaylist = playlist;
                    		intentExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    		broadcaster.sendBroadcast(intentExpanded);
                		}
                		// The save runs after PLAYLIST_EXPANDED is sent, moving the status on to
                		// SAVED or ERROR_SAVING.
                		if (saveAfterExpanding) {
            				savePlaylist(playlist, filename);
                		}

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds; if nothing has been loaded, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loadTask != null) {
					loadTask.state = com.seltatix.indiafmradios.Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				stopSelf();

			}
		}
		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * The only key that saveStatus is called with.
	 */
	private static final String STATUS = "STATUS";

}
