/*
 * An IntentService that loads, expands and saves one shared playlist on a worker thread, and
 * reports each outcome through local broadcasts and a status kept in private SharedPreferences.
 * Callers send intents carrying an action and extras, and onHandleIntent handles them one at a
 * time. Each branch goes through setStatus, which updates the field and persists the value, so the
 * static helpers can query progress through readStatus. The static lastPlaylist links the steps: a
 * successful load or expand stores its result there, and expand and save read it as their input.
 * Cancel requests take effect in onStartCommand, which flags the running loader or expander
 * directly.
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

public class Audio100915_PlaylistManager extends IntentService {
	private static final String ACTION_PLAYLIST_LOAD;
	private static final String ACTION_PLAYLIST_SAVE;
	private static final String ACTION_PLAYLIST_EXPAND;
	private static final String ACTION_PLAYLIST_CANCEL;
	
	private static final String EXTRA_PLAYLIST_FILENAME;
	private static final String EXTRA_PLAYLIST_ID;
	private static final String EXTRA_MAX_AGE_MILLISECS;
	private static final String EXTRA_FILES_RES_ID;
	private static final String EXTRA_TITLES_RES_ID;
	private static final String EXTRA_DESCRIPTIONS_RES_ID;
	private static final String EXTRA_TRACK_TYPES_RES_ID;
	private static final String EXTRA_PLAYLIST_STATUS;
	private static final String EXTRA_SAVE_AFTER_EXPANDING;
	
	private static final String BROADCAST_PLAYLIST_LOADED;
	private static final String BROADCAST_PLAYLIST_NOT_LOADED;
	private static final String BROADCAST_PLAYLIST_EXPANDED;
	private static final String BROADCAST_PLAYLIST_SAVED;
	private static final String BROADCAST_ERROR;
	
	private static final String PREFS_PLAYLIST_MANAGER;
	private static final String PREF_STATUS;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by onStartCommand. Once true, later load and expand requests handled by this
	 * instance report cancellation.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance. Load and expand success and
	 * setLastPlaylist write it, and expand and save take it as input.
	 */
	private static Playlist lastPlaylist;
	
	static {
		// Actions, broadcasts and the preferences file use this prefix, which matches
		// getActionPrefix minus its trailing dot; for example, ACTION_PLAYLIST_LOAD becomes base +
		// ".action.LOAD".
		String base = "com.seltatix.indiafmradios.Audio100915.PlaylistManager";
		// extras use a prefix without the "Audio100915" part
		String extraBase = "com.seltatix.indiafmradios.PlaylistManager";
		ACTION_PLAYLIST_LOAD = (base + ".action.LOAD");
		ACTION_PLAYLIST_SAVE = (base + ".action.SAVE");
		ACTION_PLAYLIST_EXPAND = (base + ".action.EXPAND");
		ACTION_PLAYLIST_CANCEL = (base + ".action.CANCEL");
		
		EXTRA_PLAYLIST_FILENAME = (extraBase + ".extra.FILENAME");
		EXTRA_PLAYLIST_ID = (extraBase + ".extra.PLAYLIST_ID");
		EXTRA_MAX_AGE_MILLISECS = (extraBase + ".extra.MAX_AGE_MILLISECS");
		EXTRA_FILES_RES_ID = (extraBase + ".extra.FILES_RES_ID");
		EXTRA_TITLES_RES_ID = (extraBase + ".extra.TITLES_RES_ID");
		EXTRA_DESCRIPTIONS_RES_ID = (extraBase + ".extra.DESCRIPTIONS_RES_ID");
		EXTRA_TRACK_TYPES_RES_ID = (extraBase + ".extra.TRACK_TYPES_RES_ID");
		EXTRA_PLAYLIST_STATUS = (extraBase + ".extra.STATUS");
		EXTRA_SAVE_AFTER_EXPANDING = (extraBase + ".extra.SAVE_AFTER_EXPANDING");

		// Broadcast names are built on base, not extraBase, so they share the action prefix.
		String broadcast = base + ".broadcast";
		BROADCAST_PLAYLIST_LOADED = (broadcast + ".PLAYLIST_LOADED");
		BROADCAST_PLAYLIST_NOT_LOADED = (broadcast + ".PLAYLIST_NOT_LOADED");
		BROADCAST_PLAYLIST_EXPANDED = (broadcast + ".PLAYLIST_EXPANDED");
		BROADCAST_PLAYLIST_SAVED = (broadcast + ".PLAYLIST_SAVED");
		BROADCAST_ERROR = (broadcast + ".ERROR");
		
		PREFS_PLAYLIST_MANAGER = base;
		PREF_STATUS = "STATUS";
	}
	
	public Audio100915_PlaylistManager() {
		super("Audio100915_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its timestamp. An intent without
	 * this extra gets the 24-hour default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_PLAYLIST_LOAD, null, context, Audio100915_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Returns UNKNOWN when no status has been stored. Stored strings come from writeStatus via
	 * name(), so valueOf maps them back to the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		
		if ((preferences != null) && (preferences.contains(PREF_STATUS)))
			status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	/**
	 * Includes the trailing dot, so receivers can match any action or broadcast of this service by
	 * prefix.
	 */
	public static String getActionPrefix() {
		return "com.seltatix.indiafmradios.Audio100915.PlaylistManager.";
	}
	
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
	
	/**
	 * Reads the persisted status rather than the instance field, so it can be called without a
	 * reference to the running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) { 
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	//only used internally by service itself
	private Playlist loadPlaylist(String filename, long maxOldnessInMillisecs) {
		// Returns null on cancel, loader failure, a stale file, a missing file or an IOException,
		// leaving the reason in status.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// Taken before loading so the age is measured from when the request began.
				// Example: maxOldness 86400000 and a loader timestamp 1000 ms earlier give diff
				// 1000, which is in range, so the result is FRESH.
				long currentTimeStamp = System.currentTimeMillis();				
				loader.load(this, filename);
				
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed())
					playlist = null;
				else {
					long diff = currentTimeStamp - loader.timestamp;
					
					// A limit of 0 or less turns the age check off. A timestamp later than now
					// gives a negative diff and counts as STALE.
					if ((maxOldnessInMillisecs <= 0L) || ((diff >= 0L) && (diff <= maxOldnessInMillisecs))) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException fileNotFound) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	//only used internally by service itself
	private void savePlaylist(Playlist playlist, String filename) {
		// A null filename is not added to the error broadcast, but an empty one is.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field for the save. onDestroy skips cancelling it while status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendError(filename, null);
				}
			}
		}
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// The field feeds the broadcasts; the preference feeds readStatus.
		writeStatus(PREF_STATUS, newStatus);
	}
	
	private void writeStatus(String preferenceKey, PlaylistStatus statusValue) {
		SharedPreferences preferences = getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null) {
				editor.putString(preferenceKey, statusValue.name());
				// commit writes synchronously on the worker thread, so readStatus sees the new
				// value as soon as setStatus returns.
				editor.commit();
			}
		}
	}
	
	private void sendError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status so receivers can tell which failure or cancellation happened.
		intent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
		
		if (filename != null)
			intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);

		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	
	private void sendPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must run before onHandleIntent, since every send method uses broadcastManager.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is mid-save is left alone; only a running or pending load is cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isRunning()) || (loader.isPending())))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if ((expander != null) && ((expander.isRunning()) || (expander.isPending())))
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_PLAYLIST_LOAD.equals(action)) {
				// LOADING is written even when the filename then proves invalid and is replaced by
				// ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);// 24 hours
				
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
					
					// && binds tighter than ||. This reads as cancelled, or a cancelled loader, or
					// a cancelled expander, which may be left from an earlier expand on this
					// instance.
					if (cancelled || (loader != null) && loader.isCancelled() || (expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
					}
					else if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored so later EXPAND and SAVE requests operate on this
								// playlist.
								lastPlaylist = playlist;
								broadcast.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);//send a broadcast that the playlist has been loaded
							}
					}
					else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Status tells receivers why nothing loaded, for example STALE, NOT_FOUND
						// or ERROR_LOADING.
						broadcast.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
						broadcast.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			}
			else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from the most recently loaded or expanded playlist.
				Playlist inputPlaylist = lastPlaylist;
				
				if (inputPlaylist != null) {
					String playlistId = inputPlaylist.id;
					// Each resource id defaults to 0 when its extra is absent.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0), titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0), 
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0), trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					Playlist expandedPlaylist = null;
					String commaDelimitedFilenamesList = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
					// Requires the save flag. A null filename passes the non-empty test, and
					// savePlaylist then reports ERROR_SAVING.
					boolean autoSaveExpandedPlaylistAsCSV = ((!"".equals(commaDelimitedFilenamesList)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, inputPlaylist.id);
						return;
					}
					else if (inputPlaylist != null) {
						Resources resources = getResources();
						
						if (resources != null) {
							// The expander copies the location fields from the input playlist, so
							// the expanded tracks resolve against the same root and source.
							expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.ownerClassName);
							
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId), titles = resources.getStringArray(titlesResId), 
								descriptions = resources.getStringArray(descriptionsResId), types = resources.getStringArray(trackTypesResId);
								expander.rootPath = inputPlaylist.rootPath;
								expander.mediaType = inputPlaylist.mediaType;
								expander.sourcePath = inputPlaylist.sourcePath;
								expander.mediaBase = inputPlaylist.mediaBase;
								expandedPlaylist = expander.expand(files, titles, descriptions, types);
							}						
						} 
					}

					// Cancellation takes precedence over any result the expander returned.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the input so a later SAVE writes the expanded playlist.
							lastPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);//send a broadcast that the playlist has been expanded
						}
						
						// Runs after the expanded broadcast, so status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (autoSaveExpandedPlaylistAsCSV)
							savePlaylist(expandedPlaylist, commaDelimitedFilenamesList);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
				}
			}
			else if (ACTION_PLAYLIST_SAVE.equals(action)) {
				// Writes whatever lastPlaylist currently holds, so a null there becomes
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				savePlaylist(lastPlaylist, filename);
			}
			else if (ACTION_PLAYLIST_CANCEL.equals(action)) {
				;//no-op here because onStartCommand handles the cancel req
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while the worker may be busy, so it can flag an in-progress
		// loader or expander. super still queues the intent, and onHandleIntent treats CANCEL as a
		// no-op.
		if ((intent != null) && (ACTION_PLAYLIST_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			
			if (expander != null)
				expander.cancel();
			
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
