/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread, one
 * intent at a time, and reports each outcome through local broadcasts. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static helpers
 * can read progress from any ContextWrapper without a live service instance. The loaded or
 * expanded playlist is kept in a static field that callers share, and the expand action and the
 * plain save action both read that field, so a successful load or a setCurrentPlaylist call must
 * come first. A cancel request is caught in onStartCommand on the main thread, which flags the
 * loader and expander the worker is using.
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

public class Audio100942_PlaylistManager extends IntentService
{
	/**
	 * The returned name ends with a dot, while readStatus and persistStatus open preferences under
	 * the same string without that trailing dot.
	 */
	public static String getPrefsName()
	{
		return "com.seltatix.indiafmradios.Audio100942.PlaylistManager.";
	}
	private static final String ACTION_LOAD = "com.seltatix.indiafmradios.Audio100942.PlaylistManager.action.LOAD";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.seltatix.indiafmradios.Audio100942.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.seltatix.indiafmradios.Audio100942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXTRA_FILENAME = "com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME";
    /**
     * Last value passed to setStatus; volatile because onDestroy and the broadcasts read it while
     * the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by onStartCommand and never reset, so once a cancel arrives, any later load or
	 * expand handled by this instance also reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader of the current load or save so that a cancel or onDestroy can mark it
	 * CANCELLED; each new load or save replaces it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	private static final String ACTION_EXPAND = "com.seltatix.indiafmradios.Audio100942.PlaylistManager.action.EXPAND";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.seltatix.indiafmradios.Audio100942.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.seltatix.indiafmradios.Audio100942.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_STATUS = "com.seltatix.indiafmradios.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.PLAYLIST_ID";
    private static final String ACTION_SAVE = "com.seltatix.indiafmradios.Audio100942.PlaylistManager.action.SAVE";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.seltatix.indiafmradios.Audio100942.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_CANCEL = "com.seltatix.indiafmradios.Audio100942.PlaylistManager.action.CANCEL";
	
    private static final String STATUS_PREF = "STATUS";
	
	/** Current playlist */
	private static Playlist currentPlaylist;
	
	/**
	 * Creates an IntentService.
	 */
	public Audio100942_PlaylistManager() {
		super("Audio100942_PlaylistManager");

	}
	
	/**
	 * Returns UNKNOWN when the key was never written; a stored string that is not an enum constant
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper cont)
	{
		// Default to unknown
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = cont.getSharedPreferences("com.seltatix.indiafmradios.Audio100942.PlaylistManager", Context.MODE_PRIVATE);
		if ((null != prefs) && prefs.contains(STATUS_PREF))
		{
			String statusStr = prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper cont)
	{
		return (PlaylistStatus.EXPANDING == readStatus(cont));
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist pl)
	{
		Audio100942_PlaylistManager.currentPlaylist = pl;
	}
	
	static Intent createLoadIntent(Context cont, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, cont, Audio100942_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, whereas a load intent
		// without this extra falls back to 86400000 ms.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static boolean isLoading(ContextWrapper cont)
	{
		PlaylistStatus status = readStatus(cont);
		// EXPANDING counts as loading here and as saving in isSaving, so during an expand both
		// helpers return true.
		return (PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status);
	}

	static boolean isSaving(ContextWrapper cont)
	{
		PlaylistStatus status = readStatus(cont);
		return (PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Cancel any load or expand operations if they are active
		if ((PlaylistStatus.SAVING != status) && (null != loader)
				&& (loader.isLoading() || loader.isSaving()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((null != expander) && (expander.isPending() || expander.isRunning()))
		{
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
				
				// Get the filename
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Stays null on the load path, so load error broadcasts carry only the filename.
				String playlistId = null;
				
				// Get maximum age
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if ((null != filename) && !"".equals(filename))
				{
					// Load the playlist
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation wins over success: a playlist that did load is dropped and
					// CANCELLED_LOADING is reported; the expander test also sees an expander left
					// over from an earlier expand.
					if (cancelled || ((null != loader) && loader.isCancelled()) || ((null != expander) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, playlistId);
					}
					else if (null != playlist)
					{
						// Let calling activity know playlist was loaded
						if (null != playlist)
						{
							Intent intent1 = new Intent();
							intent1.setAction(BROADCAST_PLAYLIST_LOADED);
							intent1.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before the broadcast, so receivers can read it through
							// getCurrentPlaylist.
							currentPlaylist = playlist;
							intent1.putExtra(EXTRA_FILENAME, filename);
							intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(intent1);
						}
					}
					else
					{
						Intent intent1 = new Intent();
						intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intent1.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left behind, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						intent1.putExtra(EXTRA_STATUS, status.name());
						intent1.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(intent1);
					}
				}
				else
				{
					// Reached for a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, playlistId);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist playlist = currentPlaylist;
				
				if (null != playlist)
				{
					String playlistId = playlist.id;
					
					// A missing extra leaves 0, which is not a valid resource id, so the
					// getStringArray calls below throw Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, since "".equals(null) is
					// false; savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					// Checked before any expander is built, so an earlier cancel ends this expand
					// at once.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else if (null != playlist)
					{
						Resources res = getResources();
						if (null != res)
						{
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.ownerClassName);
							if (null != expander)
							{
								String files[] = res.getStringArray(filesResId);
								String titles[] = res.getStringArray(titlesResId);
								String descriptions[] = res.getStringArray(descriptionsResId);
								String trackTypes[] = res.getStringArray(trackTypesResId);
								
								// Only the id and owner class go through the constructor; the
								// remaining metadata is copied here so the expanded playlist keeps
								// it.
								expander.description = playlist.description;
								expander.category = playlist.category;
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes);
							}
						}
					}
					// As with loading, a cancelled expander wins even when expand returned a
					// playlist.
					if ((null != expander) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (null != expandedPlaylist)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService is told before the broadcast goes out and before
						// currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						// Let calling activity know playlist was expanded
						if (null != expandedPlaylist)
						{
							Intent intent1 = new Intent();
							intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intent1.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							intent1.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(intent1);
						}
						
						if (saveAfterExpanding)
						{
							// Runs after the expanded broadcast, so the status then moves on from
							// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// No playlist has been loaded or set yet.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				// With no current playlist or a null or empty filename, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the loader and
	 * expander while the worker is still busy with an earlier intent; the cancel intent is still
	 * handed to super and later reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (null != intent)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (null != loader)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != expander)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns null when the saved copy is stale, failed, missing or cancelled, leaving the reason
	 * in status; a cancelled load sets no status here, so LOADING remains.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (null != loader)
		{
			try
			{
				// Taken before the load so the time spent loading does not count toward the age.
				final long nowMilliSecs = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					final long ageMilliSecs = nowMilliSecs - loader.timestamp;
					// With maxAge 86400000 and a timestamp 90000000 ms ago, age exceeds the limit
					// and the result is STALE; a timestamp in the future gives a negative age,
					// which is STALE too.
					if ((maxAgeMillisecs > 0) && ((ageMilliSecs < 0) || (ageMilliSecs > maxAgeMillisecs)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// Caught before IOException because FileNotFoundException is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Only a successful save returns early; every other path falls through to ERROR_SAVING and an
	 * error broadcast carrying the filename, which may be null.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((null != playlist) && (null != filename) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Stored in the shared field so a cancel or onDestroy can reach it during the save.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (null == loader) return;
			
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				// Let calling activity know playlist was saved
				broadcastPlaylistSaved(filename);
				
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(filename, null);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent1 = new Intent();
		intent1.setAction(BROADCAST_PLAYLIST_SAVED);
		intent1.addCategory(Intent.CATEGORY_DEFAULT);
		intent1.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent1);
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent1 = new Intent();
		intent1.setAction(BROADCAST_ERROR);
		intent1.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status the caller set just before, such as CANCELLED_LOADING or
		// ERROR_SAVING.
		intent1.putExtra(EXTRA_STATUS, status.name());
		if (null != filename)
		{
			intent1.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId)
		{
			intent1.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent1);
	}
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// Field first, preferences second, so the running instance and the static readers agree
		// once this returns.
		persistStatus(STATUS_PREF, status);
	}
	private void persistStatus(String prefName, PlaylistStatus status)
	{
		// Update persistent status
		SharedPreferences prefs = getSharedPreferences("com.seltatix.indiafmradios.Audio100942.PlaylistManager", Context.MODE_PRIVATE);
		if (null != prefs)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (null != prefsEditor)
			{
				prefsEditor.putString(prefName, status.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// already sees the new value.
				prefsEditor.commit();
			}
		}
	}
}
