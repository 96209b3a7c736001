/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action. Each step records a PlaylistStatus both in the status
 * field and in private SharedPreferences, so other components can read it through the static
 * getStatus, isLoading, isSaving and isExpanding helpers. Results go out as local broadcasts and
 * through the static currentPlaylist: a successful load or expand replaces it, and expand and save
 * both read it, so expand and save depend on an earlier load or setCurrentPlaylist. Cancel
 * requests are handled in onStartCommand on the main thread, which sets flags that the worker
 * checks after loading or expanding.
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

public class Audio100935_PlaylistManager extends IntentService {

	/**
	 * Action to load a given playlist.
	 */
	private static final String ACTION_LOAD= "com.seltatix.indiafmradios.Audio100935.PlaylistManager.action.LOAD";

	/**
	 * Builds an explicit intent for this service with a max age of 0, which makes loadPlaylist
	 * skip the age check and accept the file whatever its timestamp.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent loadIntent= new Intent(ACTION_LOAD, null, context, Audio100935_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Stores a new loader in the field so onStartCommand and onDestroy can cancel it, reads the
	 * file, and maps the outcome to a status; stale, missing, failed, cancelled and IO-error loads
	 * all return null.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		loader= new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		Playlist loadedPlaylist = null;
		try {
			final long now = System.currentTimeMillis();

			loader.load(this, filename);

			if (!loader.isCancelled() && !loader.hasFailed()) {
				// Example: with a max age of 86400000 ms (one day) and a timestamp 90000000 ms
				// before now, ageMillis exceeds maxAge and the result is STALE; a timestamp in the
				// future gives a negative age and is also STALE.
				final long ageMillis = now - loader.timestamp;

				// A max age of 0 or less disables the age check.
				if (maxAge > 0 && (ageMillis < 0 || ageMillis > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					loadedPlaylist = null;
				} else {
					loadedPlaylist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// AudioService is told about the playlist here, before onHandleIntent sends
					// BROADCAST_PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(loadedPlaylist);

				}
			} else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (final FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
			loadedPlaylist = null;
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			loadedPlaylist = null;
		}
		// A cancelled load returns null without changing the status, so it stays at
		// whatever the caller last set. A failed load sets ERROR_LOADING.
		return loadedPlaylist;
	}

	/**
	 * The broadcast action when a playlist is loaded.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED= "com.seltatix.indiafmradios.Audio100935.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED= "com.seltatix.indiafmradios.Audio100935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String EXTRA_STATUS= "com.seltatix.indiafmradios.PlaylistManager.extra.STATUS";
	/**
	 * onHandleIntent defaults this extra to one day when it is absent; a value of zero or less
	 * turns the age check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS= "com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * The loader used to load or save the playlist.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Per-instance copy of the last status written by setStatus; broadcastError and the not-loaded
	 * broadcast send its name so receivers can tell outcomes apart.
	 */
	private volatile PlaylistStatus status= PlaylistStatus.UNKNOWN;

	/**
	 * Reads the status from the shared preferences file rather than from a service instance, so
	 * any context can query it; the result is UNKNOWN when no status has been stored yet, and a
	 * stored name must match a PlaylistStatus constant for valueOf to succeed.
	 */
	static PlaylistStatus getStatus(final ContextWrapper ctx) {
		PlaylistStatus result= PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs=
			ctx.getSharedPreferences("com.seltatix.indiafmradios.Audio100935.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null) {
			final String STATUS_PREFS= "STATUS";
			if (prefs.contains(STATUS_PREFS)) {
				final String stringValue=
					prefs.getString(STATUS_PREFS, PlaylistStatus.UNKNOWN.name());

				result = PlaylistStatus.valueOf(stringValue);
			}
		}
		return result;
	}

	static boolean isExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);

		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, so both return true while a
	 * playlist is being expanded.
	 */
	static boolean isLoading(final ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Matches the start of the action and broadcast constants, but not the extra keys, which use a
	 * different prefix.
	 */
	public static String getActionPrefix() {
		return "com.seltatix.indiafmradios.Audio100935.PlaylistManager.";
	}


	/** The currently loaded playlist. */
	private static Playlist currentPlaylist;

	/**
	 * currentPlaylist is static, so every instance of the service and every caller of these
	 * helpers share the same playlist.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		if (playlist != currentPlaylist) {
			currentPlaylist = playlist;
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Copies the header fields of the basic playlist onto a new expander, then expands it with
	 * four string arrays taken from resources; the expander is kept in a field so a cancel request
	 * or onDestroy can stop it, and null is returned when resources or the basic playlist is null.
	 */
	private Playlist expandPlaylist(final Resources resources, final Playlist playListBasic,
		final int songsResID, final int titlesResID, final int descriptionsResID,
		final int trackTypesResID) {
		Playlist result= null;

		if (resources != null) {
			if (playListBasic == null) {
				result= null;
			} else {
				expander = new Playlist.PlaylistExpander(playListBasic.id, playListBasic.ownerClassName);
				if (expander == null) {
					result= null;
				} else {
					// The IDs come from intent extras that default to 0; getStringArray throws
					// Resources.NotFoundException for an ID that names no array resource.
					final String[] songIds = resources.getStringArray(songsResID);
					final String[] titles = resources.getStringArray(titlesResID);
					final String[] tracks = resources.getStringArray(descriptionsResID);
					final String[] trackTypeStrings = resources.getStringArray(trackTypesResID);

					expander.title= playListBasic.title;
					expander.creator= playListBasic.creator;
					expander.description= playListBasic.description;
					expander.location= playListBasic.location;

					result= expander.expand(songIds, titles, tracks, trackTypeStrings);
				}
			}
		} else {
			result= null;
		}
		return result;
	}

	/** Cancel loading or expanding the playlist. */
	private static final String ACTION_CANCEL_LOADING=
		"com.seltatix.indiafmradios.Audio100935.PlaylistManager.action.CANCEL";

	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing resets it, so once set it stays true for the rest of this instance.
	 */
	private volatile boolean cancelled;

	public static final String ACTION_EXPAND= "com.seltatix.indiafmradios.Audio100935.PlaylistManager.action.EXPAND";

	/** The broadcast action used when a playlist has been expanded. */
	public static final String BROADCAST_PLAYLIST_EXPANDED= "com.seltatix.indiafmradios.Audio100935.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String EXTRA_FILES_RES_ID= "com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID= "com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID=
		"com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID=
		"com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING=
		"com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String ACTION_SAVE= "com.seltatix.indiafmradios.Audio100935.PlaylistManager.action.SAVE";

	public static final String EXTRA_PLAYLIST_ID= "com.seltatix.indiafmradios.PlaylistManager.extra.PLAYLIST_ID";

	/** The broadcast action used when an error occurred, involving saving, loading or expanding a playlist. */
	public static final String BROADCAST_ERROR= "com.seltatix.indiafmradios.Audio100935.PlaylistManager.broadcast.ERROR";

	/** The broadcast action used when a playlist has been saved. */
	public static final String BROADCAST_PLAYLIST_SAVED= "com.seltatix.indiafmradios.Audio100935.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * The name given to super names the worker thread of the IntentService.
	 */
	public Audio100935_PlaylistManager() {
		super("Audio100935_PlaylistManager");
	}

	public static final String EXTRA_FILENAME= "com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME";

	/**
	 * Writing both the field and the preferences keeps getStatus, which other components call, in
	 * step with what this instance reports in its broadcasts.
	 */
	private void setStatus(final PlaylistStatus value) {
		status = value;
		saveStatus("STATUS", value);
	}

	private void saveStatus(final String name, final PlaylistStatus value) {
		final SharedPreferences prefs=
			getSharedPreferences("com.seltatix.indiafmradios.Audio100935.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor= prefs.edit();

			if (prefsEditor != null) {
				prefsEditor.putString(name, value.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows it is sent.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * An invalid request sets ERROR_SAVING and broadcasts an error without touching a file;
	 * otherwise the status goes SAVING, then SAVED with a saved broadcast, or ERROR_SAVING with an
	 * error broadcast if the write throws.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// The save loader replaces any loader left over from a load; onDestroy leaves the
			// loader alone while the status is SAVING.
			loader= new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				broadcastPlaylistSaved(filename);
			} catch (final IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_SAVING);

				broadcastError(filename, null);
			}
		}
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent broadcastIntent= new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(Audio100935_PlaylistManager.EXTRA_FILENAME, filename);

		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/** Used to broadcast playlist loading, expanding and saving progress. */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * The error broadcast always carries the current status name; the filename and playlist ID
	 * extras are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playListID) {
		final Intent broadcastIntent= new Intent();
		broadcastIntent.setAction(Audio100935_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playListID != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playListID);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast goes through this manager, so it has to be set here before the first
		// onHandleIntent call.
		localBroadcastManager= LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is marked CANCELLED only when a save is not in progress and the loader is
		// running or pending.
		if (status != PlaylistStatus.SAVING && loader != null
			&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Has the same value as EXTRA_PLAYLIST_ID, so receivers can read the IDs of loaded and
	 * expanded playlists through that public constant.
	 */
	private static final String PLAYLIST_ID= "com.seltatix.indiafmradios.PlaylistManager.extra.PLAYLIST_ID";

	@Override
	protected void onHandleIntent(final Intent intent) {
		String action = null;
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the filename is checked, so isLoading reports true for the
				// whole request.
				setStatus(PlaylistStatus.LOADING);
				Playlist loadedPlaylist;
				final String filename=
					intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent always supplies 0, so this one-day default applies only to
				// intents built elsewhere without the extra.
				final long maxAge= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename == null || "".equals(filename)) {
					loadedPlaylist = null;
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					loadedPlaylist= loadPlaylist(filename, maxAge);

					// A cancel can come from the cancelled flag, from the loader's own state, or
					// from an expander left cancelled by an earlier expand in this instance; each
					// of these ends in CANCELLED_LOADING and an error broadcast.
					if (!cancelled && (loader == null || !loader.isCancelled())) {
						if (expander == null || !expander.isCancelled()) {
							if (loadedPlaylist != null) {
								if (loadedPlaylist != null) {
									final Intent broadcastIntent= new Intent();
									broadcastIntent.setAction(
										BROADCAST_PLAYLIST_LOADED);
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

									// currentPlaylist is replaced before the broadcast is sent, so
									// receivers that call getCurrentPlaylist get the new playlist.
									currentPlaylist= loadedPlaylist;

									broadcastIntent.putExtra(EXTRA_FILENAME, filename);
									broadcastIntent.putExtra(PLAYLIST_ID,
										loadedPlaylist.id);
									localBroadcastManager.sendBroadcast(broadcastIntent);
								}
							} else {
								// Reached when loadPlaylist returned null without a cancel; the
								// status sent is then a value such as STALE, NOT_FOUND or
								// ERROR_LOADING.
								final Intent broadcastIntent= new Intent();

								broadcastIntent.setAction(
									Audio100935_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								broadcastIntent.putExtra(EXTRA_STATUS, status.name());
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);

								localBroadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				boolean saveAfterExpanding= false;

				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the static currentPlaylist; if none is set, the request
				// ends with ERROR_EXPANDING and an error broadcast that carries no ID.
				final Playlist playlistBasic = getCurrentPlaylist();
				if (playlistBasic != null) {
					final String playListId=
						playlistBasic.id;

					Playlist savedExpandedPlaylist;
					final int songsResID=
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID=
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsresId=
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID=
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename=
						intent.getStringExtra(EXTRA_FILENAME);

					// An empty filename turns off saving, but a null one passes this check and
					// then fails in savePlaylist with ERROR_SAVING.
					saveAfterExpanding= !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist;

					// A cancel that arrived before expansion began ends the request here, without
					// building an expander.
					if (cancelled) {
						expandedPlaylist = null;

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistBasic.id);
						return;
					} else {
						if (playlistBasic != null) {
							final Resources resources= getResources();
							if (resources != null) {
								expandedPlaylist=
									expandPlaylist(resources, playlistBasic, songsResID,
										titlesResID, descriptionsresId, trackTypesResID);
							} else {
								expandedPlaylist= null;
							}
						} else {
							expandedPlaylist= null;
						}
					}

					savedExpandedPlaylist= expandedPlaylist;

					// Checked after expand returns, because a cancel can reach the expander while
					// it is running.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playListId);
					} else {
						if (expandedPlaylist != null) {
							// Order on success: EXPANDED status, AudioService notified,
							// currentPlaylist replaced and broadcast, then the optional save,
							// which moves the status on to SAVING and then SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);

							AudioService.onPlaylistExpanded(expandedPlaylist);

							if (savedExpandedPlaylist != null) {
								final Intent broadcastIntent= new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								currentPlaylist= savedExpandedPlaylist;

								broadcastIntent.putExtra(PLAYLIST_ID,
									savedExpandedPlaylist.id);
								localBroadcastManager.sendBroadcast(broadcastIntent);
							}
							if (saveAfterExpanding) {
								savePlaylist(savedExpandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);

							broadcastError(null, playListId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever the last load or expand left in currentPlaylist; savePlaylist
				// sets SAVING again or replaces it with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL_LOADING.equals(action)) {
				//Nothing to do.
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null && ACTION_CANCEL_LOADING.equals(intent.getAction())) {
			cancelled= true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
