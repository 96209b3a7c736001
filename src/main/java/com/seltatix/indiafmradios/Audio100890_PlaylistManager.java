package com.seltatix.indiafmradios;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * {@link IntentService} that loads, expands and saves playlists and reports the results through
 * local broadcasts.
 * @see Playlist.PlaylistLoader
 * @see Playlist.PlaylistExpander
 */
public class Audio100890_PlaylistManager extends IntentService {

	/**
	 * Action name for the Intent used to load the Playlist.
	 */
	private static final String ACTION_LOAD =
		Audio100890_PlaylistManager.PREFIX + "action.LOAD";
	
	/**
	 * Action name for the Intent used to save the Playlist.
	 */
	private static final String ACTION_SAVE =
		Audio100890_PlaylistManager.PREFIX + "action.SAVE";
	
	/**
	 * Action name for the Intent used to cancel the currently running Loader and/or Expander.
	 */
	private static final String ACTION_CANCEL =
		Audio100890_PlaylistManager.PREFIX + "action.CANCEL";
	
	/**
	 * Action name for the Intent used to expand the Playlist.
	 */
	private static final String ACTION_EXPAND =
		Audio100890_PlaylistManager.PREFIX + "action.EXPAND";
	
	/**
	 * Name which prefixes the action and broadcast names.
	 */
	private static final String PREFIX =
		"com.seltatix.indiafmradios.Audio100890.PlaylistManager.";
	
	/**
	 * Name of the SharedPreferences file holding the status.
	 */
	private static final String PREFS_NAME =
		"com.seltatix.indiafmradios.Audio100890.PlaylistManager";
	
	/**
	 * Name (string field) for the extra, String, key whose value is a filename.
	 */
	public static final String EXTRA_FILENAME =
		"com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME";
	
	/**
	 * Max Playlist age (in milliseconds) in case of timestamp-based age check. Default to one day.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	/**
	 * Name (string field) for the extra, long, key whose value is the max Playlist age (in
	 * milliseconds) in case of timestamp-based age check. Use {@code 0} to disable timestamp
	 * checks.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Name (string field) for the extra, String key whose value represents a Playlist's identifier.
	 */
	public static final String EXTRA_PLAYLIST_ID =
		"com.seltatix.indiafmradios.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * String key holding the name of the current status.
	 * @see #broadcastError(String, String)
	 */
	public static final String EXTRA_STATUS =
		"com.seltatix.indiafmradios.PlaylistManager.extra.STATUS";
	
	/**
	 * Name (string field) for the extra, boolean, key.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Name (string field) for the extra, integer, key.
	 */
	public static final String EXTRA_FILES_RES_ID =
		"com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID";
	
	/**
	 * Name (string field) for the extra, integer, key.
	 */
	public static final String EXTRA_TITLES_RES_ID =
		"com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID";
	
	/**
	 * Name (string field) for the extra, integer, key.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/**
	 * Name (string field) for the extra, integer, key.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * The most recently loaded or expanded Playlist, exposed through {@link #getCurrentPlaylist()}.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Loader used for loading and saving a Playlist.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Expander used for expanding a Playlist.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Cancelled flag set by {@link #onStartCommand(Intent, int, int)} whenever a
	 * {@code ACTION_CANCEL} Intent is received, {@code false} otherwise.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Status enum value exposing this {@code IntentService}'s current state.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Broadcast Manager to notify clients of Playlist loading and saving (completed) actions.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Create a {@link #ACTION_LOAD LOAD} Intent for the given <tt>filename</tt> with a max
	 * Playlist age of {@code 0}.
	 * @param context Application Context.
	 * @param filename Filename of the Playlist to load.
	 * @return Intent to start loading the Playlist.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// Passing the action, the component class and a null data Uri makes this an explicit
		// Intent for this service, so only this service receives it.
		Intent intent = new Intent(Audio100890_PlaylistManager.ACTION_LOAD, null, context, Audio100890_PlaylistManager.class);
		intent.putExtra(Audio100890_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 turns off the timestamp check in loadPlaylist. Without this extra,
		// onHandleIntent falls back to DEFAULT_MAX_AGE_MILLISECS (one day).
		intent.putExtra(Audio100890_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	
	/**
	 * Very basic constructor only used internally by the system framework for the
	 * {@link #onHandleIntent(Intent)} inherited method.
	 */
	public Audio100890_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio100890_PlaylistManager");
	}
	
	/**
	 * Loads a Playlist based on the given filename (and maxAgeMillis for timestamp-based checks).
	 * @param filename Name of the file to load.
	 * @param maxAgeMillis File maximum age in milliseconds. If this param is non-positive check is
	 * not performed.
	 * @return A Playlist that was completely loaded or {@code null} if an error occurred.
	 * @see Playlist.PlaylistLoader#load(android.content.Context, String)
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist result = null;
		// A new loader is kept in the field so that onStartCommand and onDestroy can cancel it
		// from the main thread while it loads.
		loader = new Playlist.PlaylistLoader();
		if(loader == null)
			return result;
		long now;
		try{
			// The time is read before loading, so time spent loading does not add to the age.
			now = System.currentTimeMillis();
			loader.load(this, filename);
			// A cancelled load returns null without setting a status here; onHandleIntent sees the
			// cancel. A failed one sets ERROR_LOADING.
			if(loader.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if(loader.isCancelled() || loader.hasFailed())
				return result;
			// For example, a timestamp 3600000 ms before now gives an age of 3600000. A timestamp
			// later than now gives a negative age.
			long age = (now - loader.timestamp);
			// && binds tighter than ||. With the default max age of 86400000, an age of 90000000
			// or a negative age sets STALE and leaves the result null.
			if(maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
				result = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the new playlist before onHandleIntent sends the
				// loaded broadcast.
				AudioService.onPlaylistLoaded(result);
			} else {
				setStatus(PlaylistStatus.STALE);
			}
		}catch(FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}catch(IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}
	
	/**
	 * Read Playlist loading and saving status.
	 * @param context Context to get access to SharedPreferences.
	 * @return Status enum value.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// UNKNOWN is returned while nothing has been stored yet.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				Audio100890_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if(sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			String statusString = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException for any stored string that is not a
			// PlaylistStatus constant name. saveStatus only writes name() values.
			result = PlaylistStatus.valueOf(statusString);
		}
		return result;
	}
	
	public static String getPrefix()
	{
		return Audio100890_PlaylistManager.PREFIX;
	}
	
	/**
	 * Set the static {@link #currentPlaylist} reference.
	 * @param playlist Playlist to set as current Playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		// The field is static, so the playlist outlives this service instance for as long as the
		// process runs.
		Audio100890_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Saves a Playlist via {@code PlaylistLoader}.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A missing playlist or an empty filename is reported as ERROR_SAVING. The broadcast may
		// then carry no filename.
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// This replaces any earlier loader. Because the status is SAVING, onDestroy leaves this
		// loader running.
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader == null)
			return;
		try{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// The saved broadcast is sent only when save returned without an IOException.
			broadcastPlaylistSaved(filename);
		}catch(IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Sets the current local status (_and_ saves it to shared preferences).
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The field is set first for broadcastError and onDestroy. The persisted copy is what the
		// static isLoading, isSaving and isExpanding read.
		this.status = status;
		//Save status to shared preferences...
		saveStatus("STATUS", status);
	}
	
	/**
	 * Broadcasts a local message with the filename of the just-saved playlist.
	 */
	private void broadcastPlaylistSaved(String filename)
	{
		final String SAVED_BROADCAST_ACTION =
			Audio100890_PlaylistManager.PREFIX + "broadcast.PLAYLIST_SAVED";
		Intent result = new Intent();
		result.setAction(SAVED_BROADCAST_ACTION);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(Audio100890_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(result);
	}
	
	/**
	 * Saves the current value to shared preferences.
	 */
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences sharedPrefs = this.getSharedPreferences(
				Audio100890_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if(sharedPrefs == null)
			return;
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		if(prefsEditor != null) {
			prefsEditor.putString(key, status.name());
			// commit writes synchronously, so the stored status is current before any broadcast
			// that follows.
			prefsEditor.commit();
		}
	}
	
	/**
	 * Broadcasts a local error message with the current status and, if given, the filename and
	 * the Playlist identifier.
	 */
	private void broadcastError(String filename, String playlistID)
	{
		final String ERROR_BROADCAST_ACTION =
			Audio100890_PlaylistManager.PREFIX + "broadcast.ERROR";
		Intent result = new Intent();
		result.setAction(ERROR_BROADCAST_ACTION);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// This carries the status field as it stands, so callers set the status before calling.
		result.putExtra(Audio100890_PlaylistManager.EXTRA_STATUS, status.name());
		if(filename != null)
			result.putExtra(Audio100890_PlaylistManager.EXTRA_FILENAME, filename);
		if(playlistID != null)
			result.putExtra(Audio100890_PlaylistManager.EXTRA_PLAYLIST_ID, playlistID);
		broadcastManager.sendBroadcast(result);
	}
	
	/**
	 * Getter used by outside callers to get a reference to the currently loaded Playlist.
	 * @return The currently loaded Playlist or {@code null} if none was set.
	 */
	static Playlist getCurrentPlaylist()
	{
		return Audio100890_PlaylistManager.currentPlaylist;
	}
	
	/**
	 * Check if Playlist is currently expanding.
	 * @param context Context to get access to SharedPreferences.
	 * @return {@code true} if and only if the saved status is
	 * {@link PlaylistStatus#EXPANDING EXPANDING}.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		// The status is read from SharedPreferences, not from a running instance, so it reflects
		// the last status written.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Check if Playlist is currently loading.
	 * @param context Context to get access to SharedPreferences.
	 * @return {@code true} if and only if the saved status is either
	 * {@link PlaylistStatus#LOADING LOADING} or {@link PlaylistStatus#EXPANDING EXPANDING}.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading, because an expand replaces the current playlist.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Check if Playlist is currently saving.
	 * @param context Context to get access to SharedPreferences.
	 * @return {@code true} if and only if the saved status is either
	 * {@link PlaylistStatus#SAVING SAVING} or {@link PlaylistStatus#EXPANDING EXPANDING}.
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as saving, because an expand may end with a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Set up a new Broadcast Manager instance to send local broadcast messages as needed.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Local broadcasts reach only receivers in this process. Every broadcast method relies on
		// this being set before onHandleIntent runs.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Cancels the running loader (unless saving) and expander.
	 */
	@Override
	public void onDestroy()
	{
		//A running loader is cancelled unless a save is in progress.
		if(status != PlaylistStatus.SAVING && loader != null
				&& (loader.isLoading() || loader.isSaving()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		// A pending or running expander is cancelled even while saving.
		if(expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	/**
	 * Handles the load, expand and save actions.
	 * @see #ACTION_CANCEL
	 * @see #ACTION_LOAD
	 * @see #ACTION_EXPAND
	 * @see #ACTION_SAVE
	 * @see IntentService#onHandleIntent(Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A null Intent changes no status and sends no broadcast.
		if(intent == null)
			return;
		final String action = intent.getAction();
		if(Audio100890_PlaylistManager.ACTION_LOAD.equals(action)) {
			// LOADING is persisted before the filename is checked, so an empty filename still
			// passes through LOADING to ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(Audio100890_PlaylistManager.EXTRA_FILENAME);
			// When this extra is absent, a one-day limit applies. createLoadIntent always sets 0.
			final long maxAgeMillis = intent.getLongExtra(
					Audio100890_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
					Audio100890_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
			if(filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			} else {
				Playlist result = loadPlaylist(filename, maxAgeMillis);
				// The load may have been cut short by a cancel from onStartCommand. Cancellation
				// wins over any result.
				if(this.cancelled || loader != null && loader.isCancelled() || expander != null
						&& expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if(result != null) {
					if(result != null) {
						final String LOADED_BROADCAST_ACTION =
							Audio100890_PlaylistManager.PREFIX + "broadcast.PLAYLIST_LOADED";
						Intent response = new Intent();
						response.setAction(LOADED_BROADCAST_ACTION);
						response.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is published before the broadcast, so receivers calling
						// getCurrentPlaylist see the new one.
						Audio100890_PlaylistManager.currentPlaylist = result;
						response.putExtra(Audio100890_PlaylistManager.EXTRA_FILENAME, filename);
						response.putExtra(Audio100890_PlaylistManager.EXTRA_PLAYLIST_ID, result.id);
						broadcastManager.sendBroadcast(response);
					}
				} else {
					final String NOT_LOADED_BROADCAST_ACTION =
						Audio100890_PlaylistManager.PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
					Intent response = new Intent();
					response.setAction(NOT_LOADED_BROADCAST_ACTION);
					response.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is STALE, NOT_FOUND or ERROR_LOADING.
					response.putExtra(Audio100890_PlaylistManager.EXTRA_STATUS, status.name());
					response.putExtra(Audio100890_PlaylistManager.EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(response);
					return;
				}
			}
		} else if(Audio100890_PlaylistManager.ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// EXPAND works on the current playlist, so a successful LOAD must come first.
			Playlist playlist = Audio100890_PlaylistManager.currentPlaylist;
			if(playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistID = playlist.id;
			// All four resource ID extras must be given. A missing one yields 0, for which
			// getStringArray throws Resources.NotFoundException.
			int filesResID = intent.getIntExtra(
					Audio100890_PlaylistManager.EXTRA_FILES_RES_ID, 0);
			int titlesResID = intent.getIntExtra(
					Audio100890_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
			int descriptionsResID = intent.getIntExtra(
					Audio100890_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
			int typesResID = intent.getIntExtra(
					Audio100890_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(Audio100890_PlaylistManager.EXTRA_FILENAME);
			// A null filename passes this check, but savePlaylist then rejects it with
			// ERROR_SAVING.
			boolean saveAfterExpanding = (!"".equals(filename)) ? intent.getBooleanExtra(
					Audio100890_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false) : false;
			Playlist expanded = null;
			if(this.cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else {
				Resources resources = this.getResources();
				if(resources != null) {
					// The expander is kept in the field so that onStartCommand can cancel it while
					// it builds.
					this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.ownerClassName);
					if(this.expander != null) {
						String[] files1 = resources.getStringArray(filesResID);
						String[] titles1 = resources.getStringArray(titlesResID);
						String[] descriptions1 = resources.getStringArray(descriptionsResID);
						String[] types1 = resources.getStringArray(typesResID);
						// Playlist metadata is copied from the loaded playlist. The tracks come
						// only from the resource arrays.
						expander.title = playlist.title;
						expander.author = playlist.author;
						expander.description = playlist.description;
						expander.coverArt = playlist.coverArt;
						expanded = expander.addTracks(files1, titles1, descriptions1, types1).build();
					}
				}
			}
			
			// Cancellation is checked before the result, so a cancelled build reports
			// CANCELLED_EXPANDING even if it returned a playlist.
			if(this.expander != null && this.expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistID);
				return;
			} else if(expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
				AudioService.onPlaylistExpanded(expanded);
				
				if(expanded != null) {
					final String EXPANDED_BROADCAST_ACTION =
						Audio100890_PlaylistManager.PREFIX + "broadcast.PLAYLIST_EXPANDED";
					Intent response = new Intent();
					response.setAction(EXPANDED_BROADCAST_ACTION);
					response.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the current one before the broadcast goes
					// out.
					Audio100890_PlaylistManager.currentPlaylist = expanded;
					response.putExtra(Audio100890_PlaylistManager.EXTRA_PLAYLIST_ID, expanded.id);
					broadcastManager.sendBroadcast(response);
				}
				// The save runs after the EXPANDED broadcast and moves the status on to SAVING,
				// then SAVED or ERROR_SAVING.
				if(saveAfterExpanding)
					savePlaylist(expanded, filename);
				return;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistID);
				return;
			}
		} else if(Audio100890_PlaylistManager.ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(Audio100890_PlaylistManager.EXTRA_FILENAME);
			// This saves whatever playlist is current. With none, the result is ERROR_SAVING.
			savePlaylist(Audio100890_PlaylistManager.currentPlaylist, filename);
			return;
		} else if(Audio100890_PlaylistManager.ACTION_CANCEL.equals(action)) {
			//Cancelling is handled in onStartCommand()
			return;
		}
	}
	
	/**
	 * When a cancel Intent is received cancels the current loading and/or expanding tasks of this
	 * IntentService instance and stops it.
	 * @see #ACTION_CANCEL
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			String action = intent.getAction();
			if(Audio100890_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				// onStartCommand runs on the main thread while onHandleIntent may be busy on the
				// worker thread, so cancelling here reaches the work in progress.
				this.cancelled = true;
				if(loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(expander != null)
					expander.cancel();
				// stopSelf without a start ID stops the service even if intents are still queued.
				// onDestroy then cancels again.
				stopSelf();
			}
		}
		// The CANCEL Intent is still queued, but onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
