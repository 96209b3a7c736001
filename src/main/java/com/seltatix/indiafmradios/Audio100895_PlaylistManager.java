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

/**
 * Background service which manages, loads, saves, and generates Playlists.   
 */
public class Audio100895_PlaylistManager extends IntentService {
	/**
	 * Kept in memory for sendError and onDestroy. setStatus also writes it to shared preferences
	 * so the static getStatus can read it without a service instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent,
	 * hence volatile. Nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Held in a field so doCancel and onDestroy, which run on the main thread, can flag a load or
	 * save that is in progress.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static, so it outlives each short-lived IntentService instance and the static
	 * getCurrentPlaylist and setCurrentPlaylist can reach it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Action name for broadcast Intent sent when currentPlaylist has been loaded
	 * and is ready for use.
	 */	
	static final String ACTION_PLAYLIST_LOADED =
		getActionPrefix() + "broadcast.PLAYLIST_LOADED";	
	/**
	 * Action name for broadcast Intent sent when currentPlaylist has been saved.
	 */	
	static final String ACTION_PLAYLIST_SAVED =
		getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	/**
	 * Action name for broadcast Intent sent when a Playlist could not be loaded.
	 */
	static final String ACTION_PLAYLIST_NOT_LOADED =
		getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Action name for broadcast Intent sent when currentPlaylist has been
	 * expanded (generated).
	 */
	static final String ACTION_PLAYLIST_EXPANDED =
		getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * Action name for broadcast Intent sent when a Playlist operation failed
	 * or was cancelled.
	 */
	static final String ACTION_ERROR =
		getActionPrefix() + "broadcast.ERROR";
	
	/**
	 * Action name for Intent used to request loading of a Playlist from storage
	 * into currentPlaylist.
	 */
	static final String ACTION_LOAD =
		getActionPrefix() + "action.LOAD";
	/**
	 * Action name for Intent used to request file-saving of currentPlaylist.
	 */
	static final String ACTION_SAVE =
		getActionPrefix() + "action.SAVE";
	/**
	 * Action name for Intent used to request expanding (generating) of
	 * currentPlaylist.
	 */
	static final String ACTION_EXPAND =
		getActionPrefix() + "action.EXPAND";
	/**
	 * Action name for Intent used to request cancelling of current load,
	 * expand, or file-save operation.
	 */
	static final String ACTION_CANCEL =
		getActionPrefix() + "action.CANCEL";
	
	/**
	 * Extra parameter for Intents containing the current playlist id (for finding
	 * which are for the current playlist).
	 */
	static final String EXTRA_PLAYLIST_ID =
		"com.seltatix.indiafmradios.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Extra parameter for Intents containing the filename on which any action
	 * should take place (e.g. for $ACTION_LOAD and $ACTION_SAVE).
	 */
	static final String EXTRA_FILENAME =
		"com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME";
	/**
	 * Extra parameter for Intents containing the integer ID for the resource
	 * containing an array of files for audio tracks in the Playlist.
	 */
	static final String EXTRA_FILES_RESOURCE_ID =
		"com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID";	
	/**
	 * Extra parameter for Intents containing the integer ID for the resource
	 * containing an array of titles for audio tracks in the Playlist.
	 */
	static final String EXTRA_TITLES_RESOURCE_ID =
		"com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * Extra parameter for Intents containing the integer ID for the resource
	 * containing an array of descriptions for audio tracks in the Playlist.
	 */
	static final String EXTRA_DESCRIPTIONS_RESOURCE_ID =
		"com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID";	
	/**
	 * Extra parameter for Intents containing the integer ID for a resource
	 * containing an array of track type identifiers for audio tracks in the
	 * Playlist.
	 */
	static final String EXTRA_TRACK_TYPES_RESOURCE_ID =
		"com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Extra parameter for Intents containing the current PlaylistManager status.
	 */
	static final String EXTRA_STATUS =
		"com.seltatix.indiafmradios.PlaylistManager.extra.STATUS";
	/**
	 * Extra parameter for Intents containing a flag indicating whether
	 * PlaylistManager should save the Playlist after expanding (generating) it.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Extra parameter for Intents containing a maximum age (in milliseconds) for
	 * a saved Playlist which can be considered valid. If the age of a saved
	 * playlist exceeds this amount, it is not loaded and the status is set to
	 * STALE. A value of 0 or less disables the check.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS =
		"com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
    /**
     * The name given to the superclass names the worker thread that runs onHandleIntent.
     */
    public Audio100895_PlaylistManager() {
        super("Audio100895_PlaylistManager");
    }

    /**
     * Creates an Intent with $ACTION_LOAD.
     * @param context      Application Context to be used for the new Intent.
     * @param filename     Name, including full path, of the saved Playlist file
     *                     to be loaded.
     *                     
     * @return Intent with $ACTION_LOAD which can be started as a service to
     *         request loading of the requested Playlist file.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
    	Intent loadIntent = new Intent(ACTION_LOAD, null, context,
    			Audio100895_PlaylistManager.class);    	
    	loadIntent.putExtra(EXTRA_FILENAME, filename);
    	// A maximum age of 0 turns off the age check. Without this extra, onHandleIntent falls
    	// back to DateUtils.DAY_IN_MILLIS.
    	loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

    	return loadIntent;
    }
    
    /**
     * Loads a Playlist from a saved Playlist file.
     * @param filename  Full path and filename of the Playlist file to be loaded.
     * @param maxAgeMillisecs
     *                  Maximum age (in milliseconds) for a saved Playlist which
     *                  can be considered valid. If the saved playlist is older,
     *                  it is not loaded and the status is set to STALE.
     *                  
     * @return Playlist loaded from the saved file.
     */
    private Playlist loadPlaylist(final String filename,
    		final long maxAgeMillisecs) {
    	// Stays null when loading is cancelled, fails, is stale, is not found or throws. The
    	// status set here tells those cases apart. On cancel, the status is left as the caller
    	// set it.
    	Playlist loadedPlaylist = null;
    	
    	// Replaces any earlier loader, so a later cancel only reaches this load.
    	playlistLoader = new Playlist.PlaylistLoader();    	
    	if (playlistLoader != null) {
        	try {
        		// Captured before reading, so the time spent loading does not add to the
        		// playlist's age.
        		final long loadingStartedAt = System.currentTimeMillis();	// time at start of loading
        		
        		playlistLoader.load(this, filename);
        		
        		if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
        			// Loading was neither cancelled nor failed, so check the age of
        			// the saved Playlist.
            		final long playlistSavedAt = playlistLoader.timestamp;
            		// For example, saved at 1,000 and loading started at 5,000 gives an age of
            		// 4,000 ms. A saved time later than the start time gives a negative age.
            		final long playlistAge = loadingStartedAt - playlistSavedAt;
            		
                	// A limit of 0 or less accepts any age. Otherwise the age must be between 0
                	// and the limit, so a negative age counts as STALE.
                	if (maxAgeMillisecs <= 0l
                			|| ((playlistAge >= 0l)
                				&& (playlistAge <= maxAgeMillisecs))) {                		
                		loadedPlaylist = playlistLoader.getPlaylist(this);
                		
                		// FRESH is recorded before AudioService is told, so status checks made
                		// from that callback see the new status.
                		setStatus(PlaylistStatus.FRESH);
                		
                		// Have interested service(s) load the saved Playlist (resources).
                		AudioService.onPlaylistLoaded(loadedPlaylist);
                	} else {
                		setStatus(PlaylistStatus.STALE);
                	}        			
        		} else if (!playlistLoader.isCancelled()) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        		}
        	} catch (FileNotFoundException fnfe) {
        		// This must come before the IOException handler because FileNotFoundException is a
        		// subclass of it.
        		setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (IOException ioe) {
        		ioe.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
    	}
    	
    	return loadedPlaylist;
    }
    
    /**
     * Retrieves the last saved Playlist status.
     * @param context  Wrapped Context used to retrieve the last saved status.
     * 
     * @return Current status of Playlist as set during last operation.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
    	// Returned when nothing has been stored yet, as on the first run.
    	PlaylistStatus retrievedStatus = PlaylistStatus.UNKNOWN;
    	
    	// Retrieve previously-saved Playlist status.
    	SharedPreferences playlistManagerStore = context.getSharedPreferences(
    			"com.seltatix.indiafmradios.Audio100895.PlaylistManager",
    			Context.MODE_PRIVATE);
		if (playlistManagerStore != null) {
			if (playlistManagerStore.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored text is not a
				// PlaylistStatus name. saveStatus only ever writes name() values.
				retrievedStatus = PlaylistStatus.valueOf(
						playlistManagerStore.getString(
								"STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
    	
    	return retrievedStatus;
    }
    
    /**
     * Gets the phrase used as the prefix for the action declaration of all
     * Intents called or broadcast by this service (as well as the corresponding
     * action listened-for in Intent filters).
     * 
     * Use to find or declare Intents with actions corresponding to PlaylistManager
     * actions.
     * @return String containing the common action prefix.
     */
    public static String getActionPrefix() {
    	// Every ACTION_ constant is built from this prefix, so intent filters and receivers must
    	// use the same text.
    	return "com.seltatix.indiafmradios.Audio100895.PlaylistManager.";
    }
    
    /**
     * Sets the current, active Playlist.
     * @param forPlaylist  Playlist to become the current one.
     */
    static void setCurrentPlaylist(final Playlist forPlaylist) {
    	currentPlaylist = forPlaylist;
    }
    
    /**
     * A null playlist, or a null or empty filename, writes nothing. It reports ERROR_SAVING and
     * broadcasts an error that carries the filename, which may be null.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
    	if ((playlist != null)
    			&& (filename != null)
    			&& !"".equals(filename)) {
    		// Set before writing, so isSaving is true for the whole write.
    		setStatus(PlaylistStatus.SAVING);
    		
    		// Replaces the load loader in the field, so doCancel now targets this save.
    		playlistLoader = new Playlist.PlaylistLoader(playlist);
    		
    		if (playlistLoader != null) {
    			try {
    				playlistLoader.save(this, filename);
    				
    				setStatus(PlaylistStatus.SAVED);
    				
    				// Playlist was successfully saved.
    				sendPlaylistSaved(filename);    				
    			} catch (IOException ioe) {
    				ioe.printStackTrace();
    				
    				setStatus(PlaylistStatus.ERROR_SAVING);
    				sendError(filename, null);
    			}
    		}
    	} else {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		sendError(filename, null);
    	}
    }
    
    /**
     * The field and the stored copy are updated together. sendError and the NOT_LOADED broadcast
     * report whichever status was set last.
     */
    private void setStatus(final PlaylistStatus forStatus) {
    	status = forStatus;
    	
		// Save changed Playlist status.
		saveStatus("STATUS", forStatus);
    }    
    
    private void sendPlaylistSaved(final String filename) {
    	Intent playlistSavedIntent = new Intent();
    	playlistSavedIntent.setAction(ACTION_PLAYLIST_SAVED);
    	playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);

    	broadcastManager.sendBroadcast(playlistSavedIntent);
    }
    
    private void saveStatus(final String setting,
    		final PlaylistStatus statusToSave) {
        // This file name must match the one in getStatus, or the status written here will never be
        // read.
        SharedPreferences playlistManagerStore =
        	getSharedPreferences(
        			"com.seltatix.indiafmradios.Audio100895.PlaylistManager",
        			Context.MODE_PRIVATE);
        if (playlistManagerStore != null) {
        	SharedPreferences.Editor playlistManagerEditor =
        		playlistManagerStore.edit();
        	if (playlistManagerEditor != null) {
        		playlistManagerEditor.putString(setting, statusToSave.name());
        		// commit() writes synchronously. That is acceptable on the worker thread, and
        		// getStatus sees the value as soon as setStatus returns.
        		playlistManagerEditor.commit();
        	}
        }    	
    }
    
    /**
     * Sends an error Intent to aid in detection, logging, or handling of Playlist
     * failures.
     * @param filename      Name of the file (with full path), if any, involved in
     *                      the error/failure.
     * @param playlistID    ID of the Playlist implicated in the failure, if it was
     *                      assigned one. 
     */
    private void sendError(final String filename, final String playlistID) {
    	Intent brIntent = new Intent();
    	brIntent.setAction(ACTION_ERROR);
    	brIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	// The status must already be set before this is called, because the broadcast carries the
    	// current status.
    	brIntent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    		brIntent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistID != null) {
        	brIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);    		
    	}
    	
		broadcastManager.sendBroadcast(brIntent);
    }
    
    /**
     * Gets the currently-loaded, active Playlist.
     * @return The current Playlist.
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Checks whether the current Playlist is being expanded (or generated from
     * data from any of a variety of sources).
     * 
     * @param forContext  Context to be used for interacting with any relevant
     *                    settings or other data.
     * 
     * @return Whether the current playlist is being expanded (or generated).
     */
    static boolean isExpanding(final ContextWrapper forContext) {
    	return getStatus(forContext) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks whether the current Playlist is being loaded (or expanded) from
     * stored data (or one of a variety of sets of data).
     * 
     * @param forContext  Context to be used for interacting with any relevant
     *                    settings or other data.
     * 
     * @return Whether the current playlist is being loaded.
     */
    static boolean isLoading(final ContextWrapper forContext) {
    	final PlaylistStatus currentStatus = getStatus(forContext);
   		// EXPANDING also counts as loading.
   		return (currentStatus == PlaylistStatus.LOADING)
   				|| (currentStatus == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Checks whether the current Playlist is being saved to a file by a Playlist
     * saving operation.
     * 
     * @param forContext  Context to be used for interacting with any relevant
     *                    settings or other data.
     * 
     * @return Whether the current playlist is being saved.
     */
    static boolean isSaving(final ContextWrapper forContext) {
    	final PlaylistStatus currentStatus = getStatus(forContext);
   		// EXPANDING also counts as saving, because an expand may end with a save.
   		return (currentStatus == PlaylistStatus.SAVING)
   				|| (currentStatus == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();

    	// Must be set before any broadcast. All broadcasts stay inside this app's process.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Stops any ongoing operation and prepares IntentService for destruction.
     */
    @Override
    public void onDestroy() {
    	// The loader is not flagged while the status is SAVING, so destruction during a save
    	// leaves the save running.
    	if ((status != PlaylistStatus.SAVING)
    			&& (playlistLoader != null)
    			&& (playlistLoader.isLoading()
        		|| playlistLoader.isSaving())) {
    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	
    	if ((playlistExpander != null)
    			&& (playlistExpander.isExpanding()
    				|| playlistExpander.isPending())) {
    		playlistExpander.cancel();	
    	}
    	
    	super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent onIntent) {
        // A null intent is ignored.
        if (onIntent != null) {
        	final String action = onIntent.getAction();
        	
        	// LOADING is recorded before the filename is checked, so isLoading is true while the
        	// load runs.
        	if (ACTION_LOAD.equals(action)) {
        		// Load a Playlist from the named file.
        		setStatus(PlaylistStatus.LOADING);
        		
        		final String filename = onIntent.getStringExtra(EXTRA_FILENAME);
        		// The default of one day applies only when the extra is absent. createLoadIntent
        		// always supplies 0.
        		final long maxAgeMillisecs = onIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
        				DateUtils.DAY_IN_MILLIS);
        		
        		if ((filename != null)
        				&& !"".equals(filename)) {
            		final Playlist toPlaylist = loadPlaylist(filename, maxAgeMillisecs);
            		
            		// Checked after loading returns. A cancel can arrive through the flag, the
            		// loader or the expander.
            		if (cancelled
            				|| ((playlistLoader != null)
            						&& playlistLoader.isCancelled())
            			|| ((playlistExpander != null)
								&& playlistExpander.isCancelled())) {
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
                		sendError(filename, null);            			
            		} else {
                		// A null result sends PLAYLIST_NOT_LOADED carrying the status loadPlaylist
                		// left, such as STALE, NOT_FOUND or ERROR_LOADING.
                		if (toPlaylist != null) {
                			// Make this Playlist the current/active one.
                			if (toPlaylist != null) {
                		    	Intent brIntent = new Intent();

                		    	final String brAction = ACTION_PLAYLIST_LOADED;                	
                		    	brIntent.setAction(brAction);
                		    	
                		    	brIntent.addCategory(Intent.CATEGORY_DEFAULT);
                		    	
                		    	// Assigned before the broadcast, so receivers that call
                		    	// getCurrentPlaylist get the new playlist.
                		    	currentPlaylist = toPlaylist;
                			
                            	// Also, include the filename and ID of the Playlist.
                		    	brIntent.putExtra(EXTRA_FILENAME, filename);
                		    	brIntent.putExtra(EXTRA_PLAYLIST_ID, toPlaylist.id);
                		    	broadcastManager.sendBroadcast(brIntent);                    	
                			}
                		} else {
                			// Send a failure message to the receiver.
                	    	Intent brIntent = new Intent();

                	    	final String brAction = ACTION_PLAYLIST_NOT_LOADED;                	
                	    	brIntent.setAction(brAction);
                	    	
                	    	brIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	    	brIntent.putExtra(EXTRA_STATUS, status.name());
                	    	brIntent.putExtra(EXTRA_FILENAME, filename);
                	    	broadcastManager.sendBroadcast(brIntent);
                		}
            		}            		
        		} else {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			sendError(filename, null);
        		}
            } else if (ACTION_EXPAND.equals(action)) {
            	// Set before any checks, so isExpanding, isLoading and isSaving all report true
            	// during expansion.
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	Playlist fromPlaylist = currentPlaylist;
            	
            	if (fromPlaylist != null) {
            		Playlist toPlaylist = null;
            		
	            	final String playlistID = fromPlaylist.id;
	        		final int filesResId =
	        				onIntent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
	        		final int titlesResId =
	        				onIntent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
	        		final int descriptionsResId =
							onIntent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
	        		final int trackTypesResId =
							onIntent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
	        		final String filename = onIntent.getStringExtra(EXTRA_FILENAME);
	            	// An empty filename turns off saving. A null filename does not, and
	            	// savePlaylist then reports ERROR_SAVING.
	            	final boolean saveAfterExpanding =
	            			!"".equals(filename)
	            					&& onIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
	            							false);
	            	
	            	// A cancel received earlier skips building altogether.
	            	if (cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		sendError(null, playlistID);
	            		return;
	            	} else {
		            	if (fromPlaylist != null) {
		            		final Resources fromResources = getResources();
		            		if (fromResources != null) {
			            		// Stored in the field so doCancel and onDestroy can cancel it
			            		// while tracks are being added.
			            		playlistExpander =
			    						new Playlist.PlaylistExpander(fromPlaylist.id, fromPlaylist.ownerClassName);
			            		if (playlistExpander != null) {
				            		final String [] filesArray =
				            				fromResources.getStringArray(filesResId);
				            		final String [] titlesArray =
											fromResources.getStringArray(titlesResId);
									final String [] descriptionsArray =
											fromResources.getStringArray(descriptionsResId);
									final String [] trackTypesArray =
											fromResources.getStringArray(trackTypesResId);
									
									// Copy settings from original Playlist to one being
									// expanded (generated) in-place.
									playlistExpander.type = fromPlaylist.type;
									playlistExpander.source = fromPlaylist.source;
									playlistExpander.description =
			            					fromPlaylist.description;
									playlistExpander.options = fromPlaylist.options;
									
									toPlaylist = playlistExpander
											.addTracks(filesArray, titlesArray, descriptionsArray,
				            						trackTypesArray)
				            				.build();
			            		}
		            		}
		            	}
	            	}
	            	
	            	// Cancellation takes priority over a playlist that was built.
	            	if ((playlistExpander != null)
	            			&& playlistExpander.isCancelled()) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		sendError(null, playlistID);
	            	} else if (toPlaylist != null) {
	            		// Update the current playlist list to reflect the expansion.
	            		setStatus(PlaylistStatus.EXPANDED);

	            		final Playlist expandedPlaylist = toPlaylist;	            		
	            		AudioService.onPlaylistExpanded(expandedPlaylist);
	            		
	            		// Make this newly-expanded list the current/active one.
	        			if (expandedPlaylist != null) {
	        		    	Intent brIntent = new Intent();

	        		    	final String brAction = ACTION_PLAYLIST_EXPANDED;                	
	        		    	brIntent.setAction(brAction);
	        		    	
	        		    	brIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        		    	// Assigned before the broadcast, so receivers see the expanded
	        		    	// playlist as current.
	        		    	currentPlaylist = expandedPlaylist;
	        		    	brIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	        		    	broadcastManager.sendBroadcast(brIntent);                    	
	        			}
	        			
	            		if (saveAfterExpanding) {
	            			// Runs after the EXPANDED broadcast, so the status then moves on to
	            			// SAVING and then SAVED or ERROR_SAVING.
	            			savePlaylist(expandedPlaylist, filename);
	            		}
	            	} else {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
		        		sendError(null, playlistID);               		
	            	}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		sendError(null, null);            		
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	
            	savePlaylist(currentPlaylist,
            			onIntent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand().
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		final String intentAction = intent.getAction();
    		
    		// onStartCommand runs on the main thread before the intent is queued. Handling cancel
    		// here stops it from waiting behind the operation it is meant to cancel.
    		if (ACTION_CANCEL.equals(intentAction)) {
    			cancelled = true; 
    			
    			doCancel();
    			// Stopping leads to onDestroy, which cancels the loader and expander again if they
    			// are still active.
    			stopSelf();
    		}
    	}
    	
    	// The superclass still queues the intent. onHandleIntent then ignores ACTION_CANCEL.
    	return super.onStartCommand(intent, flags, startId);
    }
    
	/**
	 * Cancels any ongoing Playlist operation in the service.
	 */
	private void doCancel() {
		if (playlistLoader != null) {
			playlistLoader.state =
					Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null) {
			playlistExpander.cancel();
		}
	}
}
