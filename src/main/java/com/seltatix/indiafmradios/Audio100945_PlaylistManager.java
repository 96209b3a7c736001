/*
 * Runs playlist work on a background worker thread: it loads a playlist from a file, expands the
 * shared playlist from string-array resources, and saves a playlist. The action of each incoming
 * Intent picks a branch in onHandleIntent. Results go out as local broadcasts, and load and expand
 * results also go to AudioService. Progress is kept in the status field and copied to private
 * shared preferences, where the static isLoading, isSaving and isExpanding helpers read it. Cancel
 * requests are caught in onStartCommand before queueing. The static sharedPlaylist holds the
 * playlist that expand and save work on.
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

/**
 * Background runner to load/save a playlist from/to file and expand a playlist.
 */
public class Audio100945_PlaylistManager extends IntentService
{
	/**
	 * onHandleIntent and onStartCommand compare incoming actions against these strings exactly, so
	 * senders must use these constants.
	 */
	static final String actionLoad = "com.seltatix.indiafmradios.Audio100945.PlaylistManager.action.LOAD";
	static final String actionExpand = "com.seltatix.indiafmradios.Audio100945.PlaylistManager.action.EXPAND";
	static final String actionSave = "com.seltatix.indiafmradios.Audio100945.PlaylistManager.action.SAVE";
	static final String actionCancel = "com.seltatix.indiafmradios.Audio100945.PlaylistManager.action.CANCEL";
	
  	// The currently active playlist, shared with other classes.
	private static Playlist sharedPlaylist;

	/**
	 * These fields are written on the worker thread and read by onStartCommand and onDestroy on
	 * the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent; the load and expand branches check it and stop with a CANCELLED
	 * status.
	 */
	private volatile boolean cancelled;
	/**
	 * Assigned in onCreate, so every broadcast helper depends on onCreate having run first.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	public Audio100945_PlaylistManager()
	{
		super("Audio100945_PlaylistManager");
	}

	// Create an Intent for invoking the service.
	static Intent createLoadIntent (Context context, String filename)
	{
		Intent intent = new Intent(actionLoad, null, context, Audio100945_PlaylistManager.class);
		
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager" + ".extra.FILENAME", filename);
		// A max age of 0 makes loadPlaylist accept a file of any age; without this extra,
		// onHandleIntent would default to 86400000 ms, which is 24 hours.
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager" + ".extra.MAX_AGE_MILLISECS", 0L);
				
		return intent;
	}

	// Load the named file and convert it to a playlist.
	private Playlist loadPlaylist (String filename, long maxAge)
	{
		Playlist playlist = null;
		// A new loader is made for each load and kept in the field so that onStartCommand or
		// onDestroy can cancel it mid-load.
		playlistStore = new Playlist.PlaylistLoader();
		
		if (playlistStore != null)
		{
			try
			{
				// The time is taken before loading, so age is measured against the moment the load
				// started.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				
				// The result is used only if the loader finished uncancelled; otherwise playlist
				// stays null and onHandleIntent reports the cancellation.
				if (!playlistStore.isRunning() && !playlistStore.isCancelled())
				{
					long age = now - playlistStore.timestamp;
					// Example: with maxAge 86400000 and a timestamp 1000 ms before now, age is
					// 1000 and the playlist is FRESH; a timestamp later than now gives a negative
					// age and STALE; maxAge of 0 or less skips the check.
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge)))
					{
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// Hand the playlist to the AudioService.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException e)
			{
				// Caught before IOException, its superclass, so a missing file is reported as
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		// Null unless the file was read and judged fresh.
		return playlist;
	}
	
	// Read the last status written to the shared preferences.
	static PlaylistStatus readStatus (ContextWrapper containerContext)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Same preferences file and "STATUS" key that writeStatusPref writes, so any component
		// with a context can read the worker's progress.
		SharedPreferences prefs = containerContext.getSharedPreferences("com.seltatix.indiafmradios.Audio100945.PlaylistManager", Context.MODE_PRIVATE);
		
		if ((prefs != null) && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	public static String getPrefsPrefix()
	{
        // The preferences file name with a trailing dot.
        return "com.seltatix.indiafmradios.Audio100945.PlaylistManager.";
	}
	
	/**
	 * Lets other classes install the playlist that a later expand or save request will use.
	 */
	static void setSharedPlaylist (Playlist playlist)
	{
		Audio100945_PlaylistManager.sharedPlaylist = playlist;
	}
	
	// Are we expanding a playlist?
	static boolean isExpanding (ContextWrapper containerContext)
	{
		boolean expanding = false;
		
		PlaylistStatus status = readStatus(containerContext);
		if (status == PlaylistStatus.EXPANDING)
			expanding = true;
		
		return expanding;
	}
		
	// Are we busy loading a playlist?
	static boolean isLoading (ContextWrapper containerContext)
	{
		boolean loading = false;
		
		PlaylistStatus status = readStatus(containerContext);
		// EXPANDING also counts as loading.
		if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING))
			loading = true;
		
		return loading;
	}
	
	// Are we busy saving a playlist?
	static boolean isSaving (ContextWrapper containerContext)
	{
		boolean saving = false;
		
		PlaylistStatus status = readStatus(containerContext);
		// EXPANDING counts as saving too, since an expand request can end with a save of the
		// result.
		if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING))
			saving = true;
		
		return saving;
	}
	
	// Save the given playlist into the named file.
	private void savePlaylist (Playlist playlist, String fileName)
	{
		// A null playlist or a null or empty name skips straight to the error path below.
		if ((playlist != null) && (fileName != null) && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			
			if (playlistStore != null)
			{
				try
				{
					playlistStore.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(fileName);
					// Returning here keeps a successful save from falling through to the error
					// reporting.
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		// Reached on bad arguments or on an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * The field feeds broadcasts and onDestroy in this instance; the preference lets other
	 * components see the same status.
	 */
	private void setStatus (PlaylistStatus status)
	{
		this.status = status;
		writeStatusPref("STATUS", status);
	}
	
	// Tell the activity about the status of our work.
	private void broadcastSaved (String fileName)
	{
		Intent intent = new Intent();
		
		intent.setAction("com.seltatix.indiafmradios.Audio100945.PlaylistManager.broadcast.PLAYLIST_SAVED");
				
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager" + ".extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void writeStatusPref (String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences("com.seltatix.indiafmradios.Audio100945.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// the next step runs.
				editor.commit();
			}
		}
	}
	
	// Tell the activity about the status of our work.
	private void broadcastError (String filename, String playlistId)
	{
		Intent intent = new Intent();
		
		intent.setAction("com.seltatix.indiafmradios.Audio100945.PlaylistManager.broadcast.ERROR");
				
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status is current, so callers set the status before calling this.
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager" + ".extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.seltatix.indiafmradios.PlaylistManager" + ".extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.seltatix.indiafmradios.PlaylistManager" + ".extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Broadcasts stay inside the app's own process.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// If we are in the middle of saving, don't cancel. Otherwise, cancel the loader.
		if (status != PlaylistStatus.SAVING)
		{
			// A save in progress is left to finish; only a running or pending load is cancelled,
			// by setting the loader's state directly.
			if ((playlistStore != null) && (playlistStore.isRunning() || playlistStore.isPending()))
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
	
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			// Clients or events external to the service are requesting work from
			// the service via an Intent.
			if (actionLoad.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				String fileName = intent.getStringExtra("com.seltatix.indiafmradios.PlaylistManager" + ".extra.FILENAME");
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always supplies 0.
				long maxAge = intent.getLongExtra("com.seltatix.indiafmradios.PlaylistManager" + ".extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist playlist = null;
				
				if ((fileName != null) && !"".equals(fileName))
					playlist = loadPlaylist(fileName, maxAge);
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				// If somebody has asked for it to be cancelled, do it and don't progress further.
			    if (cancelled || ((playlistStore != null) && (playlistStore.isRunning() || playlistStore.isCancelled())) || ((playlistExpander != null) && playlistExpander.isCancelled()))
			    {
			    	// Also reached when the expander left by an earlier expand request was
			    	// cancelled, since the check above looks at that field too.
			    	setStatus(PlaylistStatus.CANCELLED_LOADING);
			    	broadcastError(fileName, null);
			    	return;
			    }
			    
			    if (playlist != null)
			    { 
			    	if (playlist != null)
			    	{
			    		// It's fresh, and can be used.
						Intent broadcastIntent = new Intent();
						
						broadcastIntent.setAction("com.seltatix.indiafmradios.Audio100945.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Replaced before the broadcast so receivers calling getSharedPlaylist get
						// the new playlist.
						sharedPlaylist = playlist;

						broadcastIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager" + ".extra.FILENAME", fileName);
						broadcastIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager" + ".extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
			    	}
			    }
			    else
			    {
					Intent broadcastIntent = new Intent();
					
					broadcastIntent.setAction("com.seltatix.indiafmradios.Audio100945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
					// ERROR_LOADING, so the receiver can tell why nothing loaded.
					broadcastIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager" + ".extra.STATUS", status.name());
					broadcastIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager" + ".extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
			    }
			}
			else if (actionExpand.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				// Expansion works on the shared playlist, so a load or setSharedPlaylist must come
				// first; with none, the error branch at the end runs.
				Playlist playlist = sharedPlaylist;
				if (playlist != null)
				{
					playlistId = playlist.id;
					// Resource IDs of string arrays supplied by the caller; each defaults to 0
					// when absent.
					final int filesResId = intent.getIntExtra("com.seltatix.indiafmradios.PlaylistManager" + ".extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.seltatix.indiafmradios.PlaylistManager" + ".extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.seltatix.indiafmradios.PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.seltatix.indiafmradios.PlaylistManager" + ".extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("com.seltatix.indiafmradios.PlaylistManager" + ".extra.FILENAME");
					// A null file name passes this test, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra("com.seltatix.indiafmradios.PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING", false));
					Playlist expandedPlaylist = null;
					
					if (cancelled) 
					{
				    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    	broadcastError(null, playlist.id);
				    	return;
					}
					else if (playlist != null)
					{		
			    		Resources resources = getResources();
			    		if (resources != null)
			    		{
							// A new expander per request, kept in the field so that onStartCommand
							// or onDestroy can cancel it while expand runs.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.ownerClassName);			
							if (playlistExpander != null)
							{
								String[] fileSrcs = resources.getStringArray(filesResId);
								String[] fileNames = resources.getStringArray(titlesResId);
								String[] fileDescriptions = resources.getStringArray(descriptionsResId);
								String[] fileTypes = resources.getStringArray(trackTypesResId);

								// The source playlist's folder, tag, source and mode are copied
								// onto the expander before expand runs.
								playlistExpander.folder = playlist.folder;
								playlistExpander.tag = playlist.tag;
								playlistExpander.source = playlist.source;
								playlistExpander.mode = playlist.mode;

								// Expand the type-specific details to fill out the playlist structure
								expandedPlaylist = playlistExpander.expand(fileSrcs, fileNames, fileDescriptions, fileTypes);
							}
			    		}
					}
					
					// Cancellation during expand is detected only after expand returns.
					if ((playlistExpander != null) && playlistExpander.isCancelled())
					{
				    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    	broadcastError(null, playlistId);
				    	return;
					}
					
					if (expandedPlaylist != null)
					{		
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService gets the expanded playlist before the broadcast and before
						// sharedPlaylist is replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);						
											
				    	if (expandedPlaylist != null)
				    	{
							Intent broadcastIntent = new Intent();
							
							broadcastIntent.setAction("com.seltatix.indiafmradios.Audio100945.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							sharedPlaylist = expandedPlaylist;

							broadcastIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager" + ".extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
				    	}
						
						if (saveAfterExpanding)
						{
							// Saving runs inside this same request, so the status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, fileName);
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
					// No shared playlist was available to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (actionSave.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				final String fileName = intent.getStringExtra("com.seltatix.indiafmradios.PlaylistManager" + ".extra.FILENAME");
				// Saves whatever playlist is currently shared, so it follows an earlier load,
				// expand or setSharedPlaylist.
				savePlaylist(sharedPlaylist, fileName);
			}
			else if (actionCancel.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		// Listen for cancellations here, so we don't have to wait for
		// the action queue to be served.
		
		if (intent != null)
		{
			final String action = intent.getAction();
			
			// Client requests that work be cancelled.
			if (actionCancel.equals(action))
			{
				// onStartCommand runs on the main thread as soon as the intent arrives, so the
				// flag and cancellations reach the job now running instead of waiting behind
				// queued work.
				cancelled = true;
				if (playlistStore != null)
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
				if (playlistExpander != null)
					playlistExpander.cancel();

				// Stopping the service also brings onDestroy, which cancels any loader or expander
				// still pending.
				stopSelf();
			}
		}
		
		// The superclass queues the intent for onHandleIntent, where a cancel action does nothing
		// more.
		return super.onStartCommand(intent, flags, startId);
	}
}
