/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. LOAD reads a file through Playlist.PlaylistLoader and checks
 * the playlist's age. EXPAND builds a larger playlist from string-array resources, starting from
 * the current one. SAVE writes the current playlist to a file. The static currentPlaylist carries
 * the result of one request to the next, and status is kept both in a field and in shared
 * preferences, which readStatus and the is* helpers query. CANCEL is acted on in onStartCommand on
 * the main thread, so it can reach a load or expansion that is already running.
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

public class Audio100912_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.seltatix.indiafmradios.Audio100912.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.seltatix.indiafmradios.PlaylistManager.";

	// Actions + Categories
	private static final String ACTION_CANCEL = ACTION_PREFIX
			+ "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX
			+ "action.EXPAND";
	private static final String ACTION_LOAD = ACTION_PREFIX
			+ "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX
			+ "action.SAVE";
	/**
	 * Every broadcast adds this category, so a receiver's IntentFilter must list it or the
	 * broadcast won't match.
	 */
	public static final String BROADCAST_CATEGORY = Intent.CATEGORY_DEFAULT;
	public static final String BROADCAST_ERROR = ACTION_PREFIX
			+ "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	// Preferences
	private static final String SHARED_PREFS = "com.seltatix.indiafmradios.Audio100912.PlaylistManager";
	private static final String STATUS = "STATUS";
	// Default maximum age of a loaded playlist
	private static final long HOURS24_MILLISECS = 86400000L;
	// Extras
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX
			+ "extra.FILENAME";
	/**
	 * Static, so it outlives a single service instance. A successful load or expansion sets it,
	 * and so does setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "extra.PLAYLIST_ID";	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";	
	public static final String EXTRA_STATUS = EXTRA_PREFIX
			+ "extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";	
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread; volatile makes
	 * the write visible there.
	 */
	private volatile boolean cancelled;
	/**
	 * The main thread (onStartCommand, onDestroy) reads these while the worker thread replaces
	 * them.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader; 	
	/**
	 * Mirrors the value that setStatus persists; error broadcasts send it in EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio100912_PlaylistManager() {
		super("Audio100912_PlaylistManager");
	}

	/**
	 * Reads the last status stored in the shared preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Stays UNKNOWN when nothing has been stored yet. Values are written only by saveStatus,
		// using name(), so valueOf gets back a valid constant.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS,
	    		Context.MODE_PRIVATE); 
	    if (prefs != null && prefs.contains(STATUS)) {
	    	status = PlaylistStatus.valueOf
				(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}	    
		return status;
	}

    /**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @return the action_prefix
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * @return whether the stored status is EXPANDING
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return whether the stored status is LOADING or EXPANDING
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
			   status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return whether the stored status is SAVING or EXPANDING
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
			   status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a saved copy of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String playlist_filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				Audio100912_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlist_filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
    /**
	 * @param currentPlaylist the currentPlaylist to set
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio100912_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * EXTRA_STATUS tells receivers which step failed, for example CANCELLED_LOADING or
	 * ERROR_SAVING. A null filename or id is left out of the intent.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(BROADCAST_CATEGORY);
		// default to playlist's current status
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlist_id != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(BROADCAST_CATEGORY);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns a playlist only if the loader was neither cancelled nor failed and the data is
	 * within max_age. Otherwise it returns null, with status set to STALE, NOT_FOUND or
	 * ERROR_LOADING, or left at LOADING when cancelled.
	 */
	private Playlist loadPlaylist(String filename, long max_age) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before load, so the time spent reading the file doesn't count toward the
				// age.
				long current_timestamp = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long date_loaded = playlistLoader.timestamp;
					// Example: a file saved 25 hours ago with the default max age gives an age of
					// 90,000,000, which is above 86,400,000, so the status becomes STALE. A
					// negative age, where the file's timestamp is later than now, is also STALE
					// unless max_age is 0 or less.
					long age = (current_timestamp - date_loaded);
					if (max_age <= 0L ||
							(age >= 0L && age <= max_age)) {
				    	playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
		    } catch(FileNotFoundException fnfe) {
		    	setStatus(PlaylistStatus.NOT_FOUND);
		    } catch(IOException ioe) {
				ioe.printStackTrace();
		    	setStatus(PlaylistStatus.ERROR_LOADING);
		    }
		}
		return playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any onHandleIntent call, because every result is broadcast through
		// it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}	

	@Override
	public void onDestroy() {
		// While the service is saving, the loader is not marked cancelled; only pending or running
		// loads are.
		if (status != PlaylistStatus.SAVING  && playlistLoader != null &&
			(playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null &&
			(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			// Runs on the worker thread, one queued intent at a time.
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = 
						intent.getStringExtra(EXTRA_FILENAME);
				long max_age_ms = 
						intent.getLongExtra
							(EXTRA_MAX_AGE_MILLISECS, HOURS24_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, max_age_ms);
					// Any cancel signal wins over a loaded result. AudioService has already been
					// told of the playlist inside loadPlaylist, but currentPlaylist is not
					// replaced.
					if (cancelled ||
							(playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
		    					Intent res_intent = new Intent();
	    						res_intent.setAction(BROADCAST_PLAYLIST_LOADED);
	    						res_intent.addCategory(BROADCAST_CATEGORY);
	    						currentPlaylist = playlist;
	    						res_intent.putExtra(EXTRA_FILENAME, filename);	    								
	    						res_intent.putExtra
	    							(EXTRA_PLAYLIST_ID, playlist.id);
		    					broadcastManager.sendBroadcast(res_intent);
							}	
						} else {
	    					Intent res_intent = new Intent();
    						res_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    						res_intent.addCategory(BROADCAST_CATEGORY);
    						// The status here is STALE, NOT_FOUND, ERROR_LOADING, or still
    						// LOADING, and tells receivers why no playlist came back.
    						res_intent.putExtra(EXTRA_STATUS, status.name());
    						res_intent.putExtra(EXTRA_FILENAME, filename);	    								
	    					broadcastManager.sendBroadcast(res_intent);
						}
					}
				} else {
					// A missing or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String original_playlist_id = playlist.id;
					// A missing extra reads as 0, and getStringArray throws
					// Resources.NotFoundException for an id that does not exist, so callers must
					// supply all four ids.
					int files_res_id = 
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles_res_id = 
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions_res_id = 
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int track_types_res_id = 
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes the "" check, so with the flag set savePlaylist
					// runs and reports ERROR_SAVING.
					boolean save_after_expanding = 
							!"".equals(filename) &&
							intent.getBooleanExtra
								(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expanded_playlist = null;
					// Returns before building anything once a CANCEL has been handled.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
	    					playlistExpander = new Playlist.PlaylistExpander
								(playlist.id, playlist.ownerClassName);
							if (playlistExpander != null) {
	    						String file_names[] = 
									resources.getStringArray(files_res_id);
	    						String titles[] = 
									resources.getStringArray(titles_res_id);
	    						String descriptions[] = 
									resources.getStringArray
										(descriptions_res_id);
	    						String track_types[] = 
    								resources.getStringArray
									    (track_types_res_id);     						
								// Copies the current playlist's metadata so the expanded playlist
								// keeps it.
								Playlist.PlaylistExpander expander = playlistExpander;
								expander.favicon = playlist.favicon;
								expander.icon = playlist.icon;
								expander.url = playlist.url;
								expander.whatsNew = playlist.whatsNew;
								expanded_playlist = 
			    					expander
			    						.addTracks
			    							(file_names, titles, 
			    							 descriptions, track_types)
			    	    	    		.build();
							}
						}    									
					}
					// This local shadows the field and checks only the expander's own
					// cancellation.
					boolean cancelled = 
						playlistExpander != null && playlistExpander.isCancelled();
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original_playlist_id);
					} else if (expanded_playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded_playlist);
						if (expanded_playlist != null) {
	    					Intent res_intent = new Intent();
    						res_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    						res_intent.addCategory(BROADCAST_CATEGORY);
    						res_intent.putExtra(EXTRA_PLAYLIST_ID, 
    							expanded_playlist.id);
    						// Replaced before the broadcast, so receivers calling
    						// getCurrentPlaylist see the expanded playlist.
    						currentPlaylist = expanded_playlist;
	    					broadcastManager.sendBroadcast(res_intent);
	    				}	
						// Runs after the EXPANDED broadcast; the status then moves on to SAVED or
						// ERROR_SAVING.
						if (save_after_expanding) {
							savePlaylist(expanded_playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, original_playlist_id);
					}	    						    				
				} else {
					// There is no current playlist to expand, so the broadcast carries neither a
					// filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {					   				
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist the last load, expansion or setCurrentPlaylist left.
				savePlaylist(currentPlaylist, 
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
				;
			}
		}
	}

	/**
	 * Wraps the playlist in a loader to write it. The field is replaced so that onStartCommand and
	 * onDestroy see the current loader. A null playlist or a null or empty filename gives
	 * ERROR_SAVING without touching the file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch(IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				} 
			}
		} 
	}	

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS,
				Context.MODE_PRIVATE); 
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so other components reading the status through
				// readStatus see the new value as soon as setStatus returns.
				editor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		// Every status change is persisted, so readers in other components track the worker
		// thread's progress step by step.
		this.status = status;
		saveStatus(STATUS, status);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stops the service once its queued work ends; onDestroy then cancels any loader
				// or expander that is still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}	

}
