/*
 * Runs playlist jobs one at a time on an IntentService worker thread: loading a playlist file,
 * expanding the current playlist with tracks from string-array resources, and saving it. Callers
 * send action intents and get results as local broadcasts carrying the filename, playlist id or
 * failing status. Each status is also written to private SharedPreferences, so static helpers like
 * readStatus can query it from any context. The loaded or expanded playlist sits in a static field
 * that later expand and save jobs take as input, and cancel intents are caught in onStartCommand
 * so they can stop a running job.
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

public class Audio100892_PlaylistManager extends IntentService {

  private static final String PREFIX = "com.seltatix.indiafmradios.Audio100892.PlaylistManager.";
  public static final String BROADCAST_PLAYLIST_LOADED = "com.seltatix.indiafmradios.Audio100892.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.seltatix.indiafmradios.Audio100892.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = "com.seltatix.indiafmradios.Audio100892.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = "com.seltatix.indiafmradios.Audio100892.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR = "com.seltatix.indiafmradios.Audio100892.PlaylistManager.broadcast.ERROR";
  public static final String EXTRA_FILENAME = "com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_STATUS = "com.seltatix.indiafmradios.PlaylistManager.extra.STATUS";
  public static final String EXTRA_PLAYLIST_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_FILES_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS";

  private LocalBroadcastManager broadcastManager;
  private static final String STATUS_KEY = "STATUS";
  private static final String PREFS_NAME = "com.seltatix.indiafmradios.Audio100892.PlaylistManager";
  private static final String ACTION_LOAD = "com.seltatix.indiafmradios.Audio100892.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.seltatix.indiafmradios.Audio100892.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.seltatix.indiafmradios.Audio100892.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.seltatix.indiafmradios.Audio100892.PlaylistManager.action.CANCEL";
  private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; // 24 hours
  /**
   * Shared by all instances and callers; set by a successful load or expand and read as the input
   * of expand and save jobs.
   */
  private static Playlist currentPlaylist;

  /**
   * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
   * once set it stays set for this service instance.
   */
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Also volatile so onStartCommand and onDestroy, on the main thread, see the loader or expander
   * the worker is using and can cancel it.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  public Audio100892_PlaylistManager() {
    super("Audio100892_PlaylistManager");
  }


  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, so a load started this way never
   * ends as STALE; an intent without the extra gets the 24-hour default instead.
   */
  static Intent newLoadIntent(Context context, String filename) {
    Intent intent;

    intent = new Intent(ACTION_LOAD, null, context, Audio100892_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

    return intent;
  }

  /**
   * Returns the playlist only when loading succeeded and the data is fresh; otherwise returns null
   * and leaves the reason in status.
   */
  private Playlist loadPlaylist(String filename, long max_age_millisecs) {
    long           nowMillis;
    long           ageMillis;
    Playlist       playlist;
    PlaylistStatus errorStatus;

    playlist = null;
    loader = new Playlist.PlaylistLoader();

    if (loader != null) {
      try {
        // Taken before loading so the time spent reading the file does not count towards the
        // playlist's age.
        nowMillis = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          ageMillis = nowMillis - loader.timestamp;
          // Example: with a max age of 86,400,000 ms and a timestamp 90,000,000 ms old, the age
          // exceeds the limit and the result is STALE with a null playlist. A negative age, from a
          // timestamp in the future, is also treated as stale.
          if ((max_age_millisecs > 0) && ((ageMillis < 0) || (ageMillis > max_age_millisecs))) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // Hand the loaded playlist to the audio service
            AudioService.onPlaylistLoaded(playlist);

          }
        } else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // If the loader was cancelled without an exception, the status is left as it was before
        // (LOADING when called from onHandleIntent).
        return playlist;
      } catch (FileNotFoundException e) {
        errorStatus = PlaylistStatus.NOT_FOUND;
      } catch (IOException e) {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }

    return playlist;
  }


  /**
   * Reads the status last persisted by any instance, or UNKNOWN if none was stored; a stored
   * string that matches no PlaylistStatus name makes valueOf throw.
   */
  static PlaylistStatus readStatus(ContextWrapper cw) {
      SharedPreferences preferences;
      String value;
      PlaylistStatus status;

      status = PlaylistStatus.UNKNOWN;
      preferences = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if ((preferences != null) && preferences.contains(STATUS_KEY)) {
          value = preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
          status = PlaylistStatus.valueOf(value);
      }

      return status;
  }

  public static String getPrefix() {
    return PREFIX;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null or empty filename, or an IOException while writing, ends as ERROR_SAVING with an error
   * broadcast; success sets SAVED and broadcasts the filename.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist != null) && (filename != null) && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Keeps the in-memory status, used in broadcasts, in step with the persisted copy that static
   * helpers read.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    writeStatus(STATUS_KEY, newStatus);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent;

    intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void writeStatus(String key, PlaylistStatus value) {
    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (preferences != null) {
      editor = preferences.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        // commit writes synchronously, so the new status is on disk before any broadcast that
        // follows it.
        editor.commit();
      }
    }
  }

  /**
   * The extra holds the current status name, which tells receivers which failure or cancellation
   * happened; filename and playlist id are added only when known.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent;

    intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * These checks read the persisted status, not the field, so they work from other components
   * without a reference to the service.
   */
  static boolean isExpanding(ContextWrapper cw) {
    return readStatus(cw) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper cw) {
    PlaylistStatus status;

    status = readStatus(cw);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper cw) {
    PlaylistStatus status;

    status = readStatus(cw);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Stop any unfinished work, except a save in progress
    if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((expander != null) && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String action;

    if (intent != null) {
      action = intent.getAction();
      // Load outcome: a playlist gives PLAYLIST_LOADED, a stale, missing or unreadable file gives
      // PLAYLIST_NOT_LOADED, a cancellation gives CANCELLED_LOADING plus an error broadcast.
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
        if ((filename != null) && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // A cancel intent may arrive on the main thread during loadPlaylist, so cancellation is
          // checked after loading before any result is published.
          if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
            Intent result = new Intent();
            if (playlist != null) {
              result.setAction(BROADCAST_PLAYLIST_LOADED);
              result.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = playlist;
              result.putExtra(EXTRA_FILENAME, filename);
              result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(result);
              return;
            }
            result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            result.addCategory("android.intent.category.DEFAULT");
            // Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
            result.putExtra(EXTRA_STATUS, status.name());
            result.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(result);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        // Reached when the filename extra is null or empty.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expanding works on the playlist left by an earlier load or expand; with none, the job
        // ends as ERROR_EXPANDING with no id.
        Playlist source = currentPlaylist;
        if (source != null) {
          String playlistId = source.id;
          boolean saveAfterExpanding = false;
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this check, since "".equals(null) is false; savePlaylist then
          // rejects it and reports ERROR_SAVING.
          if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
            saveAfterExpanding = true;
          }
          Playlist playlist = null;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, source.id);
            return;
          } else {
            Resources resources = getResources();
            if (resources != null) {
              // The expander starts from the source playlist's id and owner and copies its artist,
              // artwork, album and genre, then appends tracks from the four resource arrays passed
              // as ids.
              expander = new Playlist.PlaylistExpander(source.id, source.ownerClassName);
              if (expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander currentExpander = expander;
                currentExpander.artist = source.artist;
                currentExpander.artwork = source.artwork;
                currentExpander.album = source.album;
                currentExpander.genre = source.genre;
                playlist = currentExpander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Checked after building because onStartCommand may cancel the expander while tracks are
          // being added.
          if ((expander != null) && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // The audio service is told first, then currentPlaylist is replaced and EXPANDED is
            // broadcast; an optional save follows, so listeners see EXPANDED before SAVED or the
            // save error.
            AudioService.onPlaylistExpanded(playlist);
            Intent result = new Intent();
            result.setAction(BROADCAST_PLAYLIST_EXPANDED);
            result.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = playlist;
            result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(result);
            if (saveAfterExpanding) {
              savePlaylist(playlist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      // SAVING is set here and again inside savePlaylist; the job saves whatever currentPlaylist
      // holds at this moment.
      if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        return;
      }
      // By the time this queued intent is handled, the cancel has already taken effect in
      // onStartCommand, so nothing is left to do.
      if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand()
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, which waits
    // for earlier jobs to finish; this lets a cancel reach a job already running.
    if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    // The cancel intent is still passed on and queued, so onHandleIntent later receives it and
    // does nothing.
    return super.onStartCommand(intent, flags, startId);
  }

}
