/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Every job records its progress with
 * setStatus, which writes both an instance field and a "STATUS" entry in private shared
 * preferences. The static helpers such as getStatus and isLoadingOrExpanding can therefore read it
 * from any context without a service instance. The playlist most recently loaded, expanded or
 * passed to setCurrentPlaylist sits in a static field, and the expand and save actions work on it,
 * so one of those must come first. A cancel intent is handled in onStartCommand, which flags the
 * running loader or expander and stops the service.
 */
package com.seltatix.indiafmradios;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio147272_PlaylistManager extends IntentService {

	
	/**
	 * Broadcasts read this field to report the outcome, so setStatus has to run before
	 * broadcastError or the PLAYLIST_NOT_LOADED broadcast is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and change this
	 * object's state while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent in onStartCommand; the load and expand paths check it after
	 * loading and before expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance and is shared by the load, expand and save
	 * actions and by the static accessors.
	 */
	private static Playlist sharedPlaylist;
	
	public Audio147272_PlaylistManager() {
		super("Audio147272_PlaylistManager");
	}
	
	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist, so any file that reads
	 * successfully is accepted. The one-day default in onHandleIntent applies only when this extra
	 * is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent i = new Intent(
				"com.seltatix.indiafmradios.Audio147272.PlaylistManager.action.LOAD", 
				null, 
				context, 
				Audio147272_PlaylistManager.class
				);
		i.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}
	
	/**
	 * Age is measured from the start time of the read back to the timestamp the loader reports.
	 * For example, with a maximum age of 86400000 and a timestamp 90000000 ms before the start,
	 * the age exceeds the limit, so the status becomes STALE and null is returned. A timestamp
	 * later than the start time gives a negative age and is also treated as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long beforeTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillis = beforeTime - loader.timestamp;
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist here, before onHandleIntent sends
						// the PLAYLIST_LOADED broadcast and replaces the shared playlist.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		// Returns null when stale, not found, on an I/O error, or when the loader reports
		// cancelled or failed. A failure without an exception sets ERROR_LOADING.
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. A stored name that matches no enum
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(
				"com.seltatix.indiafmradios.Audio147272.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
			prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	public static String getActionPrefix() {
		return "com.seltatix.indiafmradios.Audio147272.PlaylistManager.";
	}
	
	/**
	 * Lets callers supply the playlist that a later EXPAND or SAVE action works on, without
	 * loading one from a file.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	/**
	 * The error flag stays true unless save returns without an IOException. A null playlist or a
	 * null or empty filename skips the save and goes straight to ERROR_SAVING plus an error
	 * broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean error = true;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					error = false;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Because the status is also persisted, the static query helpers see the change even from
	 * another component.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		final Intent i = new Intent();
		i.setAction("com.seltatix.indiafmradios.Audio147272.PlaylistManager.broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(i);
	}
	
	private void saveStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(
				"com.seltatix.indiafmradios.Audio147272.PlaylistManager",
				Context.MODE_PRIVATE
				);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the stored status is current before the caller
				// goes on to broadcast.
				editor.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current status name, so receivers can tell which stage failed. The
	 * filename and the playlist id are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent i = new Intent();
		i.setAction("com.seltatix.indiafmradios.Audio147272.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			i.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			i.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}
	
	static Playlist getCurrentPlaylist() {
		return sharedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this manager, so no intent can be handled before onCreate
		// has run.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so the write is not cut off. A pending or running
		// load is marked cancelled, and a pending or running expander is cancelled.
		if (status != PlaylistStatus.SAVING &&
			loader != null &&
			(loader.isPending() || loader.isRunning())
		) {
			loader.state = 
					Playlist.PlaylistLoader.LoaderState.CANCELLED;   // canceled
		}
		if (expander != null &&
			(expander.isPending() || expander.isRunning())
		) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent i) {
		if (i != null) {
			final String action = i.getAction();
			if ("com.seltatix.indiafmradios.Audio147272.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored before any work starts, so isLoadingOrExpanding reports true
				// for the whole read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = i.getStringExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME");
				// defaults to one day
				long maxAgeMillis = i.getLongExtra("com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result. A cancel that arrives after a
					// successful read therefore yields CANCELLED_LOADING rather than a loaded
					// broadcast.
					if (cancelled || 
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())
					) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							final Intent j = new Intent();
							j.setAction("com.seltatix.indiafmradios.Audio147272.PlaylistManager.broadcast.PLAYLIST_LOADED");
							j.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast goes out, so
							// receivers that call getCurrentPlaylist get the new one.
							sharedPlaylist = playlist;
							j.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", filename);
							j.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(j);
						}
					}
					else {
						// In this branch the status set by loadPlaylist, such as STALE, NOT_FOUND
						// or ERROR_LOADING, tells receivers why nothing was loaded.
						final Intent j = new Intent();
						j.setAction("com.seltatix.indiafmradios.Audio147272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						j.addCategory(Intent.CATEGORY_DEFAULT);
						j.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.STATUS", status.name());
						j.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(j);
					}
				}
			}
			
			else if ("com.seltatix.indiafmradios.Audio147272.PlaylistManager.action.EXPAND".equals(action)) {
				Playlist playlist, expandedPlaylist = null;
				
				setStatus(PlaylistStatus.EXPANDING);
				playlist = sharedPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// The four IDs must each name a string-array resource. They are passed to
					// addTracks as parallel arrays of files, titles, descriptions and track types.
					final int filesResID = i.getIntExtra(
						"com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResID = i.getIntExtra(
						"com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResID = i.getIntExtra(
						"com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResID = i.getIntExtra(
						"com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = i.getStringExtra(
						"com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME");
					// A null filename still passes the empty-string test. With the save flag set,
					// the save then runs and ends in ERROR_SAVING.
					final boolean save = (
						!"".equals(filename) &&
						i.getBooleanExtra(
							"com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					// A cancel that arrived before expansion starts stops the job here and returns
					// early, without building anything.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.ownerClassName);
							if (expander != null) {
								final String[] resourceNamesFiles = resources.getStringArray(filesResID);
								final String[] resourceNamesTitles = resources.getStringArray(titlesResID);
								final String[] resourceNamesDescriptions = resources.getStringArray(descriptionsResID);
								final String[] resourceNamesTrackTypes = resources.getStringArray(trackTypesResID);
									
								// The expanded playlist takes its description, genre, category and
								// language from the source playlist, while the track list comes
								// from the resource arrays.
								expander.description = playlist.description;
								expander.genre = playlist.genre;
								expander.category = playlist.category;
								expander.language = playlist.language;
								
								expandedPlaylist = expander.addTracks(
									resourceNamesFiles, 
									resourceNamesTitles,
									resourceNamesDescriptions,
									resourceNamesTrackTypes
									)
									.build();
							}
						}
					}
					
					// A cancelled expander takes precedence over any playlist it may already have
					// built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent j = new Intent();
							j.setAction("com.seltatix.indiafmradios.Audio147272.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							j.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the PLAYLIST_EXPANDED
							// broadcast, matching the order used by the load path.
							sharedPlaylist = expandedPlaylist;
							j.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(j);
						}
						// Saving runs after the expanded broadcast, so the status moves from
						// EXPANDED through SAVING to either SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			
			else if ("com.seltatix.indiafmradios.Audio147272.PlaylistManager.action.SAVE".equals(action)) {
				// This saves whatever playlist is currently shared. If none has been loaded or
				// set, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = sharedPlaylist;
				final String filename = 
					i.getStringExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
			
			else if ("com.seltatix.indiafmradios.Audio147272.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent i, int flags, int startId) {
		if (i != null) {
			final String action = i.getAction();
			if ("com.seltatix.indiafmradios.Audio147272.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service triggers onDestroy, which repeats the cancellation for any
				// loader or expander that is still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(i, flags, startId);
	}
	
}
