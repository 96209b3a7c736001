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
 * Queued worker that loads, expands and saves the shared playlist one intent at a time. Each step
 * stores its status in shared preferences and reports through local broadcasts. Cancel is handled
 * outside the queue.
 */
public class Audio100902_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX =
			"com.seltatix.indiafmradios.Audio100902.PlaylistManager.";
	private static final String EXTRA_PREFIX =
			"com.seltatix.indiafmradios.PlaylistManager.";
	
	// Actions that this service accepts
	private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	
	// Actions that can be broadcast by this service
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String ACTION_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	// For getSharedPreferences()
	private static final String PREFS_NAME =
			"com.seltatix.indiafmradios.Audio100902.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	// Parameters and extras that can be passed to this service
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPAND =
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final long LOAD_MAXAGE_DEFAULT = 1000L * 60 * 60 * 24; // 1 day
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives this service, which stops itself once its queue is empty.
	 */
	private static Playlist loadedPlaylist;
	
	// Variables used by downloaders/savers
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	// Cancellation flag
	private volatile boolean cancelled;
	
	public Audio100902_PlaylistManager() {
		super("Audio100902_PlaylistManager");		
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
	 * however old it is.
	 */
	static Intent createLoadIntent(Context c, String playlistFileName) {
		Intent i = new Intent(ACTION_LOAD_PLAYLIST, null, c, Audio100902_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, playlistFileName);
		i.putExtra(EXTRA_MAX_AGE, 0L);
		
		return i;
	}
	
	/**
	 * The broadcast action names are private, so outside code can only build them from this
	 * prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist newLoadedPlaylist) {
		loadedPlaylist = newLoadedPlaylist;
	}
	
	/**
	 * The status is also written to shared preferences so getStatus() can report it to callers
	 * that hold no service instance. commit() writes synchronously, so a read right after sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// Set in-memory status
		status = newStatus;
		
		// Write new status to shared preferences
		saveStatus(PREF_STATUS, newStatus);
	}
	
	/**
	 * Falls back to UNKNOWN when nothing is stored. Stored values must stay PlaylistStatus
	 * constant names, since valueOf throws on any other string.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Default status is UNKNOWN
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c); 
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {			
			SharedPreferences.Editor ed = settings.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				ed.commit();
			}
		}			
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Get a reference to the local broadcast manager for
		// dissemination of changes to other parts of the app
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel loader unless we're saving...
		if (status != PlaylistStatus.SAVING) {				
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// ... and expander
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// LOADING is recorded first so isLoadingOrExpanding() is true for the whole load,
				// including the empty-filename exit.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is one day, 86,400,000 ms.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, LOAD_MAXAGE_DEFAULT);
				Playlist playlist = null;
				
				// Must have a valid filename
				if (filename != null && ("".equals(filename) == false)) {
					playlist = loadPlaylist(filename, maxAgeMillis);						
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					// Send broadcast with error status
					sendErrorBroadcast(filename, null);
					return;
				}
				
				// Check whether we've been cancelled, and if so return
				if (cancelled || ((loader != null) && (loader.isCancelled() == true))
					|| ((expander != null) && (expander.isCancelled() == true))) {
					
					// Reached even when loadPlaylist returned a playlist, so a cancel always wins
					// over the result.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				
				// Load was successful if loadPlaylist returned a playlist.
				if (playlist != null) {
            		// Get the ID of the playlist
            		final String playlistId = playlist.id;
            		
            		if (playlist != null) {
            			// Broadcast a message that playlist was loaded
                		Intent playlistBroadcastIntent = new Intent();
                		playlistBroadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                		playlistBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                		
                		// Save playlist
                		Audio100902_PlaylistManager.loadedPlaylist = playlist;
                		
                		// loadedPlaylist is assigned before the broadcast goes out, so receivers
                		// calling getLoadedPlaylist() get the new playlist.
                		playlistBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                		playlistBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
                		broadcastManager.sendBroadcast(playlistBroadcastIntent);
                	}
				} else {
					Intent playlistBroadcastIntent = new Intent();
					playlistBroadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
            		playlistBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
            		// ERROR_LOADING.
            		playlistBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
            		playlistBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
            		broadcastManager.sendBroadcast(playlistBroadcastIntent);
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
            	// Check that a playlist is loaded
            	Playlist playlist = Audio100902_PlaylistManager.loadedPlaylist;
            	if (playlist != null) {
            		// Get the ID of the playlist we're going to expand
            		final String playlistId = playlist.id;
            		
            		// Get parameters from intent
            		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		// Each id defaults to 0, which getStringArray rejects with
            		// Resources.NotFoundException, so all four extras must be supplied.
            		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		// A null filename passes the empty-string test below. savePlaylist then
            		// refuses it and reports ERROR_SAVING.
            		final String filename = intent.getStringExtra(EXTRA_FILENAME);
            		// If we supplied a filename, we'll want to save after expanding
            		final boolean saveAfterExpanding = !("".equals(filename))
            				&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND, false);
            		
            		Playlist playlistExpanded = null;
            		
            		// Check whether we've been cancelled
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						// Notify front-end of fail
						sendErrorBroadcast(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						// Load resources, etc. Make sure things don't blow up here
						// or they won't be caught anywhere!
						Resources res = getResources();
						if (res != null) {
							// Set up expander
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.ownerClassName);
							if (expander != null) {						
								String[] filesArray = res.getStringArray(filesResId);
								String[] titlesArray = res.getStringArray(titlesResId);
								String[] descriptionsArray = res.getStringArray(descriptionsResId);
								String[] trackTypesArray = res.getStringArray(trackTypesResId);
								
								// Expand playlist
								expander.location = playlist.location;
								expander.genre = playlist.genre;
								expander.description = playlist.description;
								expander.language = playlist.language;
								playlistExpanded = expander.expand(filesArray, titlesArray,
										descriptionsArray, trackTypesArray);
							}
						}
					}
					
					// We may have been cancelled
					if (expander != null && (expander.isCancelled() == true)) {
						// Checked ahead of the result, so a cancel during expand() drops whatever
						// playlist it built.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						// Notify front-end of fail
						sendErrorBroadcast(null, playlistId);
						return;
					}
					
					if (playlistExpanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(playlistExpanded);
						
						// Save expanded playlist
		        		if (playlistExpanded != null) {
		        			// Broadcast a message that playlist was expanded
		            		Intent playlistBroadcastIntent = new Intent();
		            		playlistBroadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
		            		playlistBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            		// The expanded playlist replaces the loaded one before the broadcast,
		            		// so receivers and a later SAVE action see the expanded version.
		            		Audio100902_PlaylistManager.loadedPlaylist = playlistExpanded;
		            		playlistBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
		            				playlistExpanded.id);
		            		broadcastManager.sendBroadcast(playlistBroadcastIntent);
		            	}
		        		
		        		// Saving moves the status on to SAVING and then SAVED or ERROR_SAVING, so
		        		// EXPANDED is the final status only when no save follows.
		        		if (saveAfterExpanding) {
		        			// Write playlist to file
		        			savePlaylist(playlistExpanded, filename);
		        		}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
            	} else {
            		// Something went wrong trying to expand the playlist
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		sendErrorBroadcast(null, null);
            	}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null loaded playlist or an empty filename ends in ERROR_SAVING and an error
				// broadcast.
				final Playlist playlistLoaded = Audio100902_PlaylistManager.loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistLoaded, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}	
	
	/**
	 * IntentService hands queued intents to its worker one at a time, so a CANCEL would wait
	 * behind the running job. Catching it here on the main thread flags the running loader or
	 * expander at once. The intent is still passed on and does nothing once dequeued.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			// Cancel loader...							
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			// ... or expander
			if (expander != null) {
				expander.cancel();
			}
			
			stopSelf();
		}			
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns null when the load was cancelled, paused, stale, missing or unreadable. The status
	 * set here tells those cases apart, and cancel leaves it at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		
		// Load playlist from file
		if (loader != null) {
			try {
				
				// Sampled before reading so the time spent reading never counts toward the file's
				// age.
				long time = System.currentTimeMillis();
				loader.load(this, filename);			
				if (loader.isCancelled() || loader.hasFailed()) {
					// Loading was cancelled or paused
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Check that the playlist is not stale
					final long timeSinceLoaded = time - loader.timestamp;
					// Example: with maxAgeMillis 86,400,000, a file stamped 90,000,000 ms ago is
					// stale. A timestamp in the future, giving a negative age, is stale too. A
					// maxAgeMillis of 0 or less skips the check.
					if ((maxAgeMillis > 0)
							&& ((timeSinceLoaded < 0) || (timeSinceLoaded > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.getPlaylist(this);
					
					// Mark the playlist as fresh
					setStatus(PlaylistStatus.FRESH);
					
					// Notify AudioService that new playlist has been loaded
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				
				// Playlist file couldn't be found
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Requires a playlist and a non-empty filename. If either is missing, or an IOException
	 * occurs, the status becomes ERROR_SAVING and an error broadcast is sent.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && (filename != null) && (("".equals(filename)) == false)) {				
    		setStatus(PlaylistStatus.SAVING);
			// Replacing loader means a later cancel marks this writer, not an earlier reader.
			loader = new Playlist.PlaylistLoader(playlist);     			
    		
    		if (loader == null) {
    			return;
    		}
			try {
				loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);

				sendSavedBroadcast(filename);
				return;
			} catch (IOException e) {    					
    			e.printStackTrace();
    			
    			// Enter default error case
    		}   			
    	}
		
		// Couldn't save the playlist
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		// Notify front-end of fail
		sendErrorBroadcast(filename, null);
	}
	
	private void sendSavedBroadcast(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
    
	/**
	 * EXTRA_STATUS carries the in-memory status, so callers set the error status first. A null
	 * filename or id is left out of the intent rather than sent as a null extra.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
