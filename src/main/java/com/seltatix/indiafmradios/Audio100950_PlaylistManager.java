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
 * Service that loads, expands and saves a {@link Playlist} on its worker thread and reports the
 * results as local broadcasts.
 */
public class Audio100950_PlaylistManager extends IntentService {
	/**
	 * Name part shared by the action, extra and preference keys.
	 */
	private static final String TAG = "PlaylistManager";

	/**
	 * Prefixes all actions and broadcasts used in and by this service.
	 */
	private static final String ACTION_PREFIX = "com.seltatix.indiafmradios.Audio100950." + TAG
	        + ".";
	/**
	 * Actions handled by this service.<br>
	 * <br>
	 * Use {@link Audio100950_PlaylistManager#buildLoadIntent(android.content.Context, String)} to
	 * load a playlist.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
	        ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
	        ACTION_SAVE = ACTION_PREFIX + "action.SAVE", ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Broadcast actions.
	 */
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.", BROADCAST_ERROR = BROADCAST_PREFIX
	        + "ERROR", BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED",
	        BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED",

	BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED",
	        BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	/**
	 * Extras attached to the intent (<code>putExtra</code>) as strings and resource ids.<br />
	 */
	static final String EXTRA_FILENAME = "com.seltatix.indiafmradios." + TAG + ".extra.FILENAME",
	        EXTRA_STATUS = "com.seltatix.indiafmradios." + TAG + ".extra.STATUS",
	        EXTRA_PLAYLIST_ID = "com.seltatix.indiafmradios." + TAG + ".extra.PLAYLIST_ID",

	EXTRA_FILES_RES_ID = "com.seltatix.indiafmradios." + TAG + ".extra.FILES_RES_ID",
	        EXTRA_TITLES_RES_ID = "com.seltatix.indiafmradios." + TAG + ".extra.TITLES_RES_ID",
	        EXTRA_DESCRIPTIONS_RES_ID = "com.seltatix.indiafmradios." + TAG + ".extra.DESCRIPTIONS_RES_ID",
	        EXTRA_TRACK_TYPES_RES_ID = "com.seltatix.indiafmradios." + TAG + ".extra.TRACK_TYPES_RES_ID";

	/**
	 * Extras attached to the intent (<code>putExtra</code>) using intent.getLongExtra(String).<br />
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.seltatix.indiafmradios." + TAG
	        + ".extra.MAX_AGE_MILLISECS";

	/**
	 * Extras attached to the intent (<code>putExtra</code>) using intent.getBooleanExtra(String,
	 * boolean).<br />
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.seltatix.indiafmradios." + TAG
	        + ".extra.SAVE_AFTER_EXPANDING";

	/**
	 * Preferences.
	 */
	private static final String PREFS_NAME = "com.seltatix.indiafmradios.Audio100950." + TAG,
	        PKEY_STATUS = "STATUS";

	/**
	 * Playlist last loaded or expanded.
	 */
	private static Playlist currentPlaylist;

	/** Status of this service. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Loads or saves the playlist file. Null until the first load or save.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Expands the current playlist with the track data from the resources.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set when a cancel request has been received.
	 */
	private volatile boolean cancelled;

	/** Sends the local broadcasts of this service. */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Constructor.
	 */
	public Audio100950_PlaylistManager() {
		// The name is given to the worker thread. Intents reach onHandleIntent one at a time, in
		// the order they were started.
		super("Audio100950_PlaylistManager");
	}

	/**
	 * Build an intent to load a new playlist.
	 *
	 * @param context
	 *            Context that starts the service.
	 * @param filename
	 *            Name of file.
	 * @return Intent to load playlist.
	 */
	static Intent buildLoadIntent(final Context context, final String filename) {
		// This is an explicit intent for this service. ACTION_LOAD selects the load branch in
		// onHandleIntent.
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio100950_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Load playlist regardless if it's up-to-date or not
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Load a playlist from a file.
	 *
	 * @param filename
	 *            Name of the playlist file.
	 * @param maxAgeMillisecs
	 *            Maximum age of the file; 0 or less loads the playlist regardless of its age.
	 * @return Instance of Playlist or {@code null} if there was an error, loading was cancelled or
	 *         the playlist in the file is too old.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;

		this.loader = new Playlist.PlaylistLoader();
		if (this.loader == null) {
			return null;
		}

		try {
			// The reference time is taken before opening, so the age is measured from the start of
			// the load.
			final long millisecsRef = System.currentTimeMillis();
			this.loader.load(this, filename);
			// A failed load sets ERROR_LOADING; a cancelled load keeps LOADING for onHandleIntent.
			if (this.loader.isCancelled() || this.loader.hasFailed()) {
				if (!this.loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}

			// Check age of playlist file. Do we read the playlist or not?
			final long ageMillisecs = millisecsRef - this.loader.timestamp;
			// A maximum age of 0 or less skips this check. A negative age (file timestamp after
			// millisecsRef) counts as stale. Example: with a maximum of 86,400,000 ms, a
			// 25-hour-old file gives STALE and null.
			if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}

			playlist = this.loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (final FileNotFoundException e) {
			// This must stay before the IOException catch because FileNotFoundException is a
			// subclass of it.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Status of this service as saved in the preferences.
	 *
	 * @param context
	 *            {@link ContextWrapper}. An activity or app or service.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus statusRead = PlaylistStatus.UNKNOWN;

		// Mode 0 is Context.MODE_PRIVATE.
		final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PKEY_STATUS)) {
			// The stored string must be a PlaylistStatus constant name. Enum.valueOf throws
			// IllegalArgumentException for any other value.
			statusRead = PlaylistStatus.valueOf(settings.getString(PKEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return statusRead;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio100950_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Saves the playlist to a file and broadcasts the result.
	 *
	 * @param currentPlaylist
	 *            Its content is saved (not its reference).
	 * @param filename
	 *            Name of the playlist file.
	 */
	private void savePlaylist(final Playlist currentPlaylist, final String filename) {
		// A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING
		// with an error broadcast.
		if (currentPlaylist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(currentPlaylist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}

		// Reached for invalid arguments and after an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Status of this service. This is saved in the preferences, so other objects can read it.
	 * However these other objects cannot know if the service changes the value in between.
	 *
	 * @param status
	 *            Status of this service.
	 */
	private void setStatus(final PlaylistStatus status) {
		// The field is read by broadcastError within this instance. The preference copy lets other
		// components read it through getStatus.
		this.status = status;

		saveStatus(Audio100950_PlaylistManager.PKEY_STATUS, status);
	}

	/**
	 * Sends a local broadcast that the playlist was saved.
	 *
	 * @param filename
	 *            Name of the file that was saved.
	 */
	private void broadcastPlaylistSaved(final String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audio100950_PlaylistManager.EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Saves the status of the playlist manager service in the preferences.
	 *
	 * @param key
	 *            One of the "static final String PKEY_x".
	 * @param status
	 *            Set the value assigned with this key to "status".
	 */
	private void saveStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so getStatus in another component sees the new
				// value once this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Sends a local error broadcast.
	 * <p>
	 * Includes the current status of this service in the broadcast.<br />
	 * </p>
	 *
	 * @param filename
	 *            Name of the playlist file, if known.
	 * @param playlistId
	 *            Id of the playlist, if known.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status before calling this, so the extra carries the cause of the error.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * @return Current playlist; may be null.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @param context
	 *            {@link ContextWrapper}. An activity or app or service.
	 * @return Whether the saved status is EXPANDING.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param context
	 *            {@link ContextWrapper}. An activity or app or service.
	 * @return Whether the saved status is LOADING or EXPANDING.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Also returns true if PlaylistStatus.EXPANDING.
	 *
	 * @param context
	 *            {@link ContextWrapper}. An activity or app or service.
	 */
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The broadcast methods use this manager, so they can only run after onCreate.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader is not cancelled while the status is SAVING, so a save in progress is left to
	 * finish. Only loads are stopped.
	 */
	@Override
	public void onDestroy() {
		// Stop a running loader or expander
		if (this.status != PlaylistStatus.SAVING && this.loader != null
		        && (this.loader.isRunning() || this.loader.isPending())) {
			// The loader is cancelled by setting its state directly, while the expander uses
			// cancel().
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLING;
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// ************************************************************
			// Load playlist
			// ************************************************************
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the filename is checked, so isLoading reports true from
				// the moment the intent is handled.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Defaults to one day (1000 * 60 * 60 * 24 = 86,400,000 ms) only when the extra is
				// absent. buildLoadIntent always sets 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
				        1000 * 60 * 60 * 24);

				// If name is null or empty ...
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked even when a playlist came back, so a cancel that lands
				// after loading still discards the result. Nothing here resets cancelled, so every
				// later load or expand in this instance also sees it.
				final boolean playlistLoadedCompletely = this.cancelled || this.loader != null
				        && this.loader.isCancelled() || this.expander != null && expander.isCancelled() ? false
				        : true;

				if (!playlistLoadedCompletely) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					// Can't access playlist id.
					broadcastError(filename, null);
					return;
				}

				if (loadedPlaylist != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced only by a load that completed without
					// cancellation.
					currentPlaylist = loadedPlaylist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					this.broadcastManager.sendBroadcast(broadcastIntent);

					return;
				}

				// Not cancelled, but no playlist: the file was not found, stale or not readable.
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Attach current status (enum as string value)
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}

			// ************************************************************
			// Expand playlist
			// ************************************************************
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// This copies the static field so that later changes to it do not affect this
				// expansion.
				final Playlist shallowPlaylist = currentPlaylist;

				if (shallowPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Read the attached resource ids.
				final String playlistId = shallowPlaylist.id;
				// A missing extra gives 0, which is not a valid resource id. getStringArray then
				// throws Resources.NotFoundException.
				final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0), titlesId = intent
				        .getIntExtra(EXTRA_TITLES_RES_ID, 0), descriptionsId = intent.getIntExtra(
				        EXTRA_DESCRIPTIONS_RES_ID, 0), typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename is not equal to "", so saving can still be requested.
				// savePlaylist then ends in ERROR_SAVING.
				final boolean saveAfterExpand = !"".equals(playlistFilename)
				        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist playlistTemp = null;

				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, shallowPlaylist.id);
					return;
				} else if (shallowPlaylist != null) {
					// If the playlist is there expand it.
					final Resources resources = this.getResources();
					if (resources != null) {
						this.expander = new Playlist.PlaylistExpander(shallowPlaylist.id,
						        shallowPlaylist.ownerClassName);
						if (this.expander != null) {
							final String[] filenames = resources.getStringArray(filesId),
							        titles = resources.getStringArray(titlesId),
							        descriptions = resources.getStringArray(descriptionsId),
							        trackTypes = resources.getStringArray(typesId);
							this.expander.category = shallowPlaylist.category;
							this.expander.language = shallowPlaylist.language;

							this.expander.description = shallowPlaylist.description;
							this.expander.genre = shallowPlaylist.genre;

							playlistTemp = this.expander.addTracks(filenames, titles, descriptions, trackTypes)
							        .build();
						}
					}
				}

				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlistTemp != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlistTemp);

					if (playlistTemp != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before the broadcast, so receivers calling
						// getCurrentPlaylist get the expanded playlist.
						currentPlaylist = playlistTemp;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistTemp.id);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}

					// The save runs after the EXPANDED broadcast and moves the status on to SAVED
					// or ERROR_SAVING.
					if (saveAfterExpand) {
						savePlaylist(playlistTemp, playlistFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

				// ************************************************************
				// Save playlist
				// ************************************************************
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				final Playlist shallowPlaylist = currentPlaylist;

				savePlaylist(shallowPlaylist, filename);
				return;

				// ************************************************************
				// Cancel loading and expanding playlist
				// ************************************************************
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand(android.content.Intent, int, int).
				return;
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// Cancel is handled here because onStartCommand runs as soon as the intent arrives.
			// onHandleIntent would reach a cancel only after the running load or expand had
			// finished.
			if (ACTION_CANCEL.equals(action)) {
				// Cancel a running loader or expander.
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLING;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}

				// Stops the service, so onDestroy also cancels a loader or expander that is still
				// running.
				stopSelf();
			}
		}

		// The cancel intent is still queued for onHandleIntent, where ACTION_CANCEL just returns.
		return super.onStartCommand(intent, flags, startId);
	}
}
