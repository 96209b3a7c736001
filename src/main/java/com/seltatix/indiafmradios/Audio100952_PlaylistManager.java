/*
 * Runs playlist work on an IntentService worker thread: it loads a playlist from a file, expands
 * the current playlist with tracks taken from string-array resources, and saves the current
 * playlist to a file. Each request runs in onHandleIntent, which records its progress through
 * setStatus in a volatile field and in shared preferences, so other components can poll it through
 * the static isLoading, isSaving and isExpanding helpers. Results go out as local broadcasts
 * carrying a filename, a playlist id or a status name. The loaded or expanded playlist lives in a
 * static field shared across service instances. Cancel requests are caught in onStartCommand
 * before they reach the queue, and they flag the running loader and expander.
 */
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio100952_PlaylistManager extends IntentService {

	public static String getPreferencesName() {
		return "com.seltatix.indiafmradios.Audio100952.PlaylistManager.";
	}

	/**
	 * Request actions are handled in onHandleIntent, except CANCEL, which onStartCommand acts on.
	 */
	public static final String ACTION_LOAD = "com.seltatix.indiafmradios.Audio100952.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.seltatix.indiafmradios.Audio100952.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.seltatix.indiafmradios.Audio100952.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.seltatix.indiafmradios.Audio100952.PlaylistManager.action.CANCEL";
	/**
	 * Result actions are sent through LocalBroadcastManager, so only receivers registered in this
	 * process get them.
	 */
	public static final String ACTION_PLAYLIST_LOADED = 
			"com.seltatix.indiafmradios.Audio100952.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = 
			"com.seltatix.indiafmradios.Audio100952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";	
	public static final String ACTION_PLAYLIST_SAVED = 
			"com.seltatix.indiafmradios.Audio100952.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_EXPANDED = 
			"com.seltatix.indiafmradios.Audio100952.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_ERROR = 
			"com.seltatix.indiafmradios.Audio100952.PlaylistManager.broadcast.ERROR";

	/**
	 * The first group are request extras; EXTRA_STATUS and EXTRA_PLAYLIST_ID are only attached to
	 * outgoing broadcasts.
	 */
	public static final String EXTRA_FILENAME = "com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_STATUS = "com.seltatix.indiafmradios.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * This is the last status this instance set. broadcastError and the NOT_LOADED broadcast read
	 * it, and onDestroy reads it so it won't cancel a save. It is volatile because onDestroy and
	 * onStartCommand run on the main thread while onHandleIntent runs on the worker.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * A CANCEL request sets this on the main thread and the worker reads it; nothing in this class
	 * sets it back to false.
	 */
	private volatile boolean cancelled;
	
	private static final String PREFERENCES_NAME = "com.seltatix.indiafmradios.Audio100952.PlaylistManager";

	/**
	 * This default applies only when a LOAD intent has no max-age extra; createLoadIntent always
	 * puts 0, which turns the age check off.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
	
	/**
	 * The loader and expander are kept in fields so onStartCommand and onDestroy can flag the work
	 * in progress from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Static so the playlist outlives a single service instance; EXPAND and SAVE read it, and a
	 * successful LOAD or EXPAND replaces it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Builds an explicit LOAD request whose max age of 0 makes loadPlaylist accept the file
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio100952_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * The name passed to super names the worker thread.
	 */
	public Audio100952_PlaylistManager() {
		super("Audio100952_PlaylistManager");
	}
	
	/**
	 * Returns null when the playlist is stale, missing or unreadable, each with its own status. If
	 * the read is cancelled, the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// st is only assigned on the exception paths.
		PlaylistStatus st;
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null) {
			try {
				// The clock is read before the file, so the age is measured from the start of the
				// load.
				long currentTime = System.currentTimeMillis();
				
				playlistLoader.load(this, filename);
				
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// With maxAgeMillis at one day (86,400,000) and a timestamp 25 hours old, the
					// age is 90,000,000, over the limit, so the result is STALE and null. A
					// timestamp in the future gives a negative age and is also stale.
					long playlistAge = currentTime - playlistLoader.timestamp;
					if (maxAgeMillis > 0
							&& (playlistAge < 0 || playlistAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
				// Fresh, stale, failed and cancelled reads all return from here; only an exception
				// falls through to the setStatus below.
				return playlist;
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException and must be caught first, or
				// a missing file would be reported as ERROR_LOADING.
				st = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				st = PlaylistStatus.ERROR_LOADING;
			}

			setStatus(st);
		}

		return null;
	}

	private void broadcastPlaylistSaved(String filename) {
		// Notify listeners
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		// The default category is added so receivers whose filters name CATEGORY_DEFAULT still
		// match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Add the name of the parameter passed in
		intent.putExtra(EXTRA_FILENAME, filename);
				
		// Broadcast the Intent.
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Add the name of the parameter passed in
		intent.putExtra(EXTRA_STATUS, status.name());
		// Both identifiers are optional; a receiver tells which request failed from whichever one
		// is present.
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		// Broadcast the Intent.
		localBroadcastManager.sendBroadcast(intent);

	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Bad input fails before any loader is made; a null filename is simply left out of the
		// error broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// This replaces the loader field, so onDestroy sees the saving loader and skips it while
		// status is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		
		if (playlistLoader == null) {
			return;
		}

		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Only reached when save throws an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Reads the status that setStatus persisted, so any context can see the service's state; it
	 * returns UNKNOWN if nothing was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences =
				context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null &&
				preferences.contains("STATUS")) {
			String statusStr = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}
	
	private void addStatusPreference(String key, PlaylistStatus value) {
	    SharedPreferences preferences =
	            getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
	    if (preferences != null) {
	    	SharedPreferences.Editor editor = preferences.edit();
	    	if (editor != null) {
	    		editor.putString(key, value.name());
	    		// commit writes synchronously on the worker thread, so the status is stored before
	    		// the broadcast that follows it.
	    		editor.commit();
	    	}
	    }
	}
	
	/**
	 * Every status change goes through here, which keeps the field and the stored preference in
	 * agreement.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		addStatusPreference("STATUS", status);
	}
	
	/**
	 * EXPANDING counts as both loading and saving, since an expand request may end with a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * This is null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, and onCreate runs before any intent is
		// handled.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is not cancelled while a save is in progress
		if (status != PlaylistStatus.SAVING
				&& playlistLoader != null
				&& (playlistLoader.isRunning() || playlistLoader.isPending())) {
			// The loader is stopped by setting its state directly, while the expander has its own
			// cancel method.
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

    @Override
	protected void onHandleIntent(Intent intent) {

        // IntentService hands requests to this method one at a time, in arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is set before the filename is checked, so pollers see it at once.
            	setStatus(PlaylistStatus.LOADING);
            	
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// A missing max-age extra falls back to one day.
            	final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,  DEFAULT_MAX_AGE_MILLISECS);

            	if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation is checked before the result, so a playlist read just before a
                // cancel is dropped and reported as CANCELLED_LOADING.
                if (cancelled
                		|| (playlistLoader != null && playlistLoader.isCancelled())
                		|| (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                	if (playlist != null) {
                		// Notify listeners
                		Intent broadcastIntent = new Intent();
                		broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                		// Add the name of the parameter passed in
                		Audio100952_PlaylistManager.setCurrentPlaylist(playlist);
                		// currentPlaylist was replaced just above, so receivers of this broadcast
                		// can fetch it with getCurrentPlaylist.
                		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                		
                		// Broadcast the Intent.
                		localBroadcastManager.sendBroadcast(broadcastIntent);
                	}
                } else {
                    // Notify listeners
                    Intent broadcastIntent = new Intent();
                    // The status carried here is STALE, NOT_FOUND or ERROR_LOADING, whichever
                    // loadPlaylist set.
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);                    

                	// Add the name of the parameter passed in
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                	broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                	// Broadcast the Intent.
                	localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
	    		setStatus(PlaylistStatus.EXPANDING);
	    		
            	// Expansion works on the static playlist, so a LOAD must have succeeded first;
            	// otherwise this ends with ERROR_EXPANDING and no id.
            	Playlist playlist = null, playlistToExpand = getCurrentPlaylist();
        		
           		if (playlistToExpand != null) {
           			String playlistId = playlistToExpand.id;
           		
    	    		// Each resource id defaults to 0 when its extra is missing and is passed to
    	    		// getStringArray as is.
    	    		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    	    		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    	    		final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    	    		final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    	    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
    	    		// Only an empty filename blocks the save here; a null filename with the flag
    	    		// set still reaches savePlaylist, which reports ERROR_SAVING.
    	    		final boolean saveAfterExpanding = 
    	    				!"".equals(filename)
    	    				&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    			
		    		// This catches a CANCEL that arrived before this request started.
		    		if (cancelled) {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, playlistToExpand.id);
		    			return;
		    		} else if (playlistToExpand != null) {
	    				Resources res = getResources();
	    				if (res != null) {
	    					// The expander takes the current playlist's id, owner and metadata,
	    					// adds the four resource arrays as tracks, and build returns the
	    					// expanded playlist.
	    					playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.ownerClassName);
		    				if (playlistExpander != null) {
		    		    		final String[] trackFiles = res.getStringArray(filesResId);
		    		    		final String[] trackTitles = res.getStringArray(titlesResId);
		    		    		final String[] trackDescriptions = res.getStringArray(descriptionsResId);
		    		    		final String[] trackTypeNames  = res.getStringArray(trackTypesResId);
		    		    		
		    		    		playlistExpander.description = playlistToExpand.description;
		    		    		playlistExpander.author = playlistToExpand.author;
		    		    		playlistExpander.genre = playlistToExpand.genre;
		    		    		playlistExpander.artwork = playlistToExpand.artwork;
		    		    		playlist = playlistExpander.addTracks(trackFiles,
		    		    				trackTitles, 
		    		    				trackDescriptions,
		    		    				trackTypeNames).build();
		    				}
	    				}
	    			}
		    		// A cancel during the build is checked before the result is used.
		    		if (playlistExpander != null
			                && playlistExpander.isCancelled()) {
			            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, playlistId);
			        } else if (playlist != null) {
			        	setStatus(PlaylistStatus.EXPANDED);
			        	// AudioService receives the expanded result, which currentPlaylist also
			        	// becomes.
			        	AudioService.onPlaylistExpanded(playlist);

			        	if (playlist != null) {
			        		// Notify listeners
			        		Intent broadcastIntent = new Intent();
			        		broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
			        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			        		// Add the name of the parameter passed in
			        		Audio100952_PlaylistManager.setCurrentPlaylist(playlist);
			        		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			        		
			        		// Broadcast the Intent.
			        		localBroadcastManager.sendBroadcast(broadcastIntent);
			        	}
			        	
			        	// The save runs after the EXPANDED broadcast, so listeners hear EXPANDED
			        	// before SAVED or the save error, and the status moves from EXPANDED to
			        	// SAVING to SAVED.
			        	if (saveAfterExpanding) {
			        		savePlaylist(playlist, filename);
			        	}
			        } else {
			            setStatus(PlaylistStatus.ERROR_EXPANDING);
		    			broadcastError(null, playlistToExpand.id);
			        }
           		} else {
		            setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, null);
	    		}
            } else if (ACTION_SAVE.equals(action)) {
	    		// savePlaylist sets SAVING again unless it rejects its input.
	    		setStatus(PlaylistStatus.SAVING);
            	Playlist playlist = getCurrentPlaylist();
	    		savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here on the main thread because queued requests wait behind the
            // running one; in onHandleIntent it would only run after the work had finished.
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	
            	if (playlistLoader != null) {
            		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
            	if (playlistExpander != null) {
    				playlistExpander.cancel();
    			}

            	// stopSelf leads to onDestroy, which also flags running work; the cancel intent
            	// still goes to super and is queued, where onHandleIntent does nothing with it.
            	stopSelf();
            }
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
