/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step writes a PlaylistStatus both to a
 * field and to private SharedPreferences, so static helpers such as isExpanding can query progress
 * from other components without a service instance. A successful load or expand replaces the
 * static currentPlaylist, which a later SAVE writes to disk and callers read through
 * getCurrentPlaylist. Cancel requests are handled in onStartCommand on the main thread, setting
 * volatile flags that the worker checks around its work; onDestroy also cancels any unfinished
 * loader or expander.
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

public class Audio100888_PlaylistManager extends IntentService {
  private static final String ACTION_LOAD = "com.seltatix.indiafmradios.Audio100888.PlaylistManager.action.LOAD";
  public static final String ACTION_EXPAND = "com.seltatix.indiafmradios.Audio100888.PlaylistManager.action.EXPAND";
  public static final String ACTION_SAVE = "com.seltatix.indiafmradios.Audio100888.PlaylistManager.action.SAVE";
  public static final String ACTION_CANCEL = "com.seltatix.indiafmradios.Audio100888.PlaylistManager.action.CANCEL";
  public static final String BROADCAST_PLAYLIST_LOADED = "com.seltatix.indiafmradios.Audio100888.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.seltatix.indiafmradios.Audio100888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = "com.seltatix.indiafmradios.Audio100888.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = "com.seltatix.indiafmradios.Audio100888.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR = "com.seltatix.indiafmradios.Audio100888.PlaylistManager.broadcast.ERROR";
  private static final String EXTRA_FILENAME = "com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE = "com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS = "com.seltatix.indiafmradios.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.PLAYLIST_ID";
  /**
   * 24 * 60 * 60 * 1000 = 86,400,000 ms, used only when a LOAD intent lacks EXTRA_MAX_AGE;
   * createLoadIntent always sets that extra to 0.
   */
  private static final long MAX_AGE_DEFAULT_MILLISECS = 24 * 60 * 60 * 1000;//24 hours
  private static final String PREFS_NAME = "com.seltatix.indiafmradios.Audio100888.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";

  /**
   * Static so it outlives each service instance; written by successful loads and expands and by
   * setCurrentPlaylist, read by SAVE and getCurrentPlaylist.
   */
  private static Playlist currentPlaylist = null;
  private LocalBroadcastManager broadcastManager;
  /**
   * Set on the main thread by a CANCEL and read on the worker thread, hence volatile; nothing in
   * this class clears it, so later intents handled by the same instance see it too.
   */
  private volatile boolean cancelled;
  /**
   * Mirror of the persisted status; broadcastError and the not-loaded broadcast send its name, so
   * it must be set before those calls.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Kept in fields so onStartCommand and onDestroy can cancel the work the worker thread is
   * running.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  public Audio100888_PlaylistManager() {
    super("Audio100888_PlaylistManager");
  }

  /**
   * A max age of 0 turns the freshness check in loadPlaylist off, so a cached file is accepted
   * whatever its timestamp.
   */
  static Intent createLoadIntent(Context context, String filename){
    Intent serviceIntent = new Intent(Audio100888_PlaylistManager.ACTION_LOAD, null, context, Audio100888_PlaylistManager.class);
    serviceIntent.putExtra(Audio100888_PlaylistManager.EXTRA_FILENAME, filename);
    serviceIntent.putExtra(Audio100888_PlaylistManager.EXTRA_MAX_AGE, 0L);
    return serviceIntent;
  }

  /**
   * Returns the playlist only when the load succeeds and is fresh enough, else null with the
   * reason left in the status. Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before now
   * gives age 90,000,000 > maxAge, so STALE and null.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliseconds){
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if(this.loader != null) {
      try {
        // Captured before load, so the age is measured from when loading started.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        // When the loader reports cancelled without throwing, the status stays LOADING and null is
        // returned; a failure sets ERROR_LOADING.
        if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
          //not cancelled or error loading, so check age
          long age = now - this.loader.timestamp;
          // A max age of 0 or less skips the check entirely, whatever the timestamp.
          if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds))
            this.setStatus(PlaylistStatus.STALE); //age is less than 0 or older than max age
          else {
            playlist = this.loader.getPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            // AudioService is told here, before onHandleIntent sends the LOADED broadcast.
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if (this.loader.hasFailed()) {
          this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException fnf) {
        this.setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        this.setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Persists the playlist through a new loader wrapping it. A null playlist, a null or empty
   * filename, or an IOException all end in ERROR_SAVING and an error broadcast carrying that
   * status.
   */
  private void savePlaylist(Playlist playlist, String filename){
    if(playlist != null && filename != null && !"".equals(filename)) {
      this.setStatus(PlaylistStatus.SAVING);
      // Replacing this.loader means onDestroy's SAVING check is what keeps this save from being
      // marked cancelled.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if(this.loader == null)
        return;
      try {
        this.loader.save(this, filename);
        this.setStatus(PlaylistStatus.SAVED);
        this.broadcastPlaylistSaved(filename);
        // Returning here skips the shared failure path below.
        return;
      } catch (IOException ioe) {
        ioe.printStackTrace();
      }
    }
    this.setStatus(PlaylistStatus.ERROR_SAVING);
    this.broadcastError(filename, null);
  }

  /**
   * Reads the persisted status rather than the field, so it works from any Context without a
   * service instance; UNKNOWN when nothing has been stored yet.
   */
  static PlaylistStatus readStatus(ContextWrapper context){
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = context.getSharedPreferences(Audio100888_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
    if(settings != null && settings.contains(Audio100888_PlaylistManager.PREF_STATUS))
      status = PlaylistStatus.valueOf(settings.getString(Audio100888_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  static Playlist getCurrentPlaylist(){
    return Audio100888_PlaylistManager.currentPlaylist;
  }

  /**
   * These checks read the persisted status, so they reflect the last step recorded, even after the
   * service has stopped.
   */
  static boolean isExpanding(ContextWrapper context){
    PlaylistStatus status = Audio100888_PlaylistManager.readStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context){
    PlaylistStatus status = Audio100888_PlaylistManager.readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context){
    PlaylistStatus status = Audio100888_PlaylistManager.readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Returns the preference file name with a trailing dot, not the exact name that readStatus and
   * saveStatus open.
   */
  public static String getPrefsName(){
    return PREFS_NAME + ".";
  }

  static void setCurrentPlaylist(Playlist playlist){
    Audio100888_PlaylistManager.currentPlaylist = playlist;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Set before any intent is handled, since every outcome is reported through it.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if(intent != null) {
      String action = intent.getAction();
      if(Audio100888_PlaylistManager.ACTION_CANCEL.equals(action)){
        this.cancelled = true;
        if(this.loader != null)
          this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if(this.expander != null)
          this.expander.cancel();
        // Stopping the service also triggers onDestroy's cancellation; the CANCEL intent is still
        // passed to super and queued, where onHandleIntent ignores it.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if(Audio100888_PlaylistManager.ACTION_LOAD.equals(action)) {
        this.setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(Audio100888_PlaylistManager.EXTRA_FILENAME);
        // A missing extra falls back to 24 hours; an extra of 0 disables the age check.
        long maxAge = intent.getLongExtra(Audio100888_PlaylistManager.EXTRA_MAX_AGE,Audio100888_PlaylistManager.MAX_AGE_DEFAULT_MILLISECS);
        if(filename != null && !"".equals(filename)) {
          Playlist playlist = this.loadPlaylist(filename, maxAge);
          // Checked after loadPlaylist returns, so a cancel overrides whatever status the load
          // set, even FRESH; currentPlaylist is then not updated, though AudioService was already
          // notified.
          if(this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())){
            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            this.broadcastError(filename, null);
            return;
          }
          if(playlist != null){
            if(playlist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction(Audio100888_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // Assigned before sending so a receiver calling getCurrentPlaylist sees this
              // playlist.
              Audio100888_PlaylistManager.currentPlaylist = playlist;
              broadcast.putExtra(Audio100888_PlaylistManager.EXTRA_FILENAME, filename);
              broadcast.putExtra(Audio100888_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
		      broadcastManager.sendBroadcast(broadcast);
            }
          } else {
            Intent broadcast = new Intent();
            broadcast.setAction(Audio100888_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
            broadcast.putExtra(Audio100888_PlaylistManager.EXTRA_STATUS, status.name());
            broadcast.putExtra(Audio100888_PlaylistManager.EXTRA_FILENAME, filename);
            this.broadcastManager.sendBroadcast(broadcast);
          }
          return;
        } else {
          // A null or empty filename is reported as ERROR_LOADING; a null one adds no filename
          // extra.
          this.setStatus(PlaylistStatus.ERROR_LOADING);
          this.broadcastError(filename, null);
          return;
        }
      } else if(Audio100888_PlaylistManager.ACTION_EXPAND.equals(action)) {
        this.setStatus(PlaylistStatus.EXPANDING);
        // EXPAND works on the playlist left by an earlier load or expand; without one it fails
        // with ERROR_EXPANDING and no ids.
        Playlist playlist = Audio100888_PlaylistManager.currentPlaylist;
        if(playlist != null) {
          int filesResId = 0;
          int titlesResId = 0;
          int descriptionsResId = 0;
          int trackTypesResId = 0;
          String filename = null;
          String playlistId = playlist.id;
          boolean saveToCacheAfter = false;
          // Each id is passed straight to getStringArray, so each must name a string-array
          // resource; an absent extra leaves 0.
          filesResId = intent.getIntExtra(Audio100888_PlaylistManager.EXTRA_FILES_RES_ID, filesResId);
          titlesResId = intent.getIntExtra(Audio100888_PlaylistManager.EXTRA_TITLES_RES_ID, titlesResId);
          descriptionsResId = intent.getIntExtra(Audio100888_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
          trackTypesResId = intent.getIntExtra(Audio100888_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
          filename = intent.getStringExtra(Audio100888_PlaylistManager.EXTRA_FILENAME);
          // Only a null filename gets past the empty check; savePlaylist then rejects it. Example:
          // no EXTRA_FILENAME with the save flag true gives an EXPANDED broadcast followed by an
          // ERROR_SAVING error broadcast.
          saveToCacheAfter = !"".equals(filename) && intent.getBooleanExtra(Audio100888_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

          Playlist updated = null;
          // Checked before the resource work, so a cancel that arrived earlier skips it entirely.
          if(this.cancelled){
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, playlist.id);
            return;
          } else if(playlist != null) {
            Resources resources = this.getResources();
            if (resources != null) {
              this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.ownerClassName);
              if (this.expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] tracktypes = resources.getStringArray(trackTypesResId);
                // Metadata is copied from the current playlist so the rebuilt one keeps it; the id
                // and owner class go through the constructor.
                this.expander.description = playlist.description;
                this.expander.language = playlist.language;
                this.expander.genre = playlist.genre;
                this.expander.region = playlist.region;
                updated = this.expander.addTracks(files, titles, descriptions, tracktypes).build();
              }
            }
          }

          // The expander's own flag is checked, so a cancel during the build wins over a non-null
          // result.
          if(this.expander != null && this.expander.isCancelled()){
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, playlistId);
          } else if (updated != null) {
            this.setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(updated);
            if(updated != null) {
              Intent broadcast = new Intent();
              broadcast.setAction(Audio100888_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // Updated before the broadcast and before saving, so receivers and a later SAVE see
              // the expanded list.
              Audio100888_PlaylistManager.currentPlaylist = updated;
              broadcast.putExtra(Audio100888_PlaylistManager.EXTRA_PLAYLIST_ID, updated.id);
              this.broadcastManager.sendBroadcast(broadcast);
            }
            // Saving runs synchronously on the worker thread, after the expanded broadcast.
            if(saveToCacheAfter)
              this.savePlaylist(updated, filename);
          } else {
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, playlistId);
          }
          return;
        } else {
          this.setStatus(PlaylistStatus.ERROR_EXPANDING);
          this.broadcastError(null, null);
          return;
        }
      }  else if(Audio100888_PlaylistManager.ACTION_SAVE.equals(action)) {
        // Saves whatever currentPlaylist holds now; savePlaylist handles a null playlist or
        // filename.
        this.setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(Audio100888_PlaylistManager.EXTRA_FILENAME);
        this.savePlaylist(Audio100888_PlaylistManager.currentPlaylist, filename);
      } else if(Audio100888_PlaylistManager.ACTION_CANCEL.equals(action)){
        // cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Writes the field and the preference together so this instance and the static readers agree.
   */
  private void setStatus(PlaylistStatus newStatus){
    this.status = newStatus;
    this.saveStatus(Audio100888_PlaylistManager.PREF_STATUS, newStatus);
  }

  private void saveStatus(String key, PlaylistStatus status){
    SharedPreferences settings = this.getSharedPreferences(Audio100888_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
    if(settings != null){
      SharedPreferences.Editor editor = settings.edit();
      if(editor != null){
        editor.putString(key, status.name());
        // commit writes synchronously, so a readStatus right after sees the new value.
        editor.commit();
      }
    }
  }

  /**
   * Sends the current status name as the reason; filename and playlist id are added only when
   * non-null, so receivers must treat them as optional.
   */
  private void broadcastError(String filename, String playlistId){
    Intent broadcast = new Intent();
    broadcast.setAction(Audio100888_PlaylistManager.BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(Audio100888_PlaylistManager.EXTRA_STATUS, status.name());
    if(filename != null)
      broadcast.putExtra(Audio100888_PlaylistManager.EXTRA_FILENAME, filename);
    if(playlistId != null)
      broadcast.putExtra(Audio100888_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
    this.broadcastManager.sendBroadcast(broadcast);
  }

  private void broadcastPlaylistSaved(String filename){
    Intent broadcast = new Intent();
    broadcast.setAction(Audio100888_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(Audio100888_PlaylistManager.EXTRA_FILENAME, filename);
    this.broadcastManager.sendBroadcast(broadcast);
  }

  @Override
  public void onDestroy() {
      // The loader is left alone while saving, since this.loader then holds the save in progress.
      if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning()))
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;//cancel the unfinished load
      if(this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
        this.expander.cancel();
      super.onDestroy();
  }
}
