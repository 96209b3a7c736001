/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one request at a
 * time, and reports each outcome as a local broadcast. onHandleIntent dispatches on the intent
 * action: loads go through loadPlaylist and a Playlist.PlaylistLoader; expansions build a new
 * playlist from string-array resources with a Playlist.PlaylistExpander; saves write the current
 * playlist. The static currentPlaylist is shared across service instances: a load or expansion
 * sets it, and expansion and save read it. Every status change is committed to shared preferences,
 * so other components can poll it through readStatus, while onStartCommand handles cancellation on
 * the main thread.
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

public class Audio100933_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.seltatix.indiafmradios.Audio100933.PlaylistManager.";
	
	// Actions:
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast."; 
	
	// Broadcast actions:
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	private static final String EXTRA_PREFIX = "com.seltatix.indiafmradios.PlaylistManager.extra.";
	
	// Extras for PLAYLIST LOAD:
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	// The age must be less than the maximum for it to load.
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	// Extras for PLAYLIST EXPANSION:
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	private static final String SHARED_PREFERENCES_NAME = "com.seltatix.indiafmradios.Audio100933.PlaylistManager";

	/**
	 * Set only by onStartCommand on the main thread and read on the worker thread, hence volatile;
	 * nothing here resets it to false.
	 */
	private volatile boolean isCancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static so it outlives a service instance and is visible through getCurrentPlaylist; it must
	 * be set before an expand or save request can succeed.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Mirrors the value last committed under "STATUS"; broadcastError and the not-loaded broadcast
	 * read it for their EXTRA_STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	public Audio100933_PlaylistManager() {
		super("Audio100933_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when the
	 * age limit is above 0; an intent without this extra gets the 24-hour default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio100933_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		
		return loadIntent;
	}

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000, which fits in an int.
	 */
	private static final int HOUR24_MILLISECS = 1000 * 60 * 60 * 24;
	
	/**
	 * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. If the
	 * loader fails or is cancelled without throwing, the status is set to match.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) { 
		Playlist loadedPlaylist = null;
		
		this.loader = new Playlist.PlaylistLoader();
		
		if (this.loader != null) {
			PlaylistStatus loadStatus;
	
			try {	
				// Captured before load runs, so the time spent loading does not add to the
				// computed age.
				long dateTime = System.currentTimeMillis();
				this.loader.load(this, filename);
				// Don't load if cancelled or error.
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					// Compute the age of the playlist.
					long age = dateTime - this.loader.timestamp;
					
					// Only load the playlist file if it is not too old.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						// Example: with a limit of 86,400,000 and a file timestamp 90,000,000 ms
						// old, age exceeds the limit and the result is STALE with null. A negative
						// age, meaning a timestamp ahead of the clock, is also treated as stale.
						setStatus(PlaylistStatus.STALE);
						return loadedPlaylist;
					}
					
					// Only this path yields a non-null result, and it also hands the playlist to
					// AudioService.
					loadedPlaylist = this.loader.getPlaylist(this);
					
					setStatus(PlaylistStatus.FRESH);

					// Save this playlist as the last playlist loaded.
					AudioService.onPlaylistLoaded(loadedPlaylist);
				}
				else {
					// The loader can report cancellation or failure through its own flags without
					// throwing, so both are checked here.
					setStatus(this.loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				}
				return loadedPlaylist;
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// first to keep NOT_FOUND distinct from ERROR_LOADING.
				loadStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				loadStatus = PlaylistStatus.ERROR_LOADING;
			}
			
			// Only the exception paths reach here, and null is returned after the status is
			// recorded.
			setStatus(loadStatus);
		}
		
		return loadedPlaylist;
	}
	
	/**
	 * Reads whatever status any instance last committed. It returns UNKNOWN if nothing was ever
	 * stored; a stored string that is not a constant name makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return Audio100933_PlaylistManager.currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * An EXPANDING status makes both isLoading and isSaving return true.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING; // Loading includes expanding.
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING; // Saving includes expanding.
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Get the LocalBroadcastManager instance.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While the status is SAVING, the loader is left untouched so a save under way is not marked
	 * cancelled. Otherwise, a loader still loading or saving has its state set to CANCELLED
	 * directly.
	 */
	@Override
	public void onDestroy() {
		// Cancel transactions.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null) {
				if (this.loader.isLoading() || this.loader.isSaving()) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (this.expander != null) {
			if (this.expander.isRunning() || this.expander.isPending()) {
				this.expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	/**
	 * Called on the single worker thread, so load, expand and save requests run strictly in the
	 * order they were started.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, the limit defaults to 24 hours.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, Audio100933_PlaylistManager.HOUR24_MILLISECS);
				
				// A null or empty name fails before any loader is created, and the error broadcast
				// then carries no filename extra when the name is null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					this.broadcastError(filename, null);
				}
				else {
					// Load the specified playlist file.
					final Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
					
					// Cancelled while loading.
					if (this.isCancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						// Cancellation is checked before the result, so even a playlist that
						// loaded is reported as cancelled and does not become currentPlaylist.
						this.setStatus(PlaylistStatus.CANCELLED_LOADING); // Cancelled.
						this.broadcastError(filename, null);
					}
					else if (playlist == null) {
						// Failed to load playlist.
						Intent broadcastIntent = new Intent();						
						// The status set inside loadPlaylist (STALE, NOT_FOUND, ERROR_LOADING and
						// so on) travels with this broadcast so receivers can tell the reasons
						// apart.
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Send the status code.
						broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else {
						// Broadcast that the playlist was loaded.
						if (playlist != null) {
							Intent broadcastIntent = new Intent();						
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Update the reference to the current playlist.
							Audio100933_PlaylistManager.currentPlaylist = playlist;
							// currentPlaylist is assigned before sendBroadcast, so a receiver
							// calling getCurrentPlaylist sees the new playlist.
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion always starts from the shared playlist, so a prior load or
				// setCurrentPlaylist call is required; otherwise the result is ERROR_EXPANDING.
				final Playlist playlistToExpand = Audio100933_PlaylistManager.currentPlaylist;
				
				if (playlistToExpand == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					this.broadcastError(null, null);
				}
				else {
					final String playlistId = playlistToExpand.id;
					
					Playlist expandedList = null;
					
					// Each id must name a string-array resource. A missing extra gives 0, for
					// which getStringArray throws Resources.NotFoundException, and that exception
					// is not caught here.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME); 
					
					// Example: a filename of "" disables saving even with the flag true. A null
					// filename passes this test, but savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
					// Check whether the service was cancelled.
					if (this.isCancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	
						this.broadcastError(null, playlistToExpand.id);
						return;
					}
					else {	
						if (playlistToExpand != null) {
							Resources resources = getResources();
							if (resources != null) {
								this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.ownerClassName);
								if (this.expander != null) {
									// File URLs.
									final String[] files = resources.getStringArray(filesResId);
									// Titles.
									final String[] titles = resources.getStringArray(titlesResId);
									// Descriptions.
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									// Track types.
									final String[] trackTypeCodes = resources.getStringArray(trackTypesResId);
									
									// Author, category, description and icon are copied from the
									// source playlist. The four arrays are then passed to
									// addTracks in files, titles, descriptions, track types order
									// before build produces the new playlist.
									Playlist.PlaylistExpander expander = this.expander;
									expander.author = playlistToExpand.author;
									expander.category = playlistToExpand.category;
									expander.description = playlistToExpand.description;
									expander.icon = playlistToExpand.icon;
									
									// Run the expansion.
									expandedList = expander.addTracks(files, titles, descriptions, trackTypeCodes).build();
								}
							}
						}
					}
					
					Playlist finalList = expandedList;
					// A cancel from onStartCommand during addTracks or build is caught here and
					// takes precedence over any list that was produced.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else if (finalList != null) {
						// The order is status, then AudioService, then currentPlaylist and
						// broadcast, then the optional save. When saving, the final status is
						// SAVED or ERROR_SAVING, and the saved broadcast follows the expanded one.
						this.setStatus(PlaylistStatus.EXPANDED);
												
						// Save the last expanded playlist.
						AudioService.onPlaylistExpanded(finalList);
							
						// Broadcast that the playlist was expanded.
						if (finalList != null) {
							Intent broadcastIntent = new Intent();						
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Update the reference to the current playlist.
							Audio100933_PlaylistManager.currentPlaylist = finalList;
							// Send the playlist id.
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, finalList.id);
							
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
							
						// Save the playlist to the file after expanding it.
						if (saveAfterExpanding) {
							this.savePlaylist(finalList, filename);
						}
					}
					else { // Error with the expansion.
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						this.broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds at this point; if it is null, savePlaylist
				// reports ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				this.savePlaylist(Audio100933_PlaylistManager.currentPlaylist, filename);
			}
		}
	}

	/**
	 * This runs on the main thread while onHandleIntent may be busy, so a cancel reaches the
	 * running loader or expander at once instead of waiting in the queue. The cancel intent is
	 * still passed to super and queued, but no branch of onHandleIntent handles it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancellation is handled here, before the intent reaches the worker queue.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.isCancelled = true;
			
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			this.stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * commit writes synchronously, so by the time any broadcast that follows is sent, readStatus
	 * in other components already returns the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		this.saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = this.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * A null playlist, a null filename or an empty filename fails with ERROR_SAVING. Otherwise the
	 * loader field is replaced by one wrapping this playlist, so onDestroy and cancel requests act
	 * on the save.
	 */
	private void savePlaylist(Playlist toSave, String filename) {
		if (toSave == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
		else {
			this.setStatus(PlaylistStatus.SAVING);
			
			this.loader = new Playlist.PlaylistLoader(toSave);
			if (this.loader == null) {
				return;
			}
			
			try {
				// Write the playlist to the file.
				loader.save(this, filename);
				// The operation succeeded.
				this.setStatus(PlaylistStatus.SAVED);
	
				this.broadcastPlaylistSaved(filename);				
			} catch (IOException ioe) {
				ioe.printStackTrace();
				// Update the service status with the error.
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				
				this.broadcastError(filename, null);
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();						
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * EXTRA_STATUS comes from the status field, so callers must call setStatus first. The filename
	 * and id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();						
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if(filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
			
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
