/*
 * An IntentService that loads, expands and saves playlists on its worker thread, choosing the
 * operation from the intent action in onHandleIntent. Each step records its progress in a volatile
 * status field and also stores it in shared preferences, so the static isLoading, isSaving and
 * isExpanding helpers can read it from other components. Results go out as local broadcasts with
 * the PLAYLIST_* actions. The static currentPlaylist carries a loaded playlist into later EXPAND
 * and SAVE requests, so LOAD or setCurrentPlaylist must come first. CANCEL is caught in
 * onStartCommand on the main thread, ahead of the queue.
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

public class Audio100905_PlaylistManager extends IntentService {
	
	/**
	 * Used both as the shared preferences file name for the status and as the prefix of the action
	 * and broadcast names.
	 */
	private static final String PREFIX = "com.seltatix.indiafmradios.Audio100905.PlaylistManager.";
	private static final String STATUS_PREF="STATUS";
	
	public final static String ACTION_LOAD = PREFIX + "action.LOAD";
    public final static String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public final static String ACTION_SAVE = PREFIX + "action.SAVE";
    public final static String ACTION_CANCEL = PREFIX + "action.CANCEL";
    
    public final static String EXTRA_FILENAME = "com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME";
    public final static String EXTRA_FILES_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public final static String EXTRA_MAX_AGE_MILLISECS = "com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_PLAYLIST_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.PLAYLIST_ID";
    
    private final static String ACTION_PLAYLIST_BROADCAST = PREFIX + "broadcast.";
    public final static String ACTION_PLAYLIST_LOADED = ACTION_PLAYLIST_BROADCAST + "PLAYLIST_LOADED";
    public final static String ACTION_PLAYLIST_SAVED = ACTION_PLAYLIST_BROADCAST + "PLAYLIST_SAVED";
    public final static String ACTION_PLAYLIST_EXPANDED = ACTION_PLAYLIST_BROADCAST + "PLAYLIST_EXPANDED";
    public final static String ACTION_PLAYLIST_LOAD_ERROR = ACTION_PLAYLIST_BROADCAST + "ERROR";
    public final static String ACTION_PLAYLIST_NOT_LOADED = ACTION_PLAYLIST_BROADCAST + "PLAYLIST_NOT_LOADED";
    
    public final static String EXTRA_STATUS = "com.seltatix.indiafmradios.PlaylistManager.extra.STATUS";
    
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and must see the loader
	 * or expander the worker thread is currently using, so they can cancel it.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL request and never cleared, so once set, every later LOAD and EXPAND
     * handled by this instance reports cancellation.
     */
    private volatile boolean cancelled = false;
    /**
     * Static so it outlives a single service instance; LOAD and EXPAND replace it on success, and
     * SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist = null;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
	public Audio100905_PlaylistManager() {
		super("Audio100905_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a stored file is accepted
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(final Context ctx, final String filename) {
		Intent intent = new Intent(Audio100905_PlaylistManager.ACTION_LOAD,
				null,
				ctx, Audio100905_PlaylistManager.class);
		intent.putExtra(Audio100905_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio100905_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

    /**
     * Returns null after setting NOT_FOUND, ERROR_LOADING or STALE, or, on cancellation, without
     * changing the status so the caller can mark it. On success it sets FRESH and hands the
     * playlist to AudioService before returning it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
    	final long now = System.currentTimeMillis();
    	loader = new Playlist.PlaylistLoader();    	
		if(loader != null) {
			try {
				loader.load(this, filename);
				if(loader.isCancelled() || loader.hasFailed()) {
					if(loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				
				// Example: with maxAgeMillis 86,400,000 and a file stamped 90,000,000 ms ago, age
				// exceeds the limit and the load is STALE. A timestamp in the future gives a
				// negative age, which is also stale. A maxAgeMillis of 0 or less skips both
				// checks.
				final long age = now - loader.timestamp;
				if(maxAgeMillis > 0 && (age < 0L || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				} else {
					final Playlist playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}			
		}
		return null;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise converts the stored enum name
     * back to a PlaylistStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = ctx.getSharedPreferences(PREFIX, MODE_PRIVATE);
		if(prefs != null && prefs.contains(STATUS_PREF)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
    }

    public static String getPrefix() {
    	return PREFIX;
    }

    static void setCurrentPlaylist(Playlist aCurrentPlaylist) {
    	currentPlaylist = aCurrentPlaylist;
    }

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast. Only a successful save returns early, after the SAVED status and the saved
	 * broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
	    	loader = new Playlist.PlaylistLoader(playlist);    	
			if(loader != null) {
				boolean saved = false;
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}			
				if(saved) return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The preference copy lets code outside this service read the status through readStatus.
	 */
	private void setStatus(PlaylistStatus theStatus) {
		this.status = theStatus; // ensures other threads can get at the status
		putStatusPref(STATUS_PREF, theStatus);		
	}
	
	private void broadcastSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);	
	}
    private void putStatusPref(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFIX, MODE_PRIVATE);
		if(prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				// commit writes synchronously, so a readStatus call made right after setStatus
				// returns sees the new value.
				editor.putString(key, status.name());
				editor.commit();
			}
		}
    }

	/**
	 * Carries the current status name so receivers can tell a cancellation from a failure. The
	 * filename and playlist id are attached only when known.
	 */
	private void broadcastError(final String filename, String playlistId) {
    	Intent intent = new Intent();
    	intent.setAction(ACTION_PLAYLIST_LOAD_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, status.name());
    	if(filename != null) {
    		intent.putExtra(EXTRA_FILENAME, filename);
    	}
       	if(playlistId != null) {
       		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
       	}
    	broadcastManager.sendBroadcast(intent);	
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, because an expand may end
	 * with a save.
	 */
	static boolean isLoading(final ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method depends on this manager, which Android creates in onCreate before
		// any intent is handled.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left running so a write in progress is not cut off. A load in
		// progress is marked cancelled.
		if(status != PlaylistStatus.SAVING && loader != null && 
				(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always sets 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // 1 day
				if(filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loadPlaylist returns and overrides whatever
					// status it set.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())){
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(playlist == null){
				    	Intent ackIntent = new Intent();
				    	ackIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				    	ackIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    	ackIntent.putExtra(EXTRA_STATUS, status.name());
				    	ackIntent.putExtra(EXTRA_FILENAME, filename);
				    	broadcastManager.sendBroadcast(ackIntent);	
					} else {
						if(playlist != null) {
					    	Intent ackIntent = new Intent();
					    	ackIntent.setAction(ACTION_PLAYLIST_LOADED);
					    	ackIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    	currentPlaylist = playlist;
					    	ackIntent.putExtra(EXTRA_FILENAME, filename);
					    	ackIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					    	broadcastManager.sendBroadcast(ackIntent);	
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the static field once so the expansion works from one base playlist even
				// if setCurrentPlaylist is called meanwhile.
				final Playlist basePlaylist = currentPlaylist;
				Playlist playlist = null;
				if(basePlaylist != null) {
					final String basePlaylistId = basePlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables the save. A null filename still allows it, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else {
						if(basePlaylist != null) {
							final Resources res = getResources();
							if(res != null) {
						    	// The expanded playlist keeps the base playlist's id and owner and
						    	// copies its description, language, category and image URL. Only
						    	// the tracks come from the four string-array resources.
						    	expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.ownerClassName);
						    	if(expander != null) {
									final String[] mediaFiles = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] trackTypes =  res.getStringArray(trackTypesResId);
									expander.description = basePlaylist.description;
							    	expander.language = basePlaylist.language;
							    	expander.category = basePlaylist.category;
							    	expander.imageUrl = basePlaylist.imageUrl;
									playlist = expander.addTracks(mediaFiles, titles, descriptions, trackTypes).build();
						    	}
							}
						}
					}
					// A cancel that arrived while tracks were being added is reported as
					// CANCELLED_EXPANDING even if a playlist was built.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);					
					} else if(playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);	
						if(playlist != null) {
					    	Intent intent2 = new Intent();
					    	intent2.setAction(ACTION_PLAYLIST_EXPANDED);
					    	intent2.addCategory(Intent.CATEGORY_DEFAULT);
					    	currentPlaylist = playlist;
					    	intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					    	broadcastManager.sendBroadcast(intent2);
						}
						// The save runs after the EXPANDED broadcast, so receivers see EXPANDED
						// first and then SAVED or an error.
						if(saveAfter) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}			    
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again once its inputs pass their checks, or
				// ERROR_SAVING if they do not.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
		}
	}

	/**
	 * Runs on the main thread while onHandleIntent may be busy on the worker thread, so CANCEL
	 * takes effect at once instead of waiting in the queue. The cancel intent is still queued by
	 * super, but onHandleIntent has no branch for it. stopSelf without a start id ends the
	 * service, and onDestroy then cancels whatever is still pending.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}	
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}		
		return super.onStartCommand(intent, flags, startId);
	}

}
