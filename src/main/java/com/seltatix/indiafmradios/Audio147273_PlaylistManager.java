/*
 * An IntentService that loads, expands and saves a playlist on its worker thread. It records each
 * step's status in shared preferences and announces results through local broadcasts.
 * onHandleIntent handles LOAD, EXPAND and SAVE. LOAD reads a file through a PlaylistLoader, EXPAND
 * builds a new playlist from four string-array resources plus the current playlist's metadata, and
 * SAVE writes the current playlist to a file. The last loaded or expanded playlist is kept in a
 * static field, which is where EXPAND and SAVE take their input. CANCEL is caught in
 * onStartCommand on the main thread, so it can reach a loader or expander while the worker is
 * still busy.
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

public class Audio147273_PlaylistManager
    extends IntentService
{
  /**
   * Assigned in onCreate, so every broadcast helper depends on onCreate having run first.
   */
  private LocalBroadcastManager localBroadcaster;
  /**
   * Mirrors the value stored in preferences. It is volatile because onDestroy reads it on the main
   * thread while the worker thread writes it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so a playlist produced by one intent is still there when a later EXPAND or SAVE intent
   * runs, even in a new service instance.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile so that onStartCommand and onDestroy, on the main thread, see the loader or expander
   * the worker thread last created and can cancel it.
   */
  private volatile Playlist.PlaylistLoader fileLoader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set by a CANCEL intent in onStartCommand. LOAD checks it after loading, and EXPAND checks it
   * before expanding.
   */
  private volatile boolean cancelled;
  
  public Audio147273_PlaylistManager()
  {
    // Names the single worker thread that runs queued intents one at a time.
    super("Audio147273_PlaylistManager");
  }
  
  static Intent newLoadIntent(Context context, String fileName)
  {
    // The extra sets the maximum age to 0, which turns off the staleness check in loadPlaylist. An
    // intent without this extra gets the one-day default instead.
    Intent intent = new Intent("com.seltatix.indiafmradios.Audio147273.PlaylistManager.action.LOAD", null, context, Audio147273_PlaylistManager.class);
    intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns null when the load is cancelled, fails, is stale, is not found or hits an I/O error.
   * On cancel the status is left as the caller set it; on failure it is ERROR_LOADING.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    Playlist playlist = null;
    
    this.fileLoader = new Playlist.PlaylistLoader();
    if (this.fileLoader == null) {
      return playlist;
    }
    long fileAge;
      
    // The time is taken before the load starts, so a file's age is measured from when loading
    // began, not from when it ended.
    long startTime = System.currentTimeMillis();

    try
    {
      this.fileLoader.load(this, fileName);
      if (this.fileLoader.isCancelled()) {
        return null;
      } else if (this.fileLoader.hasFailed()) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        return null;
      }
      
      // Example: startTime 1,000,000 and timestamp 900,000 give fileAge 100,000, which a one-day
      // limit accepts. A timestamp of 1,100,000 gives -100,000, which is rejected as STALE.
      fileAge = startTime - this.fileLoader.timestamp;
      // with a positive max age, files that are too old or dated in the future are rejected
      if ((maxAgeMillis > 0L) && ((fileAge < 0L) || (fileAge > maxAgeMillis))) {
        setStatus(PlaylistStatus.STALE);
      } else {
        // AudioService is told about the playlist here, before onHandleIntent stores it and sends
        // the loaded broadcast.
        playlist = this.fileLoader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
      }

    }
    catch (FileNotFoundException e)
    {
      // This catch must stay ahead of the IOException catch, because FileNotFoundException is a
      // subclass of it; a missing file gets NOT_FOUND rather than ERROR_LOADING.
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }
  
  /**
   * Reads the stored status rather than the instance field, so other components can check progress
   * without a service instance. It returns UNKNOWN when no status has been stored yet.
   */
  static PlaylistStatus readStatus(ContextWrapper cw)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = cw.getSharedPreferences("com.seltatix.indiafmradios.Audio147273.PlaylistManager", Context.MODE_PRIVATE);
    if ((settings != null) && (settings.contains("STATUS"))) {
      result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }
  
  public static String getActionPrefix()
  {
    // Action and broadcast names start with this prefix. Extra keys use a different prefix,
    // without the Audio147273 part.
    return "com.seltatix.indiafmradios.Audio147273.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * Needs a non-null playlist and a non-empty file name. If either is missing, or the save throws
   * IOException, control falls through to ERROR_SAVING and an error broadcast; on success the
   * early return skips that path.
   */
  private void savePlaylist(Playlist playlistToSave, String fileToSaveTo)
  {
    if ((playlistToSave != null) && (fileToSaveTo != null) && (!"".equals(fileToSaveTo)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.fileLoader = new Playlist.PlaylistLoader(playlistToSave);
      if (this.fileLoader == null) {
        return;
      }
      try
      {
        this.fileLoader.save(this, fileToSaveTo);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(fileToSaveTo);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileToSaveTo, null);
  }
  
  private void setStatus(PlaylistStatus status)
  {
    // Sets the field before storing the status, so broadcastError, which reads the field, reports
    // the same value that readStatus will later return.
    this.status = status;
    storeStatus("STATUS", status);
  }
  
  private void broadcastSaved(String fileName)
  {
    Intent i = new Intent();
    i.setAction("com.seltatix.indiafmradios.Audio147273.PlaylistManager.broadcast.PLAYLIST_SAVED");
    i.addCategory("android.intent.category.DEFAULT");
    i.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", fileName);
    this.localBroadcaster.sendBroadcast(i);
  }
  
  /**
   * The first parameter is the preference key; setStatus always passes "STATUS". commit writes
   * synchronously, so the value is stored before the worker continues.
   */
  private void storeStatus(String status, PlaylistStatus code)
  {
    SharedPreferences settings = getSharedPreferences("com.seltatix.indiafmradios.Audio147273.PlaylistManager", Context.MODE_PRIVATE);
    if (settings != null)
    {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null)
      {
        editor.putString(status, code.name());
        editor.commit();
      }
    }
  }
  
  private void broadcastError(String fileName, String playlistId)
  {
    Intent i = new Intent();
    i.setAction("com.seltatix.indiafmradios.Audio147273.PlaylistManager.broadcast.ERROR");
    i.addCategory("android.intent.category.DEFAULT");
    // Takes the status from the field, so callers must call setStatus before this to report the
    // right failure.
    i.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      i.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      i.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.localBroadcaster.sendBroadcast(i);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper cw)
  {
    // Like the two checks below, this reads the persisted status, so it shows the last status set
    // even after the service has stopped.
    return readStatus(cw) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper cw)
  {
    PlaylistStatus status = readStatus(cw);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper cw)
  {
    PlaylistStatus status = readStatus(cw);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.localBroadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // continue to save if it's already in progress
    if ((this.status != PlaylistStatus.SAVING) && (this.fileLoader != null) && ((this.fileLoader.isPending()) || (this.fileLoader.isRunning()))) {
      this.fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.seltatix.indiafmradios.Audio147273.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME");
        // Without the extra, a file older than one day (86,400,000 ms) counts as stale.
        long maxAgeMillis = intent.getLongExtra("com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName == null) || ("".equals(fileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }
        Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
        // Cancellation is checked after loadPlaylist returns and wins even when a playlist was
        // loaded, so a cancelled load never replaces the current playlist.
        if ((this.cancelled) || ((this.fileLoader != null) && (this.fileLoader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        if (playlist != null)
        {
          Intent i = new Intent();
          i.setAction("com.seltatix.indiafmradios.Audio147273.PlaylistManager.broadcast.PLAYLIST_LOADED");
          i.addCategory("android.intent.category.DEFAULT");
          // The current playlist is replaced before the broadcast goes out, so receivers that call
          // getCurrentPlaylist get the new one.
          setCurrentPlaylist(playlist);
          i.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", fileName);
          i.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          this.localBroadcaster.sendBroadcast(i);
        }
        else
        {
          Intent i = new Intent();
          i.setAction("com.seltatix.indiafmradios.Audio147273.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          i.addCategory("android.intent.category.DEFAULT");
          // The status here is STALE, NOT_FOUND or ERROR_LOADING.
          i.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.STATUS", this.status.name());
          i.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", fileName);
          this.localBroadcaster.sendBroadcast(i);
        }
        return;
      }
      if ("com.seltatix.indiafmradios.Audio147273.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist inputPlaylist = getCurrentPlaylist();
        if (inputPlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String inputPlaylistId = inputPlaylist.id;
        Playlist outputPlaylist = null;
        // The resource ids default to 0. Resources.getStringArray throws for an id that does not
        // exist, so callers must supply all four arrays.
        int filesResId = intent.getIntExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String fileName = intent.getStringExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME");
        boolean saveAfterExpanding = false;
        // A null file name passes this test, but savePlaylist then rejects it with ERROR_SAVING.
        if (!"".equals(fileName)) {
          saveAfterExpanding = intent.getBooleanExtra("com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        }
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, inputPlaylist.id);
          return;
        }
        else if (inputPlaylist != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            // The expander takes the input playlist's id and owner class name. Its metadata fields
            // are copied below, before expand runs.
            this.expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.ownerClassName);
            if (this.expander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              this.expander.author = inputPlaylist.author;
              this.expander.version = inputPlaylist.version;
              this.expander.description = inputPlaylist.description;
              this.expander.language = inputPlaylist.language;
              outputPlaylist = this.expander.expand(files, titles, descriptions, trackTypes);
            }
          }
        }
        // This check runs after expand returns, so a cancel that arrives during expansion drops
        // any output.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, inputPlaylistId);
          return;
        }
        if (outputPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // The service is told first, then the static playlist is replaced and the broadcast is
          // sent.
          AudioService.onPlaylistExpanded(outputPlaylist);
          Intent i = new Intent();
          i.setAction("com.seltatix.indiafmradios.Audio147273.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          i.addCategory("android.intent.category.DEFAULT");
          setCurrentPlaylist(outputPlaylist);
          i.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.PLAYLIST_ID", outputPlaylist.id);
          this.localBroadcaster.sendBroadcast(i);
      
          // When saving follows, the status goes from EXPANDED to SAVING and then to SAVED or
          // ERROR_SAVING, with a separate broadcast for each result.
          if (saveAfterExpanding) {
            savePlaylist(outputPlaylist, fileName);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, inputPlaylistId);
        }
        return;
      }
      if ("com.seltatix.indiafmradios.Audio147273.PlaylistManager.action.SAVE".equals(action))
      {
        // With no current playlist, savePlaylist ends in ERROR_SAVING. The SAVING status set here
        // is set again inside savePlaylist.
        setStatus(PlaylistStatus.SAVING);
        Playlist playlist = getCurrentPlaylist();
        String filename = intent.getStringExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME");
        savePlaylist(playlist, filename);
        return;
      }
      if ("com.seltatix.indiafmradios.Audio147273.PlaylistManager.action.CANCEL".equals(action))
      {
        // cancellation is handled in onStartCommand
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      // This is handled here because intents given to onHandleIntent run one at a time, so a
      // queued CANCEL would only run after the work it should stop had finished.
      if ("com.seltatix.indiafmradios.Audio147273.PlaylistManager.action.CANCEL".equals(action))
      {
        this.cancelled = true;
        if (this.fileLoader != null) {
          this.fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null) {
          this.expander.cancel();
        }
        // stopSelf ends the service once its queue is empty, and onDestroy then cancels any loader
        // or expander still active.
        stopSelf();
      }
    }
    // The CANCEL intent is still passed on and queued, but onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }
}
