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
 * Loads, expands, saves, and manages access to playlists.
 */
public class Audio100932_PlaylistManager extends IntentService {
  // Actions that can be sent to this IntentService

  /** Action to load a playlist. */
  private static final String ACTION_LOAD =
      "com.seltatix.indiafmradios.Audio100932.PlaylistManager.action.LOAD";

  /** Action to expand the current playlist. */
  private static final String ACTION_EXPAND =
      "com.seltatix.indiafmradios.Audio100932.PlaylistManager.action.EXPAND";

  /** Action to save the current playlist. */
  private static final String ACTION_SAVE =
      "com.seltatix.indiafmradios.Audio100932.PlaylistManager.action.SAVE";

  /** Action to cancel the work in progress. */
  private static final String ACTION_CANCEL =
      "com.seltatix.indiafmradios.Audio100932.PlaylistManager.action.CANCEL";

  // Intent-related constants

  /**
   * Extra containing the name of the file associated with a playlist (either one that it was loaded
   * from or saved to or one that the playlist will be saved to).
   */
  private static final String EXTRA_FILENAME =
      "com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME";

  /**
   * Maximum playlist age in milliseconds; a value of 0 or less turns the staleness check off.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS =
      "com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS";

  private static final String EXTRA_STATUS =
      "com.seltatix.indiafmradios.PlaylistManager.extra.STATUS";

  private static final String EXTRA_PLAYLIST_ID =
      "com.seltatix.indiafmradios.PlaylistManager.extra.PLAYLIST_ID";

  private static final String EXTRA_FILES_RES_ID =
      "com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID";

  private static final String EXTRA_TITLES_RES_ID =
      "com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID";

  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

  private static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  /**
   * Saving after expansion needs both this flag and a non-empty EXTRA_FILENAME.
   */
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  // Broadcast actions

  /** Broadcast that this intent service sends after it has finished loading a playlist. */
  private static final String BROADCAST_PLAYLIST_LOADED =
      "com.seltatix.indiafmradios.Audio100932.PlaylistManager.broadcast.PLAYLIST_LOADED";

  /** Broadcast that this intent service sends if an error occurs while loading a playlist. */
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
      "com.seltatix.indiafmradios.Audio100932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

  /** Broadcast that this intent service sends after it has expanded a playlist. */
  private static final String BROADCAST_PLAYLIST_EXPANDED =
      "com.seltatix.indiafmradios.Audio100932.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

  /** Broadcast that this intent service sends after it has saved a playlist. */
  private static final String BROADCAST_PLAYLIST_SAVED =
      "com.seltatix.indiafmradios.Audio100932.PlaylistManager.broadcast.PLAYLIST_SAVED";

  /** Broadcast that this intent service sends when an operation fails or is cancelled. */
  private static final String BROADCAST_ERROR =
      "com.seltatix.indiafmradios.Audio100932.PlaylistManager.broadcast.ERROR";

  /** Name of the shared preferences file holding the last status. */
  private static final String PREFS_NAME =
      "com.seltatix.indiafmradios.Audio100932.PlaylistManager";

  /**
   * The current audio playlist. This will be the most recently loaded or expanded playlist (or
   * possibly a playlist that is currently being loaded or expanded).
   */
  private static Playlist currentPlaylist;

  // Worker variables

  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /** Worker that must be notified if this service is destroyed before the playlist is loaded. */
  private volatile Playlist.PlaylistLoader loader;

  /**
   * Worker that must be notified if this service is destroyed before the track expansions are
   * complete.
   */
  private volatile Playlist.PlaylistExpander expander;

  /** Manages sending broadcasts. */
  private LocalBroadcastManager broadcastManager;

  /**
   * Whether a cancel was received.
   */
  private volatile boolean cancelled;

  /**
   * The name is given to the single worker thread, which handles intents one at a time.
   */
  public Audio100932_PlaylistManager() {
    super("Audio100932_PlaylistManager");
  }

  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(Audio100932_PlaylistManager.ACTION_LOAD, null, context,
        Audio100932_PlaylistManager.class);
    intent.putExtra(Audio100932_PlaylistManager.EXTRA_FILENAME, filename);
    // A max age of 0 means a playlist loaded through this intent is never rejected as stale. The
    // one-day default applies only when the extra is absent.
    intent.putExtra(Audio100932_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns null when the loader is cancelled or fails, when the data is stale, or on an I/O
   * error. Every null return sets a status here.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
    Playlist list = null;
    try {
      // Kept in the field so onStartCommand and onDestroy can cancel it from the main thread.
      this.loader = new Playlist.PlaylistLoader();
      if (this.loader != null) {
        // Taken before loading, so time spent reading the file does not count toward the age.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        if (this.loader.isCancelled() || this.loader.hasFailed()) {
          // Either we were interrupted or an error occurred.
          this.setStatus(PlaylistStatus.ERROR_LOADING);
          return list;
        }
        // For example, with maxAgeMilliseconds 86400000 and savedTime 90000000 ms before now, the
        // difference is 90000000 and the playlist is stale. A savedTime later than now also counts
        // as stale.
        long stalenessNs = now - this.loader.timestamp;
        boolean stale = (maxAgeMilliseconds > 0) &&
            ((stalenessNs < 0) || (stalenessNs > maxAgeMilliseconds));
        if (stale) {
          // The playlist that was just loaded is stale. Force an exit.
          this.setStatus(PlaylistStatus.STALE);
          return list;
        }
        list = this.loader.getPlaylist(this);
        this.setStatus(PlaylistStatus.FRESH);
        // currentPlaylist is not set here; onHandleIntent sets it after its cancellation check.
        AudioService.onPlaylistLoaded(list);
      }
    } catch (FileNotFoundException e) {
      // This catch must precede the IOException catch, since FileNotFoundException is a subclass
      // of it.
      this.setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      this.setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return list;
  }

  /**
   * Reads the persisted status, so it can be queried from any context even when no service is
   * running. Returns UNKNOWN when nothing was ever written. A process killed mid-operation leaves
   * its last status, such as LOADING, in place.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus st = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(
        Audio100932_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
    if ((prefs != null) && prefs.contains("STATUS")) {
      // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
      st = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return st;
  }

  /**
   * Gets the shared prefix for all actions supported by this service.
   */
  public static String getActionPrefix() {
    return "com.seltatix.indiafmradios.Audio100932.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist list) {
    Audio100932_PlaylistManager.currentPlaylist = list;
  }

  /**
   * A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING with an
   * error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // First, make sure there is something to write.
    Playlist list = playlist;
    String toFile = filename;
    boolean saved = false;
    if ((list != null) && (toFile != null) && !"".equals(toFile)) {
      Playlist.PlaylistLoader saver;
      this.setStatus(PlaylistStatus.SAVING);
      // Held in the loader field, but onDestroy leaves it alone while the status is SAVING, so a
      // write in progress is not cancelled there.
      this.loader = new Playlist.PlaylistLoader(list);
      saver = this.loader;
      if (saver != null) {
        // Write to disk. Notify any registered listeners when done.
        try {
          saver.save(this, filename);
          this.setStatus(PlaylistStatus.SAVED);
          this.broadcastPlaylistSaved(filename);
          saved = true;
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    // Also reached when save throws IOException.
    if (!saved) {
      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
    }
  }

  /**
   * Updates both the field and shared preferences, so the static is*() queries see the same value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    this.writeStatus("STATUS", status);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(Audio100932_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(Audio100932_PlaylistManager.EXTRA_FILENAME, filename);
    this.broadcastManager.sendBroadcast(intent);
  }

  private void writeStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs = this.getSharedPreferences(
        Audio100932_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit() writes synchronously on the worker thread, so the stored status is current once
        // setStatus returns.
        editor.commit();
      }
    }
  }

  /**
   * The status name is always included; the filename and playlist ID only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(Audio100932_PlaylistManager.BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(Audio100932_PlaylistManager.EXTRA_STATUS, this.status.name());
    if (filename != null) {
      intent.putExtra(Audio100932_PlaylistManager.EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(Audio100932_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    Playlist list = Audio100932_PlaylistManager.currentPlaylist;
    return list;
  }

  static boolean isExpanding(ContextWrapper context) {
    boolean expanding = (Audio100932_PlaylistManager.readStatus(context) ==
        PlaylistStatus.EXPANDING);
    return expanding;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = Audio100932_PlaylistManager.readStatus(context);
    boolean inProgress = ((status == PlaylistStatus.LOADING) ||
        (status == PlaylistStatus.EXPANDING));
    return inProgress;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = Audio100932_PlaylistManager.readStatus(context);
    boolean inProgress = ((status == PlaylistStatus.SAVING) ||
        (status == PlaylistStatus.EXPANDING));
    return inProgress;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Set before any intent is handled; every broadcast depends on it.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * Cleans up resources before this service is terminated.
   */
  @Override
  public void onDestroy() {
    // Just in case we are in the middle of a load or expansion, cancel it.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null)
        && (this.loader.isPending() || this.loader.isRunning())) {
      // A pending or running load is marked cancelled by setting its state directly; a save in
      // progress is left to finish.
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
      this.expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Indicates that an Intent was received that needs to be processed in the background. (This
   * method runs on a worker thread.)
   * @param intent An Intent describing the work to be performed on a background thread by this
   * service.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    // Runs on the worker thread, while cancellation arrives on the main thread through
    // onStartCommand, hence the volatile fields.
    if (intent != null) {
      final String action = intent.getAction();

      if (Audio100932_PlaylistManager.ACTION_LOAD.equals(action)) {
        // Written before the filename is checked, so readers briefly see LOADING even for an
        // invalid request.
        this.setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(Audio100932_PlaylistManager.EXTRA_FILENAME);
        // Load preferred maxAge for playlist (default one day). If a stale playlist is loaded,
        // it will be ignored.
        final long maxAge = intent.getLongExtra(Audio100932_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
            86400000L);
        Playlist list = null;
        // A null or empty filename ends with ERROR_LOADING and an error broadcast, not
        // PLAYLIST_NOT_LOADED.
        if ((filename != null) && !"".equals(filename)) {
          list = this.loadPlaylist(filename, maxAge);
        } else {
          this.setStatus(PlaylistStatus.ERROR_LOADING);
          this.broadcastError(filename, null);
          return;
        }
        // Cancellation wins over a loaded list: the list is dropped and currentPlaylist is left
        // unchanged. The cancelled flag is never reset, so every later load on this instance ends
        // here.
        if (this.cancelled || ((this.loader != null) && this.loader.isCancelled()) ||
            ((this.expander != null) && this.expander.isCancelled())) {
          this.setStatus(PlaylistStatus.CANCELLED_LOADING);
          this.broadcastError(filename, null);
        } else if (list != null) {
          // Notify listeners that the playlist has been loaded.
          if (list != null) {
            Intent toUi = new Intent();
            toUi.setAction(Audio100932_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            toUi.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist changes only on a successful, uncancelled load.
            Audio100932_PlaylistManager.currentPlaylist = list;
            toUi.putExtra(Audio100932_PlaylistManager.EXTRA_FILENAME, filename);
            toUi.putExtra(Audio100932_PlaylistManager.EXTRA_PLAYLIST_ID, list.id);
            this.broadcastManager.sendBroadcast(toUi);
          }
        } else {
          // Notify listeners that the load has failed.
          Intent toUi = new Intent();
          toUi.setAction(Audio100932_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
          toUi.addCategory(Intent.CATEGORY_DEFAULT);
          // The status is NOT_FOUND, STALE or ERROR_LOADING. ERROR_LOADING also covers a loader
          // that failed without an exception.
          toUi.putExtra(Audio100932_PlaylistManager.EXTRA_STATUS, this.status.name());
          toUi.putExtra(Audio100932_PlaylistManager.EXTRA_FILENAME, filename);
          this.broadcastManager.sendBroadcast(toUi);
        }

      } else if (Audio100932_PlaylistManager.ACTION_EXPAND.equals(action)) {
        this.setStatus(PlaylistStatus.EXPANDING);
        // Expansion needs a playlist already loaded or set through setCurrentPlaylist.
        final Playlist currPl = Audio100932_PlaylistManager.currentPlaylist;
        if (currPl == null) {
          this.setStatus(PlaylistStatus.ERROR_EXPANDING);
          this.broadcastError(null, null);
          return;
        }
        // Get the current playlist's ID for later use.
        String cachedListId = currPl.id;
        Playlist newPl = null;
        // A missing extra gives resource ID 0, which getStringArray rejects with
        // Resources.NotFoundException.
        int trackFilesResId = intent.getIntExtra(Audio100932_PlaylistManager.EXTRA_FILES_RES_ID, 0);
        int trackTitlesResId = intent.getIntExtra(Audio100932_PlaylistManager.EXTRA_TITLES_RES_ID,
            0);
        int trackDescriptionsResId = intent
            .getIntExtra(Audio100932_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent
            .getIntExtra(Audio100932_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
        final String saveToFile = intent.getStringExtra(Audio100932_PlaylistManager.EXTRA_FILENAME);
        // A null filename passes this test; savePlaylist then rejects it with ERROR_SAVING.
        final boolean save = !"".equals(saveToFile) && intent
            .getBooleanExtra(Audio100932_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
        if (this.cancelled) {
          this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          this.broadcastError(null, currPl.id);
          return;
        } else {
          Resources config = this.getResources();
          if (config != null) {
            // Built from the current ID and owner. Mode, options, settings and extras are copied
            // over so the expanded playlist keeps them.
            this.expander = new Playlist.PlaylistExpander(currPl.id, currPl.ownerClassName);
            if (this.expander != null) {
              // The track data comes from string array resources.
              String[] files = config.getStringArray(trackFilesResId);
              String[] titles = config.getStringArray(trackTitlesResId);
              String[] texts = config.getStringArray(trackDescriptionsResId);
              String[] icyTrackTypes = config.getStringArray(trackTypesResId);
              this.expander.mode = currPl.mode;
              this.expander.options = currPl.options;
              this.expander.settings = currPl.settings;
              this.expander.extras = currPl.extras;
              newPl = this.expander.addTracks(files, titles, texts, icyTrackTypes).build();
            }
          }
        }
        // Check whether we were canceled while we were expanding. If so, do
        // not allow us to save the modified playlist file.
        if ((this.expander != null) && this.expander.isCancelled()) {
          // Checked again after addTracks, since a cancel can arrive while it runs. The expanded
          // list is then neither published nor saved.
          this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          this.broadcastError(null, cachedListId);
          return;
        }
        // On success, notify listeners and optionally save the expanded playlist.
        if (newPl != null) {
          this.setStatus(PlaylistStatus.EXPANDED);
          // Receives the expanded playlist; currentPlaylist is replaced only
          // below.
          AudioService.onPlaylistExpanded(newPl);
          if (newPl != null) {
            Intent toUi = new Intent();
            toUi.setAction(Audio100932_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            toUi.addCategory(Intent.CATEGORY_DEFAULT);
            Audio100932_PlaylistManager.currentPlaylist = newPl;
            toUi.putExtra(Audio100932_PlaylistManager.EXTRA_PLAYLIST_ID, newPl.id);
            this.broadcastManager.sendBroadcast(toUi);
          }
        } else {
          this.setStatus(PlaylistStatus.ERROR_EXPANDING);
          this.broadcastError(null, cachedListId);
          return;
        }
        // Saving runs after the EXPANDED broadcast, so a failed save does not undo the expansion;
        // it only sets ERROR_SAVING.
        if (save) {
          this.savePlaylist(newPl, saveToFile);
        }

      } else if (Audio100932_PlaylistManager.ACTION_SAVE.equals(action)) {
        // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports ERROR_SAVING.
        this.setStatus(PlaylistStatus.SAVING);
        // Save the current playlist to the given file.
        String filename = intent.getStringExtra(Audio100932_PlaylistManager.EXTRA_FILENAME);
        this.savePlaylist(Audio100932_PlaylistManager.currentPlaylist, filename);

      } else if (Audio100932_PlaylistManager.ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand.
      }
    }
  }

  /**
   * Called when an intent is received to perform work in the background.
   * @param intent Description of the work to be performed.
   * @param flags Determines whether the service is restarted if its process is terminated.
   * @param startId Unique identifier for the request as long as it is active.
   * @return A return value indicating how the intent should be delivered upon system restart.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // Runs on the main thread before the intent is queued, so it can interrupt work the worker
      // thread is busy with.
      if (Audio100932_PlaylistManager.ACTION_CANCEL.equals(action)) {
        // Interrupt any load or expansion in progress.
        this.cancelled = true;
        // Unlike onDestroy, this does not check the status, so a loader used for saving is also
        // marked cancelled.
        if (this.loader != null) {
          this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null) {
          this.expander.cancel();
        }
        // stopSelf leads to onDestroy, which repeats the cancellation checks.
        this.stopSelf();
      }
    }
    // The CANCEL intent is still queued and reaches onHandleIntent, where it does nothing.
    return super.onStartCommand(intent, flags, startId);
  }

}
