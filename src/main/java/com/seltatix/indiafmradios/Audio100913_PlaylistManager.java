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
 * Handles LOAD, EXPAND and SAVE intents one at a time on a worker thread. Results go out as local
 * broadcasts, and the status is also persisted in shared preferences so that other components can
 * poll it with readStatus().
 */
public class Audio100913_PlaylistManager extends IntentService {
	
	private LocalBroadcastManager broadcastManager;
    private static final String ACTION_PREFIX = "com.seltatix.indiafmradios."
    		+ "Audio100913.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.seltatix.indiafmradios."
    		+ "PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX
    		+ "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX
    		+ "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX
    		+ "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX
    		+ "broadcast.PLAYLIST_SAVED";
    private static final String ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
    		+ "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
    		+ "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
    		+ "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
    		+ "extra.SAVE_AFTER_EXPANDING";
    private static final String CALLER_PREFS_NAME = "com.seltatix.indiafmradios."
    		+ "Audio100913.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. It applies only when a load intent has no
     * max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;

    /**
     * The current status of loading, expanding or saving the playlist.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives this service instance, which stops once its queue is empty.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand() runs on the main thread while onHandleIntent() runs on the
     * worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio100913_PlaylistManager() {
        super("Audio100913_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                ACTION_LOAD, null, context, Audio100913_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns off the age check in loadPlaylist(), so a file of any age is accepted instead of
        // the one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio100913_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Returns UNKNOWN until a status has been persisted. The stored string must be a
	 * PlaylistStatus constant name, as written by persistStatus(); valueOf() throws for any other
	 * value.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    SharedPreferences prefs = context.getSharedPreferences(
	    		CALLER_PREFS_NAME, MODE_PRIVATE);
	    if (prefs != null) {
	    	if (prefs.contains(STATUS_PREF)) {
		        status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF,
		        		PlaylistStatus.UNKNOWN.name()));
	    	}
	    }
	    return status;
	}

	static boolean isExpanding(ContextWrapper context) {
	    return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
	    PlaylistStatus status = readStatus(context);
	    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
	    PlaylistStatus status = readStatus(context);
	    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
    public void onCreate() {
        super.onCreate();
        // Get a broadcast manager instance for sending local broadcasts to in-app receivers. 
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
	
	@Override
	public void onDestroy() {
	    // Stop loading the playlist.
	    if (status != PlaylistStatus.SAVING && loader != null) {
		    if (loader.isPending() || loader.isRunning()) {
		    	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    }
	    }
	    // Stop expanding the playlist.
	    if (expander != null) {
	    	if (expander.isPending() || expander.isRunning()) {
			    expander.cancel();
	    	}
	    }
		super.onDestroy();
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here because onHandleIntent() only sees intents in queue order,
            // after the running one finishes. This method runs at once and can flag the work in
            // progress. The cancel intent is still queued by super and reaches onHandleIntent() as
            // a no-op.
            if (ACTION_CANCEL.equals(action)) {
        	    cancelled = true;
    		    if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	    if (expander != null) expander.cancel();
        	    // stopSelf() without a start id stops the service even with intents still queued;
        	    // onDestroy() then cancels the loader and expander.
        	    stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	updateStatus(PlaylistStatus.LOADING);
            	final String audioDataFilename = intent.getStringExtra(EXTRA_FILENAME);
            	final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
            			DEFAULT_MAX_AGE_MILLISECS);
            	// A null or empty filename is reported as ERROR_LOADING, and the error broadcast
            	// carries no filename extra.
            	if (audioDataFilename == null || "".equals(audioDataFilename)) {
            		updateStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(audioDataFilename, null);
            	} else {
	            	Playlist playlist = loadPlaylist(audioDataFilename, maxAgeMillisecs);
	            	// Cancellation is checked after loading returns, so a cancelled run reports
	            	// CANCELLED_LOADING even if a playlist was produced.
	            	if (cancelled || (loader != null && loader.isCancelled()) ||
	            			(expander != null && expander.isCancelled())) {
					    updateStatus(PlaylistStatus.CANCELLED_LOADING);
					    broadcastError(audioDataFilename, null);
	            	} else if (playlist != null) {
	        	        if (playlist != null) {
	        	            // Send a local broadcast to all in-app activities and receivers that the
	        	        	//  playlist has been loaded.
	        	            Intent loadedIntent = new Intent();
	        	            loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
	        	            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        	            // Set before the broadcast so that receivers can read it through
	        	            // getCurrentPlaylist().
	        	            currentPlaylist = playlist;
	        	            loadedIntent.putExtra(EXTRA_FILENAME, audioDataFilename);
	        	            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        	            broadcastManager.sendBroadcast(loadedIntent);
	        	        }
	            	} else {
	            		// Send a local broadcast to all in-app activities and receivers that the
	        	        //  playlist has not been loaded.
	            		Intent notLoadedIntent = new Intent();
	            		notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
	            		notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            		// Carries the reason set by loadPlaylist(): STALE, NOT_FOUND or
	            		// ERROR_LOADING.
	            		notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
	            		notLoadedIntent.putExtra(EXTRA_FILENAME, audioDataFilename);
	            		broadcastManager.sendBroadcast(notLoadedIntent);
	            	}
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	updateStatus(PlaylistStatus.EXPANDING);
        		// A local snapshot, so the whole expansion works on one playlist even if the
        		// static field is replaced meanwhile.
        		final Playlist currentPlaylist =
        				Audio100913_PlaylistManager.currentPlaylist;
        		if (currentPlaylist == null) {
        			updateStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        			return;
        		}
        		Playlist playlist = null;
	            final String playlistId = currentPlaylist.id;
	            // Used when an extra is absent. 0 is not a valid resource ID, so every array extra
	            // must be supplied.
	            final int notFoundId = 0;
	            final int filesArrayId = intent.getIntExtra(
	            		EXTRA_FILES_RES_ID, notFoundId);
	            final int titlesArrayId = intent.getIntExtra(
	            		EXTRA_TITLES_RES_ID, notFoundId);
	            final int descriptionsArrayId = intent.getIntExtra(
	            		EXTRA_DESCRIPTIONS_RES_ID, notFoundId);
	            final int typesArrayId = intent.getIntExtra(
	            		EXTRA_TRACK_TYPES_RES_ID, notFoundId);
	            final String audioDataFilename = intent.getStringExtra(EXTRA_FILENAME);
	            // A save needs both the extra and a non-empty filename. A null filename passes
	            // this test and is rejected later by savePlaylist() with ERROR_SAVING.
	            final boolean saveFile = ! "".equals(audioDataFilename)
	            		&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            	// Each other early exit breaks out with playlist still null. The code below then
            	// checks for cancellation and otherwise reports ERROR_EXPANDING.
            	playlist_expander: {
		            if (cancelled) {
		        	    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        	    broadcastError(null, currentPlaylist.id);
		        	    return;
		            }
		            Resources resources = getResources();
					if (resources == null) break playlist_expander;
					expander = new Playlist.PlaylistExpander(
							currentPlaylist.id, currentPlaylist.ownerClassName);
					if (expander == null) break playlist_expander;
		            final String[] filenames = resources.getStringArray(filesArrayId);
		            final String[] titles = resources.getStringArray(titlesArrayId);
		            final String[] descriptions = resources.getStringArray(descriptionsArrayId);
		            final String[] types = resources.getStringArray(typesArrayId);
		            // The expander is built from the id and name only, so the remaining metadata
		            // is copied across.
		            expander.description = currentPlaylist.description;
		            expander.date = currentPlaylist.date;
		            expander.creator = currentPlaylist.creator;
		            expander.version = currentPlaylist.version;
				    playlist = expander.expand(filenames, titles, descriptions, types);
            	}
	            if (expander != null && expander.isCancelled()) {
    			    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    broadcastError(null, playlistId);
    			    return;
    		    }
	            if (playlist != null) {
    			    updateStatus(PlaylistStatus.EXPANDED);
				    AudioService.onPlaylistExpanded(playlist);
				    // Send a local broadcast to all in-app activities and receivers
	                //  that the playlist has been expanded.
	                if (playlist != null) {
	                    Intent expandedIntent = new Intent();
	                    expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
	                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    // The expanded playlist replaces the current one before the broadcast so
	                    // that receivers see it.
	                    Audio100913_PlaylistManager.currentPlaylist = playlist;
	                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		                broadcastManager.sendBroadcast(expandedIntent);
	                }
	                // The save runs after the EXPANDED broadcast, so that broadcast goes out even
	                // if the save fails. savePlaylist() sends its own saved or error broadcast.
	                if (saveFile) {
	                	// Save the playlist.
	                	savePlaylist(playlist, audioDataFilename);
	                }
	            } else {
    			    updateStatus(PlaylistStatus.ERROR_EXPANDING);
				    broadcastError(null, playlistId);
        		}
            } else if (ACTION_SAVE.equals(action)) {
            	updateStatus(PlaylistStatus.SAVING);
            	final String audioDataFilename = intent.getStringExtra(EXTRA_FILENAME);
            	// Saves whatever playlist is current. A null playlist or a missing filename ends
            	// in ERROR_SAVING.
            	savePlaylist(currentPlaylist, audioDataFilename);
            } else if (ACTION_CANCEL.equals(action)) {
        	    // Handled in onStartCommand().
            }
        }
    }

    /**
     * Loads the serialized playlist from a file in internal storage and returns it.
     * @param audioDataFilename The filename of the playlist file to load.
     * @param maxAgeMillisecs The maximum age of the file; 0 or less accepts any age.
     * @return The playlist object from the file, or null if it hasn't been serialized to 
     *         file, if the file is too old, or if there's a problem reading or deserializing
     *         from the file or the file system is unavailable.
     */
    private Playlist loadPlaylist(String audioDataFilename, long maxAgeMillisecs) {
        Playlist playlist = null;
    	this.loader = new Playlist.PlaylistLoader();
        if (loader == null) return null;
	    try {
	    	// Taken before the read, so the age is measured from the start of the request rather
	    	// than after a slow load.
	    	final long now = System.currentTimeMillis();
	    	loader.load(this, audioDataFilename);
	    	// If loading was cancelled or failed
	    	if (loader.isCancelled() || loader.hasFailed()) {
	    		// Returns null; a failure sets ERROR_LOADING, a cancel leaves the status unchanged
	    		// and the caller decides how to report it.
	    		if (loader.hasFailed()) {
	    			updateStatus(PlaylistStatus.ERROR_LOADING);
	    		}
	    		return playlist;
	    	}
	    	final long age = now - loader.timestamp;
	    	// A negative age (modified after now) also counts as stale. For example, with a
	    	// one-day limit a file last modified 25 hours ago has age 90,000,000 > 86,400,000, so
	    	// it is STALE.
	    	if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
		        updateStatus(PlaylistStatus.STALE);
		        return playlist;
	    	}
		    // Create a playlist from the playlist loader data.
	    	playlist = loader.getPlaylist(this);
	    	updateStatus(PlaylistStatus.FRESH);
		    // Hand the loaded playlist to the audio service.
	    	AudioService.onPlaylistLoaded(playlist);
	    } catch (FileNotFoundException e) {
	    	updateStatus(PlaylistStatus.NOT_FOUND);
	    } catch (IOException e) {
	    	e.printStackTrace();
	    	updateStatus(PlaylistStatus.ERROR_LOADING);
	    }
	    return playlist;
    }
    
    /**
     * Saves a playlist to a file.
     * @param savePlaylist The playlist to save.
     * @param audioDataFilename The filename of the playlist file to save the playlist to.
     */
    private void savePlaylist(Playlist savePlaylist, String audioDataFilename) {
	    if (savePlaylist != null && audioDataFilename != null
    			&& ! "".equals(audioDataFilename)) {
	    	updateStatus(PlaylistStatus.SAVING);
	    	// Replaces the loader field. onDestroy() then sees this loader but does not cancel it
	    	// while the status is SAVING.
	    	loader = new Playlist.PlaylistLoader(savePlaylist);
            if (loader == null) return;
            try {
            	loader.save(Audio100913_PlaylistManager.this, audioDataFilename);
            	// Send a local broadcast to all in-app activities and receivers that the
    	        //  playlist has been saved.
    	        updateStatus(PlaylistStatus.SAVED);
    	        broadcastPlaylistSaved(audioDataFilename);
            } catch (IOException e) {
            	e.printStackTrace();
        	    updateStatus(PlaylistStatus.ERROR_SAVING);
        	    broadcastError(audioDataFilename, null);
            }
	    } else {
    	    updateStatus(PlaylistStatus.ERROR_SAVING);
    	    broadcastError(audioDataFilename, null);
	    }
    }

	/**
	 * The field is set first because the broadcasts built right after read status.name(). The
	 * value is also persisted for readStatus().
	 */
	private void updateStatus(PlaylistStatus status) {
	    this.status = status;
	    persistStatus(STATUS_PREF, status);
	}
	
	/**
	 * The filename and playlist-id extras are added only when non-null, so receivers must allow
	 * for either being missing.
	 */
	private void broadcastError(String audioDataFilename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR_BROADCAST);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (audioDataFilename != null) {
        	errorIntent.putExtra(EXTRA_FILENAME, audioDataFilename);
        }
        if (playlistId != null) {
        	errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
	}

	private void broadcastPlaylistSaved(String audioDataFilename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(PLAYLIST_SAVED_BROADCAST);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, audioDataFilename);
        broadcastManager.sendBroadcast(savedIntent);
	}

    /**
     * Saves a status value in this service's shared preferences, so that it can be read
     * with readStatus().
     * @param prefName The name of the shared preference to save.
     * @param value The value to save in the shared preference.
     */
    private void persistStatus(String prefName, PlaylistStatus value) {
	    // We need an Editor object to make preference changes.
	    SharedPreferences prefs = getSharedPreferences(CALLER_PREFS_NAME, MODE_PRIVATE);
	    if (prefs != null) {
		    SharedPreferences.Editor editor = prefs.edit();
		    if (editor != null) {
			    editor.putString(prefName, value.name());
			    // Commits the changes synchronously.
	            editor.commit();
		    }
	    }
    }

}
