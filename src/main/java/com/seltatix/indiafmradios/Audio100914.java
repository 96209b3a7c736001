/*
 * Presents a list of audio tracks with play, pause, previous, next, shuffle and repeat controls,
 * and plays them through AudioService, which it binds in onStart and drives by sending action
 * Intents with startService. The playlist is either built at once from the Audio100914 resource
 * arrays or, when those need expanding, loaded or expanded by Audio100914_PlaylistManager, which
 * hands the result back through its static current playlist and a local broadcast caught by
 * PlaylistManagerReceiver. AudioServiceReceiver keeps the seek bar, title, buttons and list rows
 * in step with the service's state broadcasts, while shuffle and repeat modes persist in
 * SharedPreferences. A long press on a row opens a context menu whose group id picks the action:
 * track info through an asynchronous lookup and two managed dialogs, setting a ringtone,
 * notification or alarm sound after a chain of permission steps, sharing, or cache work through
 * AudioCacheService.
 */
package com.seltatix.indiafmradios;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio100914 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * File name of the saved playlist JSON, sent with the load, expand and save requests to the
   * playlist manager and used for the load Intent that a download-then-play request carries.
   */
  protected static final String PLAYLIST_FILENAME = "Audio100914_playlist.json";
  /**
   * Keys for the Bundle written in onSaveInstanceState and read back in onCreate, covering the
   * track info dialog and a lookup in progress; GETTING_TRACK_INFO stores the pending item as a
   * Parcelable. LIST_POSITION is instead a preferences key for the first fully visible row.
   */
  private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String LAST_BAD7_HTML = "LastBad7Html";
  private static final String LIST_POSITION = "listIndex";
  private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String TRACK_INFO_YEAR = "TrackInfoYear";

  private static boolean debugEnabled = true;
  /**
   * Static, so one helper serves every instance of this activity; isParentReachable asks it
   * whether the parent screen can be reached.
   */
  private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();
  private int toolbarColor;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is absent; it is saved across
   * recreation and compared with the no_track string to decide whether a new title may overwrite
   * it.
   */
  private String statusText;
  /**
   * Set from the binder in onServiceConnected and cleared in onDestroy; callers check it for null,
   * directly or through isPlayingCurrentPlaylist, because bindService completes asynchronously
   * after onStart returns.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * True from the cache connection's onServiceConnected until onStop unbinds or the service
   * disconnects; onStart binds again only while it is false.
   */
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Background pass that reconciles cache states with the files and the player; onStop cancels it
   * and drops the reference.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Root of the track info dialog layout, inflated in onCreateDialog for id 2 and then read by
   * onPrepareDialog to fill the sections and by onSaveInstanceState to capture the scroll offset.
   */
  private View trackInfoView;
  /**
   * Text shown in the track info dialog. showTrackInfo fills these fields, onPrepareDialog copies
   * them into the views, and they survive recreation through the saved Bundle so the dialog can be
   * rebuilt with the same content.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose information is being fetched; non-null from the info menu choice until the lookup
   * ends or is cancelled, and saved so that a recreated activity knows a lookup was under way.
   */
  AudioItem pendingItem;
  /**
   * Running info lookup; cancelled when the progress dialog is cancelled and in onDestroy, and
   * cleared when results arrive.
   */
  TrackInfoTask metadataTask;
  /**
   * Uri compared by isNewMetadata: a live stream whose uri equals it skips the network lookup and
   * shows the dialog with no stream details. volatile makes a write from any thread visible to the
   * UI thread.
   */
  volatile String lastBadHtml;
  /**
   * True when the track resources must be expanded by the playlist manager rather than read
   * directly; it selects the load path in onCreate, triggers reloads in onRestart and a save in
   * onStop.
   */
  private boolean playlistExpandable;
  /**
   * Set only on a fresh start not launched from the notification, and consumed once, by whichever
   * of onServiceConnected or refreshList first sees both a playlist and the service.
   */
  private boolean autoPlayOnStart;
  /**
   * True between onRetainCustomNonConfigurationInstance and the next onPause.
   */
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh action found in the inflated options menu, kept only when needRefreshAction is set;
   * expanding its action view shows progress while the playlist is refreshed.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a request to show refresh progress made before the options menu existed, so
   * onCreateOptionsMenu can replay it; saved across recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps the refresh action; set when the playlist is expandable and
   * saved across recreation.
   */
  private boolean needRefreshAction;
  /**
   * True while the track info dialog is meant to be visible; cleared by its OK button or by
   * cancelling, and on recreation it makes onCreate pass a maximum age of 0 instead of one day
   * when loading.
   */
  boolean showingTrackInfo;
  /**
   * The activity's playlist; onServiceConnected may swap it for the service's own instance when
   * both describe the same list, so both then work on one object.
   */
  private Playlist playlist;
  private LoadTask loadTask;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 means the app name id has not been resolved yet, and onCreate fills it from AppInfo.
   */
  int appNameId = -1;
  /**
   * Ringtone type code (1 ringtone, 2 notification, 3 alarm, matching the context menu group ids)
   * and track index carried across the confirmation dialog, the system settings screen and the
   * permission result; -1 means nothing is pending, and each flow resets both once it ends.
   */
  private int pendingPermissionCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * Read from PodcastPreferences in each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast reused by showToast, so a new message replaces the text of the one on screen instead
   * of queuing another.
   */
  private Toast toast = null;
  /**
   * Tints for the player controls; applyToolbarTheme replaces both at the end of onCreate and
   * again when the toolbar swatch is ready.
   */
  private int primaryTint = -536870913;
  private int secondaryTint = -536870913;
  /**
   * serviceBound is true between onServiceConnected and unbinding or disconnection. bindRequested
   * stops onStart from binding again while a bind is outstanding, while playTrack binds whenever
   * serviceBound is false. onStop resets both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * Decide which context menu entries onCreateItemContextMenu adds and whether
   * onContextItemSelected acts on them; the ringtone entry also needs telephony. shareMenuVisible
   * instead controls the share item of the options menu.
   */
  private boolean ringtoneMenuEnabled = false;
  private boolean notificationMenuEnabled = false;
  private boolean alarmMenuEnabled = false;
  private boolean shareMenuEnabled = true;
  private boolean shareMenuVisible = true;
  /**
   * Flipped on every blink tick so the current time alternates between visible and invisible.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity on the UI thread, so runnables posted to it touch dialogs and views
   * on that thread whichever thread posts them.
   */
  private final Handler handler = new Handler();
  /**
   * Rotation of the default display, recorded in onCreate.
   */
  private int displayRotation = -1;
  /**
   * Track index from the launching Intent's AutoPlayTrack extra on a fresh start; -1 means none.
   * It is cleared after one use so a reconnect does not restart playback.
   */
  private int autoPlayTrack = -1;
  /**
   * Runs when the AudioService bind completes: stores the service, refreshes the controls,
   * reconciles the activity's playlist with the service's, and performs any auto-play the launch
   * asked for. Binding is requested from onStart and playTrack.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // The binder carries a reference to the service instance; the steps below test audioService
      // for null before relying on it.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      updateSeekBar();
      // When the service is paused on this playlist the blinking time display is stopped, matching
      // what AudioServiceReceiver does on a Paused broadcast.
      if (audioService != null && isPlayingCurrentPlaylist()
          && audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinkController != null) {
          blinkController.stop();
        }
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A non-empty service playlist that matches this one replaces the activity's copy and the
        // adapter's, so list rows and service share one instance; an empty or absent one receives
        // the activity's playlist instead. A non-empty playlist that does not match is left in the
        // service and the activity keeps its own.
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // Use the service's copy when it is playing the same playlist.
          if (playlist.matches(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.startIndex = 0;
            audioService.setPlayOnStart(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setPlayOnStart(false);
        }
        // && binds tighter than ||, so playback may start only when the service is stopped, or
        // when it is paused on a different playlist; a service paused on this same playlist gives
        // false.
        boolean mayStart = audioService.isStopped()
            || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
        // An explicit track from the launch Intent wins over playing from track 0; both markers
        // are cleared whether or not playback started, so a later reconnect or refreshList does
        // not try again.
        if (autoPlayTrack >= 0) {
          if (mayStart) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayOnStart = false;
        } else if (autoPlayOnStart) {
          if (mayStart) {
            playTrack(0);
          }
          autoPlayOnStart = false;
        }
      }
      // Shuffle and repeat indicators are redrawn from the stored modes each time the service
      // connects.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };
  /**
   * Connection to AudioCacheService, bound in onStart; cache actions from the context menu call it
   * directly while it is bound and fall back to Intents otherwise.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheServiceBound = true;
      // The current cache file name is set before the entries from Audio100914_cache.dat are
      // merged in, each time the cache service connects.
      audioCacheService.setCurrentFilename("audio_cache.dat");
      audioCacheService.loadAndMerge("Audio100914_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      cacheServiceBound = false;
      // loadTask is dropped when the cache service goes away.
      loadTask = null;
    }
  };
  /**
   * Tick action for the blinker: each run sets the current time view from blinkVisible and flips
   * it, so a stopped or preparing track shows a flashing time. Starting and stopping happen in
   * startBlinking, onServiceConnected and the receivers.
   */
  private final Blinker blinkController = new Blinker(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Refreshes the seek bar and elapsed time once per second while the service is playing; it
   * reposts itself after each run and stops rescheduling when playback stops, the service
   * reference is gone or the seek bar is null. A position of -1 shows as 0:00.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public final void run() {
      if (audioService == null) {
        return;
      }
      if (seekBar != null) {
        int position = audioService.getPosition();
        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        } else {
          seekBar.setProgress(position);
          setCurrentTime("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressRunnable, 1000L);
        }
      }
    }
  };

  /**
   * Builds the share text for an item. With a title, any non-empty album, artist and year go in
   * brackets joined by ", ": title Song, no album, artist A and year 1999 gives Song (A, 1999).
   * Shareable items append a space and the uri. Without a title the uri alone is used. The result
   * is wrapped in the listening_to string, even when it is empty.
   */
  private String describeItem(final AudioItem item) {
    String desc = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean haveAlbum = album != null && album.length() > 0;
        boolean haveArtist = artist != null && artist.length() > 0;
        boolean haveYear = year != null && year.length() > 0;
        if (haveAlbum || haveArtist || haveYear) {
          String details = title + " (";
          if (haveAlbum) {
            details = details + album;
            if (haveArtist) {
              details = details + ", " + artist;
            }
            if (haveYear) {
              details = details + ", " + year;
            }
          } else if (haveArtist) {
            details = details + artist;
            if (haveYear) {
              details = details + ", " + year;
            }
          } else if (haveYear) {
            details = details + year;
          }
          title = details + ")";
        }
        if (item.isShareable()) {
          desc = ((title.length() > 0) ? title + " " : title) + item.uri;
        } else {
          desc = title;
        }
      } else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          desc = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, desc);
  }

  /**
   * Runs the ringtone action for the given type (1, 2 or 3) once WRITE_EXTERNAL_STORAGE is
   * granted. Already granted: acts now and clears the pending state. Otherwise it either shows a
   * rationale dialog whose OK button requests the permission, or requests it directly; in both
   * cases the request code is the type, which onRequestPermissionsResult maps back to a ringtone
   * kind using the stored pendingTrackIndex.
   */
  private void requestRingtonePermission(int type, int trackIndex) {
    pendingPermissionCode = type;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this,
                                          Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        DialogInterface.OnClickListener continuator = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // showConfirmDialog wires this listener to both buttons, so which tells OK apart from
            // Cancel; anything but OK abandons the pending request.
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(
                  Audio100914.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  pendingPermissionCode);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
          }
        };
        DialogInterface.OnCancelListener cancelContinuator = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
          }
        };
        showConfirmDialog(getString(R.string.file_save_permission_request), continuator,
                          cancelContinuator);
      } else {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                          type);
      }
    } else {
      // Type codes map to RingtoneManager kinds; any other code does nothing but still clears the
      // pending state below.
      switch (type) {
        case 1:
          setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingPermissionCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillisecs as
   * the age limit. Results arrive asynchronously as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
   * broadcasts; the latter makes PlaylistManagerReceiver expand the playlist from resources
   * instead. onCreate passes 86400000 ms (one day), or 0 when track info state is being restored.
   */
  private void loadPlaylist(long maxAgeMillisecs) {
    Intent actionIntent = new Intent("com.seltatix.indiafmradios.Audio100914.PlaylistManager.action.LOAD", null, this,
                                      Audio100914_PlaylistManager.class);
    actionIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    actionIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    startService(actionIntent);
  }

  /**
   * Called with a finished lookup's result. The task and pending item are cleared at once, while
   * the dialog work is posted to handler so it runs on the UI thread whichever thread calls this.
   * That work removes the progress dialog, fills the track info fields and shows dialog 2, whose
   * onPrepareDialog copies the fields into the views.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo info) {
    metadataTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(3);
          String shoutcast;
          // Identity with TrackInfo.empty() marks "no stream info". In that case only the item's
          // title is shown and the shoutcast section stays empty.
          if (info != null && info != TrackInfo.empty()) {
            // The platform line separator splits the lines; with a song title, the dialog title is
            // the item title, a blank line, then the song title.
            String br = System.getProperty("line.separator");
            trackInfoTitle = (info.getSongTitle().length() > 0)
              ? item.title + br + br + info.getSongTitle()
              : item.title;
            // Five lines: online or offline (any non-zero status counts as online), current and
            // unique listeners, peak listeners, maximum listeners and bitrate.
            shoutcast = new StringBuilder()
              .append(getString(info.status != 0 ? R.string.metadata_status_online
                                                 : R.string.metadata_status_offline)).append(br)
              .append(getString(R.string.metadata_current_listeners,
                                Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(br)
              .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(br)
              .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(br)
              .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
          } else {
            trackInfoTitle = item.title;
            shoutcast = "";
          }
          trackInfoShoutcast = shoutcast;
          // Artist, album and year are blanked so onPrepareDialog hides those sections; these
          // lookups fill only the title, stream details and description.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          // The scroll is reset so a new result opens at the top; showingTrackInfo lets
          // onPrepareDialog fill the views and onSaveInstanceState keep the dialog across
          // recreation.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewMetadata(item.uri);
        }
      });
    }
  }

  /**
   * Shows the shuffle state: SEQUENTIAL draws the shuffle icon in secondaryTint, SHUFFLE keeps the
   * current icon in primaryTint, and any other mode gets the shuffle icon in secondaryTint and
   * returns early. Does nothing when the indicator is not in the layout.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (indicator != null) {
      int tint;
      switch (mode) {
        case SEQUENTIAL:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          tint = secondaryTint;
          break;
        case SHUFFLE:
          tint = primaryTint;
          break;
        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
          return;
      }
      indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies a shuffle mode to both the activity's playlist and the service's, redraws the
   * indicator, stores the mode under PLAYLIST_MODE and shows the optional toast. Switching to
   * SHUFFLE reorders the playlists; SEQUENTIAL only changes the mode field.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        // The service playlist is shuffled separately only when there is no activity playlist or
        // its order differs from the one just shuffled, so a playlist already in that order, such
        // as the same instance, is not reordered a second time.
        if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences prefs = getPreferences();
    if (prefs != null) {
      SharedPreferences.Editor prefsEdit = prefs.edit();
      if (prefsEdit != null) {
        // commit writes synchronously, so the next loadShuffleMode reads the new value.
        prefsEdit.putString("PLAYLIST_MODE", shuffleMode.name());
        prefsEdit.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Shows the repeat state: OFF uses the repeat icon in secondaryTint, ONE_TRACK the repeat-one
   * icon in primaryTint, ALL_TRACKS the repeat icon in primaryTint; any other mode gets the repeat
   * icon in secondaryTint and returns early.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (indicator != null) {
      int tint;
      switch (repeatMode) {
        case OFF:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          tint = secondaryTint;
          break;
        case ONE_TRACK:
          indicator
            .setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          tint = primaryTint;
          break;
        case ALL_TRACKS:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator
            .setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          tint = primaryTint;
          break;
        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
          return;
      }
      indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Pushes the repeat mode to the service and the activity's playlist, redraws the indicator,
   * stores the mode under REPEAT_MODE for loadRepeatMode and shows the optional toast; null or
   * empty messages, as passed from the options menu, show nothing.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences prefs = getPreferences();
    if (prefs != null) {
      SharedPreferences.Editor prefsEdit = prefs.edit();
      if (prefsEdit != null) {
        prefsEdit.putString("REPEAT_MODE", repeatMode.name());
        prefsEdit.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Shows an OK/Cancel dialog; both buttons share one click listener, which must switch on the
   * button, while back or touching outside calls the cancel listener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener continuator,
                                 DialogInterface.OnCancelListener cancelContinuator) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, continuator).setNegativeButton(android.R.string.cancel, continuator).setOnCancelListener(cancelContinuator)
      .create()
      .show();
  }

  /**
   * Shows the pause button only when playing is true and the service is on this playlist, and the
   * play button in every other case; the buttons are looked up lazily and cached.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean visible = (playing && isPlayingCurrentPlaylist());
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (visible) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (visible) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * True only when the cache service is bound, the name is non-empty and a file exists at the path
   * the service resolves for that name.
   */
  private boolean isCachedFilePresent(String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0
           && new File(audioCacheService.getCachedPath(fileName)).exists();
  }

  /**
   * False for a null uri or for the uri recorded in lastBadHtml; onPrepareDialog uses false to
   * skip a live stream lookup and show empty stream info at once.
   */
  private boolean isNewMetadata(String uri) {
    boolean newItemMetadata = (uri != null && !uri.equals(lastBadHtml));
    return newItemMetadata;
  }

  /**
   * Asks the user to allow modifying system settings for the given ringtone type and track. OK
   * opens the system screen for this package with request code 50, and onActivityResult continues
   * with requestRingtonePermission if access was granted; Cancel, any other button or dismissal
   * clears the pending state.
   */
  private void requestWriteSettingsPermission(final int type, final int trackIndex) {
    pendingPermissionCode = type;
    pendingTrackIndex = trackIndex;
    DialogInterface.OnClickListener continuator = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent modifyIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            modifyIntent.setData(Uri.parse("package:com.seltatix.indiafmradios"));
            startActivityForResult(modifyIntent, 50);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
      }
    };
    DialogInterface.OnCancelListener cancelContinuator = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
      }
    };
    showConfirmDialog(getString(R.string.write_settings_permission_request), continuator,
                      cancelContinuator);
  }

  /*
   * Moves the current position of the given playlist to the item the service is playing,
   * then hands the playlist to the service.
   */
  private void syncCurrentItem(Playlist newPlaylist) {
    // Nothing happens without a service or a new playlist. If the service holds a different
    // instance that does not match, the method returns without handing the new playlist over; if
    // the service holds none, the new playlist is handed over without any position change.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.checkState();
        if (servicePlaylist != newPlaylist) {
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }
          // The service's index is trusted when it points at the item the service is actually
          // playing; otherwise the item is searched for in the new playlist with indexOf and then
          // by uri with indexOfUrl. Example: service index 3 but its current item sits at index 5
          // of the new list, so 5 becomes current; no current item gives -1 and the position is
          // left alone.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUrl(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copying the service's state lets saveListPosition store it with the current track.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Ignores null or empty messages; otherwise shows the message in the one Toast created on first
   * use.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Tints the player controls. A color of -1 takes primaryTint from the text color of the theme
   * named by the toolbar_theme attribute, keeping the current value if that attribute does not
   * resolve; any other color is used directly. secondaryTint derives from that theme and
   * primaryTint, defaulting to primaryTint. Play, pause, previous, next, title and times get
   * primaryTint; shuffle and repeat get secondaryTint until their indicator methods retint them.
   */
  private void applyToolbarTheme(int color) {
    if (color == -1) {
      int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        primaryTint = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeId));
      }
    } else {
      primaryTint = color;
    }
    secondaryTint = primaryTint;
    int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      secondaryTint = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeId), primaryTint);
    }
    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(primaryTint);
    }
    TextView timeCurrent = (TextView) findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(primaryTint);
    }
    ImageView prev = (ImageView) findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
    }
    ImageView next = (ImageView) findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
    }
    TextView timeTotal = (TextView) findViewById(R.id.time_total);
    if (timeTotal != null) {
      timeTotal.setTextColor(primaryTint);
    }
  }

  /**
   * Starts SetRingtoneService for the track after checking, in this order, that external storage
   * is mounted, a playlist exists, the index holds an item, the item is not a live stream and, for
   * TYPE_RINGTONE only, that the device has telephony; each failed check shows its own toast. The
   * outcome arrives as a broadcast to SetRingtoneReceiver. type must be one of the three
   * RingtoneManager kinds, because getRingtoneTypeLabel throws for others.
   */
  private void setRingtoneFromItem(int trackIndex, int type) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem item = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel
              (type)), Toast.LENGTH_LONG).show();
          } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(
              this,
              R.string.unable_to_set_ringtone_on_wifi,
              Toast.LENGTH_LONG).show();
          } else {
            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
            ringtoneIntent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_ITEM", item);
            ringtoneIntent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            ringtoneIntent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_TYPE", type);
            startService(ringtoneIntent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
            .show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(
        this,
        getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)),
        Toast.LENGTH_LONG).show();
    }
  }

  private void setTotalTime(String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  /**
   * Makes trackIndex current and, when the adapter has an item there and the service reference
   * exists, hands the playlist to the service and sends its play action with the index. Clearing
   * titleView makes the next updateSeekBar reload the now-playing title. If the service is not
   * bound, binding is requested and onServiceConnected runs updateSeekBar; otherwise it runs at
   * once. recyclerView must already be set up by onCreate.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setPlayOnStart(false);
      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", trackIndex);
      startService(playIntent);
      titleView = null;
      if (!serviceBound) {
        bindRequested = true;
        bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updateSeekBar();
    }
  }

  private void setCurrentTime(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  private static String getAnalyticsEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps a RingtoneManager type to its display label for toasts; any other value throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeLabel(int type) {
    int resId;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(resId);
  }

  /**
   * Records the text in statusText before touching the view, so comparisons against the no_track
   * string work even while the title view is absent.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  /**
   * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
   * afterwards. A builder with no tracks added, carrying the id, expand mode, current shuffle and
   * repeat modes and owner class, is built first; the arrays travel as resource ids. Refresh
   * progress shows until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status hides it.
   */
  private void expandPlaylist() {
    Intent actionIntent = new Intent("com.seltatix.indiafmradios.Audio100914.PlaylistManager.action.EXPAND", null,
                                      getApplicationContext(), Audio100914_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.id = "Audio100914/playlist_35";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    // The expanded playlist is handed to the playlist manager statically, not through the Intent.
    Audio100914_PlaylistManager.setCurrentPlaylist(expander.build());
    actionIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID",
                           R.array.Audio100914_track_files);
    actionIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID",
                           R.array.Audio100914_track_titles);
    actionIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                           R.array.Audio100914_track_descriptions);
    actionIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                           R.array.Audio100914_track_types);
    actionIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    actionIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(actionIntent);
    showRefreshMenu();
  }

  /**
   * Binds the playlist to the list, creating the adapter on first use and swapping its playlist
   * afterwards, then scrolls to the stored row. With both a playlist and the service, it performs
   * any pending auto-play using the same rule as onServiceConnected: start only if the service is
   * stopped or paused on a different playlist. Example: autoPlayTrack 4 with the service stopped
   * plays track 4, then both markers are cleared.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                                                  R.layout.audio_list_row_audio100914));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreScrollPosition();
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        // With no requested track and no start-up auto-play there is nothing to do, so the method
        // returns before clearing autoPlayOnStart, which is already false.
        if (!autoPlayOnStart) {
          return;
        }
        boolean samePlaylist = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(0);
        }
      }
      autoPlayOnStart = false;
    }
  }

  /**
   * The named preferences file holding PLAYLIST_MODE and REPEAT_MODE; it is separate from the file
   * that Activity.getPreferences(int) returns, which stores the list position.
   */
  private SharedPreferences getPreferences() {
    return getSharedPreferences("com.seltatix.indiafmradios.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * loadRepeatMode falls back to OFF when the key is absent, so the playlist and service fallbacks
   * here apply only when the preferences object itself is null.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = loadRepeatMode();
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Same rule as getRepeatMode, with SEQUENTIAL as the default stored value.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = loadShuffleMode();
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
   */
  private Playlist.RepeatMode loadRepeatMode() {
    SharedPreferences prefs = getPreferences();
    return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                         : null;
  }

  private Playlist.ShuffleMode loadShuffleMode() {
    SharedPreferences prefs = getPreferences();
    return prefs != null
           ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
  }

  /**
   * Reads the row saved by saveListPosition from the activity's own preferences, defaulting to the
   * first row, and scrolls there.
   */
  private void restoreScrollPosition() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt(LIST_POSITION, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * Stores the first fully visible row, using 0 when no row is fully visible and the layout
   * manager reports -1, and with a playlist also its player state and current track index. Runs in
   * onPause and before a refresh.
   */
  private void saveListPosition() {
    if (layoutManager != null) {
      int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listPosition == -1) {
        listPosition = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt(LIST_POSITION, listPosition);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Zeroes the bar and the elapsed time; used when the service reports Stopped.
   */
  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * True when the service is known and plays a playlist that matches the activity's; it decides
   * whether controls act on the service or only on the local list.
   */
  private boolean isPlayingCurrentPlaylist() {
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  /**
   * Android 6.0 (API 23) and later require the user to grant modifying system settings; on earlier
   * versions this is true and the write-settings dialog is never shown.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return (Settings.System.canWrite(this));
    }
    return true;
  }

  /**
   * Counts the device as a phone when no TelephonyManager is available or its phone type is
   * anything but PHONE_TYPE_NONE.
   */
  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Shows refresh progress by expanding the refresh item's action view; before the options menu
   * exists the request is stored in startProgressWhenReady for onCreateOptionsMenu.
   */
  private void showRefreshMenu() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Collapses the refresh action view and drops any deferred request.
   */
  private void hideRefreshMenu() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Re-finds the seek bar, then shows either the service's track, when it plays this playlist, or
   * a reset state. In the first case it sets the maximum to the duration, shows elapsed and total
   * time with -1 shown as 0:00, starts the once-a-second updates while playing and attaches a
   * listener that seeks on user drags. Otherwise the bar is disabled, times and title reset to
   * 0:00 and no_track, the time blinks and list rows are redrawn.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The title is replaced only when there is no cached view, no text yet, or the no_track
          // placeholder, so a message already shown is not overwritten on every update.
          if (titleView == null || statusText == null
              || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getPosition();
          String time;
          if (position != -1) {
            seekBar.setProgress(position);
            time = TimeFormatter.format(position);
          } else {
            seekBar.setProgress(0);
            time = "0:00";
          }
          setCurrentTime(time);
          int duration = audioService.getDuration();
          setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // Only user drags seek; progress set by the timer and by broadcasts reports fromUser
            // false and is ignored. The service seeks only while it plays this playlist, but the
            // time label follows the drag either way.
            if (fromUser && audioService != null) {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar) {}

          @Override
          public final void onStopTrackingTouch(SeekBar bar) {}
        });
        updatePlayPauseButtons(audioService.isPlaying());
        return;
      }
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      startBlinking();
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Hands the current playlist to the manager statically and asks it to save to PLAYLIST_FILENAME;
   * the PLAYLIST_SAVED reply needs no action.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.seltatix.indiafmradios.Audio100914.PlaylistManager.action.SAVE", null, this,
                                Audio100914_PlaylistManager.class);
    intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    Audio100914_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Blinks only once currentTimeView has been looked up by setCurrentTime; the view is made
   * visible at start and each tick then sets it from blinkVisible.
   */
  private void startBlinking() {
    if (blinkController != null && currentTimeView != null) {
      blinkController.start();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Tapping a row plays that track and logs the play; negative positions, such as a row no longer
   * bound to data, are ignored.
   */
  @Override
  public final void onItemClick(int position) {
    if (position < 0) {
      return;
    }
    playTrack(position);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Audio", "Play", "Audio100914");
  }

  /**
   * Builds the long-press menu for a row. Each entry's group id names the action and its item id
   * carries the row position, which onContextItemSelected reads back. Track info (group 6) appears
   * only when the row has an item; ringtone (1) also needs telephony; notification (2), alarm (3)
   * and share (4) follow their flags.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneMenuEnabled && hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio100914_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Continues the ringtone flow after the settings screen: with access granted and a pending
   * request it moves on to the storage permission step, and without access the pending request is
   * dropped. Every result is also passed to the superclass.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Returning from the "modify system settings" screen.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
          requestRingtonePermission(pendingPermissionCode, pendingTrackIndex);
        }
      } else {
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Handles the control buttons. Play hands the playlist to the service and sends its play action
   * for the current index, or 0 without a playlist. Previous and next go to the service when it
   * plays this playlist; otherwise they only move the local playlist's current position and redraw
   * the rows. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
   * ALL_TRACKS and back to OFF, each with a toast.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
            audioService.getClass());
          playIntent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX",
                              playlist != null ? playlist.getCurrentIndex() : 0);
          playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
          startService(playIntent);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Audio", "Play", "Audio100914");
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        if (isPlayingCurrentPlaylist()) {
          startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Acts on a context menu choice: the group id selects the action and the item id is the track
   * index. Track info shows progress dialog 3, whose onPrepareDialog starts the lookup. Groups 1
   * to 3 set sounds, asking first for the write-settings right where needed and then for storage.
   * Groups 11 to 19 cover downloading, playing, pausing, stopping, rewinding and deleting cached
   * copies. Unknown groups and an item id of -1 go to the superclass.
   */
  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    int trackIndex = item.getItemId();
    if (trackIndex == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    if (groupId == 6) {
      if (playlist != null) {
        AudioItem item1 = playlist.getItem(trackIndex);
        if (item1 != null) {
          pendingItem = item1;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId) {
      case 1:
        if (ringtoneMenuEnabled) {
          if (canWriteSettings()) {
            requestRingtonePermission(1, trackIndex);
          } else {
            requestWriteSettingsPermission(1, trackIndex);
          }
        }
        break;
      case 2:
        if (notificationMenuEnabled) {
          if (canWriteSettings()) {
            requestRingtonePermission(2, trackIndex);
          } else {
            requestWriteSettingsPermission(2, trackIndex);
          }
        }
        break;
      case 3:
        if (alarmMenuEnabled) {
          if (canWriteSettings()) {
            requestRingtonePermission(3, trackIndex);
          } else {
            requestWriteSettingsPermission(3, trackIndex);
          }
        }
        break;
      case 4: {
        if (shareMenuEnabled) {
          Intent sendIntent = null;
          if (playlist != null) {
            AudioItem item1 = playlist.getItem(trackIndex);
            if (item1 != null) {
              // describeItem builds the text; the app name fallback applies only when that text is
              // empty.
              String desc = describeItem(item1);
              desc = (desc.length() == 0) ? getString(R.string.listening_to,
                AppInfo.getAppName(this, appNameId)) : desc;
              sendIntent = new Intent(Intent.ACTION_SEND);
              sendIntent.setType("text/plain");
              sendIntent.putExtra(Intent.EXTRA_TEXT, desc);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item,
                             Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (sendIntent != null) {
            startActivity(sendIntent);
          }
        }
        break;
      }
      case 11: {
        // Download the track, then play it when the download completes.
        if (playlist != null) {
          AudioItem item1 = playlist.getItem(trackIndex);
          if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
            // Each PendingIntent gets its own request code from IdGenerator, because the system
            // treats PendingIntents with equal Intents and the same request code as one and hands
            // back the existing one.
            int requestCode = IdGenerator.next();
            Playlist currentPlaylist = playlist;
            String title = item1.title;
            Intent playIntent = new Intent("com.seltatix.indiafmradios.audio.action.PLAY",
                                           null, this, AudioService.class);
            playIntent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_ID",
                                  currentPlaylist.id);
            }
            playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio100914_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.seltatix.indiafmradios.extra.TITLE", title);
            }
            // The play Intent carries, as a PendingIntent, the playlist manager's load request for
            // PLAYLIST_FILENAME, together with the playlist id and the manager's action prefix.
            Intent loadIntent = Audio100914_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
            playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (pendingIntent != null) {
              // With the cache service bound the download is requested directly; otherwise the
              // service is started with a DOWNLOAD Intent carrying the uri, AUTOPLAY true and the
              // play PendingIntent.
              if (audioCacheService != null) {
                audioCacheService.download(item1.uri, false, true, pendingIntent);
              } else {
                Intent cacheIntent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD", null,
                                                 getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", item1.uri);
                cacheIntent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY", true);
                cacheIntent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY_INTENT", pendingIntent);
                startService(cacheIntent);
              }
              getAnalyticsEventName();
              getActivityTitleForAnalytics();
              Analytics.logEvent("Audio", "Play", "Audio100914");
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                             Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      }
      case 12: {
        if (playlist != null) {
          AudioItem item1 = playlist.getItem(trackIndex);
          if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
            // Download without playing: the same bound-or-Intent split as group 11, with AUTOPLAY
            // false and no play Intent.
            if (audioCacheService == null) {
              Intent cacheIntent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD", null,
                                               getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", item1.uri);
              cacheIntent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY", false);
              startService(cacheIntent);
            } else {
              audioCacheService.requestDownload(item1.uri);
            }
          }
        }
        break;
      }
      case 13: {
        // Cancelling needs the bound cache service; without it nothing happens.
        if (playlist != null && audioCacheService != null) {
          AudioItem item1 = playlist.getItem(trackIndex);
          if (item1 != null) {
            audioCacheService.cancelDownload(item1.uri);
          }
        }
        break;
      }
      case 14:
      case 15: {
        // Groups 14 and 15 both simply play the track and log the play.
        playTrack(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio100914");
        break;
      }
      case 16: {
        // Pause (16) and stop (17) reach the service only when it holds this playlist and the
        // track is playable.
        if (audioService != null && playlist != null
            && playlist.matches(audioService.getPlaylist()) && playlist.isPlayableAt(trackIndex)) {
          audioService.startIndex = 0;
          audioService.setPlayOnStart(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;
      }
      case 17: {
        if (audioService != null && playlist != null
            && playlist.matches(audioService.getPlaylist()) && playlist.isPlayableAt(trackIndex)) {
          audioService.startIndex = 0;
          audioService.setPlayOnStart(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      }
      case 18: {
        // Rewind the track to its beginning.
        boolean changed = false;
        // When the service is on this playlist and the track is playable, the service seeks to 0
        // and the stored progress resets; otherwise only the cache's stored progress resets. Rows
        // are redrawn when either happened.
        if (audioService != null && playlist != null) {
          if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayableAt(trackIndex)) {
            audioService.startIndex = 0;
            audioService.setPlayOnStart(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
            }
            changed = true;
          } else if (audioCacheService != null) {
            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }
      case 19: {
        if (playlist != null) {
          AudioItem item1 = playlist.getItem(trackIndex);
          if (item1 != null) {
            // Deleting goes directly to the bound cache service or, without it, through a DELETE
            // Intent.
            if (audioCacheService == null) {
              Intent cacheIntent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DELETE", null,
                                               getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", item1.uri);
              startService(cacheIntent);
            } else {
              audioCacheService.deleteCached(item1.uri);
            }
          }
        }
        break;
      }
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Sets up the screen in a fixed order: inflate the control bar, wire button listeners, create
   * the list, restore dialog and menu state, read launch extras, obtain the playlist, then set the
   * volume stream, load the ad and apply tints. When expandable the playlist arrives from the
   * manager asynchronously; otherwise it is built here and shown at once.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio100914_activity_title);
    ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
    if (controlStub != null) {
      // View.NO_ID leaves the inflated root with the id from its own layout.
      controlStub.setLayoutResource(R.layout.music_controls);
      controlStub.setInflatedId(View.NO_ID);
      View controlView = controlStub.inflate();
      if (controlView == null) {
        controlStub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prev = (ImageButton) findViewById(R.id.prev);
    if (prev != null) {
      prev.setOnClickListener(this);
    }
    ImageButton next = (ImageButton) findViewById(R.id.next);
    if (next != null) {
      next.setOnClickListener(this);
    }
    ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setOnClickListener(this);
    }
    ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // The audio_main layout must contain R.id.recycler; later methods call
    // recyclerView.getAdapter() without checking recyclerView for null.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appNameId == -1) {
      appNameId = AppInfo.getAppNameId(this);
    }

    // A restored track info dialog or pending lookup sets gettingTrackInfo, which makes the
    // playlist load below use a maximum age of 0 instead of one day.
    boolean gettingTrackInfo = false;
    if (savedInstanceState != null) {
      boolean value = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
      showingTrackInfo = value;
      gettingTrackInfo = value;
      lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
      pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
      if (pendingItem != null) {
        gettingTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    boolean fromNotification = false;
    final Intent intent = getIntent();
    if (intent != null) {
      // AutoPlayTrack is honoured only on a fresh start, so a recreation after rotation does not
      // play the track again.
      autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }

    // Autoplay only on a fresh start that did not come from the notification.
    autoPlayOnStart = (savedInstanceState == null) && !fromNotification;
    // When the manager is idle, an expandable playlist is loaded from the saved file and arrives
    // through PlaylistManagerReceiver; otherwise it is built here from the four resource arrays
    // and shown with refreshList. When the manager is busy, the flags are recomputed only on a
    // fresh start, refresh progress shows during expansion, and the result arrives by broadcast.
    if (!Audio100914_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio100914_track_types,
                                                         R.array.Audio100914_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        loadPlaylist((!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio100914/playlist_35";
        Playlist.PlaylistExpander loaded = expander.addTracks(this,
                                                                      R.array.Audio100914_track_files,
                                                                      R.array.Audio100914_track_titles,
                                                                      R.array.Audio100914_track_descriptions,
                                                                      R.array.Audio100914_track_types);
        loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
        loaded.shuffleMode = getShuffleMode();
        loaded.repeatMode = getRepeatMode();
        loaded.ownerClassName = getClass().getName();
        playlist = loaded.build();
        refreshList();
      }
    } else {
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio100914_track_types,
                                                                                R.array.Audio100914_track_files);
      }
      if (Audio100914_PlaylistManager.isExpanding(this)) {
        showRefreshMenu();
      }
    }
    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // -1 makes applyToolbarTheme derive the tints from the toolbar theme until
    // onToolbarSwatchReady supplies a color.
    applyToolbarTheme(-1);
  }

  // The split-out track info helpers (Audio100914TrackMetadataListener,
  // Audio100914ShowTrackInfoRunnable) call these three steps by the names they give them.

  // Ends the lookup.
  void registerShoutcastInfoReceiver() {
    // Clearing both ends the lookup, so onSaveInstanceState no longer saves a pending item.
    metadataTask = null;
    pendingItem = null;
  }

  // The filled dialog starts at its top.
  void setTrackInformation() {
    trackInfoScrollY = 0;
  }

  // Nothing is left to prepare before showDialog: onPrepareDialog fills the dialog from the fields.
  void setPlayButton() {
  }

  /**
   * Builds the two managed dialogs once per id; onPrepareDialog refills them on every showDialog.
   * Id 2 is the track info dialog, whose OK and cancel both clear showingTrackInfo. Id 3 is an
   * indeterminate progress dialog; cancelling it during a lookup cancels the task and removes the
   * dialog, so the next request builds a fresh one.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case 2: {
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
              showingTrackInfo = false;
            }
          })
          .create();
        break;
      }
      case 3: {
        ProgressDialog progress = new ProgressDialog(this);
        dialog = progress;
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            if (metadataTask != null) {
              metadataTask.cancel(true);
              metadataTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        break;
      }
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * Inflates the options menu: share is forced onto the toolbar with its icon, or removed when
   * shareMenuVisible is false, and refresh stays only when needRefreshAction is set, replaying any
   * progress requested before the menu existed.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareMenuVisible) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshMenu();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels a running lookup and drops the pending item and the service reference; unbinding is
   * handled in onStop.
   */
  @Override
  public void onDestroy() {
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Handles options menu items. Refresh stores the list position and then expands the playlist.
   * Share builds text from the service's now-playing text and shareable uri, else from the current
   * playlist item, else from the app name. The repeat items act only with a playlist. The shuffle
   * items report false, so the superclass is also offered them after the mode changes.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        saveListPosition();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Refresh", "Audio100914");
        handled = true;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.share: {
        String description = "";
        if (audioService != null && audioService.hasTrack()) {
          String trackTitle = audioService.getNowPlayingText();
          if (trackTitle != null && trackTitle.length() > 0
              && !trackTitle.equals(getString(R.string.no_track))) {
            description = getString(R.string.listening_to, trackTitle);
          }
          AudioItem item1 = audioService.getCurrentItem();
          if (item1 != null && item1.isShareable()) {
            if (description.length() > 0) {
              description = description + " ";
            }
            description = description + item1.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          description = describeItem(playlist.getCurrentItem());
        }
        description = description.length() == 0 ? getString(R.string.listening_to,
                                                             AppInfo.getAppName(this, appNameId)) : description;
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, description);
        startActivity(i);
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * The list position is saved on every pause so restoreScrollPosition can return to it.
   */
  @Override
  public void onPause() {
    super.onPause();
    saveListPosition();
    retainingInstance = false;
  }

  /**
   * Fills a managed dialog before it shows. For id 2 it copies the stored text into the title and
   * five optional sections, each shown with its heading and line only when its text is non-empty.
   * For id 3 it starts the lookup that fits the pending item: StreamInfoTask2 for live streams,
   * AssetInfoTask for bundled assets and StreamInfoTask for other items; with no pending item, or
   * when an asset cannot be opened, the progress dialog is removed.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView trackInfoTitleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (trackInfoTitleText != null) {
          String dialogText = (trackInfoTitle != null && trackInfoTitle.length() > 0)
            ? trackInfoTitle : getString(R.string.track_has_no_title);
          trackInfoTitleText.setText(dialogText);
        }
        View trackInfoDividerView = trackInfoView.findViewById(R.id.artist_heading);
        View trackInfoArtistDividerView = trackInfoView.findViewById(R.id.artist_line);
        TextView trackInfoArtistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (trackInfoDividerView != null) {
            trackInfoDividerView.setVisibility(View.VISIBLE);
          }
          if (trackInfoArtistDividerView != null) {
            trackInfoArtistDividerView.setVisibility(View.VISIBLE);
          }
          if (trackInfoArtistText != null) {
            trackInfoArtistText.setText(trackInfoArtist);
            trackInfoArtistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (trackInfoDividerView != null) {
            trackInfoDividerView.setVisibility(View.GONE);
          }
          if (trackInfoArtistDividerView != null) {
            trackInfoArtistDividerView.setVisibility(View.GONE);
          }
          if (trackInfoArtistText != null) {
            trackInfoArtistText.setVisibility(View.GONE);
          }
        }
        trackInfoDividerView = trackInfoView.findViewById(R.id.album_heading);
        trackInfoArtistDividerView = trackInfoView.findViewById(R.id.album_line);
        TextView trackInfoAlbumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (trackInfoDividerView != null) {
            trackInfoDividerView.setVisibility(View.VISIBLE);
          }
          if (trackInfoArtistDividerView != null) {
            trackInfoArtistDividerView.setVisibility(View.VISIBLE);
          }
          if (trackInfoAlbumText != null) {
            trackInfoAlbumText.setText(trackInfoAlbum);
            trackInfoAlbumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (trackInfoDividerView != null) {
            trackInfoDividerView.setVisibility(View.GONE);
          }
          if (trackInfoArtistDividerView != null) {
            trackInfoArtistDividerView.setVisibility(View.GONE);
          }
          if (trackInfoAlbumText != null) {
            trackInfoAlbumText.setVisibility(View.GONE);
          }
        }
        trackInfoDividerView = trackInfoView.findViewById(R.id.year_heading);
        trackInfoArtistDividerView = trackInfoView.findViewById(R.id.year_line);
        TextView trackInfoYearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (trackInfoDividerView != null) {
            trackInfoDividerView.setVisibility(View.VISIBLE);
          }
          if (trackInfoArtistDividerView != null) {
            trackInfoArtistDividerView.setVisibility(View.VISIBLE);
          }
          if (trackInfoYearText != null) {
            trackInfoYearText.setText(trackInfoYear);
            trackInfoYearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (trackInfoDividerView != null) {
            trackInfoDividerView.setVisibility(View.GONE);
          }
          if (trackInfoArtistDividerView != null) {
            trackInfoArtistDividerView.setVisibility(View.GONE);
          }
          if (trackInfoYearText != null) {
            trackInfoYearText.setVisibility(View.GONE);
          }
        }
        trackInfoDividerView = trackInfoView.findViewById(R.id.shoutcast_heading);
        trackInfoArtistDividerView = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView trackInfoShoutcastText = (TextView) trackInfoView
          .findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (trackInfoDividerView != null) {
            trackInfoDividerView.setVisibility(View.VISIBLE);
          }
          if (trackInfoArtistDividerView != null) {
            trackInfoArtistDividerView.setVisibility(View.VISIBLE);
          }
          if (trackInfoShoutcastText != null) {
            trackInfoShoutcastText.setText(trackInfoShoutcast);
            trackInfoShoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (trackInfoDividerView != null) {
            trackInfoDividerView.setVisibility(View.GONE);
          }
          if (trackInfoArtistDividerView != null) {
            trackInfoArtistDividerView.setVisibility(View.GONE);
          }
          if (trackInfoShoutcastText != null) {
            trackInfoShoutcastText.setVisibility(View.GONE);
          }
        }
        trackInfoDividerView = trackInfoView.findViewById(R.id.description_heading);
        trackInfoArtistDividerView = trackInfoView.findViewById(R.id.description_line);
        TextView trackInfoDescriptionText = (TextView) trackInfoView
          .findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (trackInfoDividerView != null) {
            trackInfoDividerView.setVisibility(View.VISIBLE);
          }
          if (trackInfoArtistDividerView != null) {
            trackInfoArtistDividerView.setVisibility(View.VISIBLE);
          }
          if (trackInfoDescriptionText != null) {
            trackInfoDescriptionText.setText(trackInfoDescription);
            trackInfoDescriptionText.setVisibility(View.VISIBLE);
            // Scrolling is posted so it runs after the dialog has laid out its content;
            // trackInfoScrollY is the offset saved before recreation, or 0 for a new result.
            final ScrollView scrollView = (ScrollView) trackInfoView
              .findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (trackInfoDividerView != null) {
            trackInfoDividerView.setVisibility(View.GONE);
          }
          if (trackInfoArtistDividerView != null) {
            trackInfoArtistDividerView.setVisibility(View.GONE);
          }
          if (trackInfoDescriptionText != null) {
            trackInfoDescriptionText.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == 3) {
      final AudioItem item1 = pendingItem;
      if (item1 != null) {
        if (item1.type.isLiveStream()) {
          // A live stream whose uri matches lastBadHtml skips the lookup and shows the dialog with
          // empty stream info at once.
          if (isNewMetadata(item1.uri)) {
            pendingItem = item1;
            StreamInfoTask2.ResultListener callback = new Audio100914StreamResultListener(this, item1);
            StreamInfoTask2 task = new StreamInfoTask2(callback);
            metadataTask = task;
            task.execute(new String[]{item1.uri});
            return;
          }
          showTrackInfo(item1, TrackInfo.empty());
          return;
        }
        pendingItem = item1;
        TrackInfoListener callback = new Audio100914TrackMetadataListener(this, item1);
        if (item1.isAsset()) {
          AssetInfoTask task = new AssetInfoTask(callback);
          metadataTask = task;
          try {
            String assetUri = item1.uri;
            String assetFolder = playlist != null ? playlist.folder : null;
            // Assets sit under the playlist folder when it is set: folder music with uri a.mp3
            // opens music/a.mp3, while a null or empty folder opens a.mp3.
            String assetPath = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + assetUri : assetUri;
            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
            return;
          } catch (IOException ioe) {
            // If the asset cannot be opened the lookup ends here; removal of the progress dialog
            // is posted so it runs after the current prepare call has returned.
            ioe.printStackTrace();
            metadataTask = null;
            pendingItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public void run() {
                  removeDialog(3);
                }
              });
            }
            return;
          }
        }
        StreamInfoTask task = new StreamInfoTask(callback);
        metadataTask = task;
        task.execute(new String[]{item1.uri});
        return;
      }
      // Without a pending item, such as after recreation with no saved lookup, the progress dialog
      // is removed instead of spinning.
      if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            removeDialog(3);
          }
        });
      }
    }
  }

  /**
   * Checks the shuffle and repeat submenu items that match the current modes before the menu
   * shows; OFF and any unlisted repeat mode check the off item.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu shuffleMenu = shuffleItem.getSubMenu();
      if (shuffleMenu != null) {
        MenuItem shuffleButton = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                                      ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (shuffleButton != null) {
          shuffleButton.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu repeatMenu = repeatItem.getSubMenu();
      if (repeatMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int id = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem repeatButton = repeatMenu.findItem(id);
        if (repeatButton != null) {
          repeatButton.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Request codes 1 to 3 are the ringtone type codes set by requestRingtonePermission; on a grant
   * the stored track gets that kind of sound. The pending request is cleared whatever the result,
   * including for codes passed to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    pendingPermissionCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * On returning to an expandable playlist, the manager's stored status decides: EXPANDED expands
   * again, SAVED reloads the saved file with a one-day age limit, and other statuses leave the
   * list as it is.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdHelper.reset();
      PlaylistStatus status = Audio100914_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Marks that state is being retained across a configuration change; onPause clears the mark.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Stores the dialog state and flags that onCreate restores. The scroll offset is read from the
   * live dialog only while it shows; otherwise TRACK_INFO_SCROLL_Y is absent and onCreate falls
   * back to 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
    }
    outState.putString(LAST_BAD7_HTML, lastBadHtml);
    outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds the audio service with the START action unless bound or a bind is outstanding, binds the
   * cache service, registers the three local receivers once each and refreshes the controls. The
   * matching unbinds and unregistrations happen in onStop.
   */
  @Override
  public void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent startIntent = new Intent("com.seltatix.indiafmradios.audio.action.START", null, this,
        AudioService.class);
      startIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
      bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheServiceBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      IntentFilter audioFilter = new IntentFilter("com.seltatix.indiafmradios.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.seltatix.indiafmradios.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.seltatix.indiafmradios.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.seltatix.indiafmradios.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter setRingtoneFilter = new IntentFilter("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET");
      setRingtoneFilter.addAction("com.seltatix.indiafmradios.SetRingtoneService.ERROR");
      setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter playlistFilter = new IntentFilter(
        "com.seltatix.indiafmradios.Audio100914.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction(
        "com.seltatix.indiafmradios.Audio100914.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction(
        "com.seltatix.indiafmradios.Audio100914.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction(
        "com.seltatix.indiafmradios.Audio100914.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.seltatix.indiafmradios.Audio100914.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(
          playlistManagerReceiver, playlistFilter);
      }
    }
    // Controls are refreshed at once from any existing service reference; if the bind has not
    // completed yet, onServiceConnected refreshes them again.
    updateSeekBar();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
   * cache pass, unbinds both services, unregisters the receivers and forgets cached views, so
   * onStart can redo all of it.
   */
  @Override
  public void onStop() {
    super.onStop();
    if (playlistExpandable && !Audio100914_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (serviceBound) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (cacheServiceBound) {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
    }
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Dropping the cached views makes the next updates look them up again after a restart.
    titleView = null;
    seekBar = null;

    // hideRefreshMenu collapses progress and clears any deferred request.
    hideRefreshMenu();
  }

  /**
   * A real toolbar color also paints the control bar; mix is passed to applyToolbarTheme, where -1
   * means derive the tints from the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int color, int mix) {
    if (color != -1) {
      toolbarColor = color;
      LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (controlLayout != null) {
        controlLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarTheme(mix);
  }

  /**
   * Left empty, so leaving the screen by Home has no effect here.
   */
  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Receiver for ringtone service broadcasts. No action is taken for them.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.seltatix.indiafmradios.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Receiver for playlist manager broadcasts.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * Applies playlist manager results. For LOADED and EXPANDED, the manager's current playlist
     * replaces the activity's, takes the stored shuffle and repeat modes, is aligned with the
     * service's current item, shown and, when allowed, handed to the service. LOADED also saves
     * the playlist and refreshes the seek bar; EXPANDED hides refresh progress. NOT_LOADED falls
     * back to expansion, and an ERROR with ERROR_EXPANDING hides progress.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      boolean startPlaying = true;
      String action = intent.getAction();
      if ("com.seltatix.indiafmradios.Audio100914.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // startPlaying is judged against the playlist in use before the swap: false without a
        // service or when the service holds a playlist that does not match; a service with no
        // playlist allows the handover.
        if (audioService == null
            || (audioService.getPlaylist() != null && !audioService.getPlaylist()
              .matches(playlist))) {
          startPlaying = false;
        }
        // The stored modes are read before the swap and then override whatever modes the loaded
        // playlist carries.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio100914_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncCurrentItem(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          savePlaylist();
          if (startPlaying) {
            // startPlaying is false whenever audioService is null, so the service is non-null
            // here.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updateSeekBar();
          if (audioService != null && isPlayingCurrentPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinkController != null) {
              blinkController.stop();
            }
          }
        }
      } else if ("com.seltatix.indiafmradios.Audio100914.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      } else if ("com.seltatix.indiafmradios.Audio100914.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if (audioService == null
            || (audioService.getPlaylist() != null && !audioService.getPlaylist()
              .matches(playlist))) {
          startPlaying = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio100914_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncCurrentItem(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (startPlaying) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        hideRefreshMenu();
      } else if ("com.seltatix.indiafmradios.Audio100914.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.seltatix.indiafmradios.Audio100914.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString = intent.getStringExtra("com.seltatix.indiafmradios.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // valueOf throws IllegalArgumentException for a status name that is not a PlaylistStatus
          // constant.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshMenu();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Receiver for audio cache service broadcasts.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Receiver for broadcasts from AudioService.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Updates the controls from AudioService broadcasts, ignoring every broadcast while
     * isPlayingCurrentPlaylist is false. A state change sets buttons, blinking and title per state
     * and then redraws the rows so each shows its current state; position changes move the bar;
     * now-playing text changes the title; errors show their message as the title.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      if ("com.seltatix.indiafmradios.broadcast.STATE_CHANGED".equals(action)) {
        String stateString = intent.getStringExtra("com.seltatix.indiafmradios.extra.STATE");
        intent.getIntExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
        // A null state extra makes valueOf throw NullPointerException, and an unknown name
        // IllegalArgumentException.
        switch (AudioService.PlaybackState.valueOf(stateString)) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            startBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);
            startBlinking();
            // After a stop a real title is blanked, while the no_track placeholder is kept.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            updateSeekBar();
            updatePlayPauseButtons(true);
            startBlinking();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkController != null) {
              blinkController.stop();
            }
            break;
          default:
            break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.seltatix.indiafmradios.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.seltatix.indiafmradios.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
      } else if ("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlaying = intent.getStringExtra("com.seltatix.indiafmradios.extra.NOW_PLAYING_TEXT");
        // Empty text becomes no_track; with the service stopped and a real title already shown,
        // the new text is replaced by an empty title.
        if (nowPlaying == null || nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.no_track);
        } else {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            nowPlaying = "";
          }
        }
        setTrackTitle(nowPlaying);
      } else if ("com.seltatix.indiafmradios.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.seltatix.indiafmradios.broadcast.ERROR".equals(action)) {
        String messageText = intent.getStringExtra("com.seltatix.indiafmradios.extra.ERROR_MESSAGE");
        if (messageText != null) {
          setTrackTitle(messageText);
        }
      }
    }
  }

  /**
   * Brings the cache states of the playlist's items in line with the files on disk
   * and with what the audio service is currently playing.
   */
  final class CacheSyncTask extends AsyncTask {
    /**
     * The activity the pass works on; it must be assigned before execute, because doInBackground
     * reads its playlist and both services.
     */
    Audio100914 activity;

    /**
     * Runs off the UI thread and returns whether any cache entry changed. With the service known
     * it corrects download flags, re-requests queued downloads when connected, marks stale playing
     * or streaming entries STOPPED and marks the service's current item STREAMING, PLAYING or
     * PAUSED. Without the service only the download flags are checked. Cancellation stops the loop
     * between items.
     */
    @Override
    protected final Object doInBackground(Object[] objects) {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      if (currentPlaylist != null && activity.audioCacheService != null) {
        // Network state is read once per pass, so every item is judged against the same snapshot.
        boolean wifi = NetworkState.isWifi();
        boolean connected = NetworkState.isConnected();
        if (activity.audioService != null) {
          boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
          // When the service plays another playlist, currentItem is AudioItem.empty();
          // isCurrentItem only counts below together with playingThisPlaylist.
          AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem()
            : AudioItem.empty();
          int size = activity.playlist.size();
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrentItem = item.isSameAs(currentItem);
              if (activity.audioCacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                if (cacheItem.downloaded) {
                  // A downloaded entry keeps its flag only while on Wi-Fi with the file present;
                  // for example, a present file checked when not on Wi-Fi loses the flag.
                  if (!(wifi && activity.isCachedFilePresent(cacheItem.fileName))) {
                    activity.audioCacheService.setItemFlag(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // An entry in state DOWNLOADED without the flag regains the flag when on Wi-Fi
                  // with the file present, and otherwise drops back to NONE.
                  if (wifi && activity.isCachedFilePresent(cacheItem.fileName)) {
                    activity.audioCacheService.setItemFlag(uri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued entries are requested again on any connection, but only for downloadable,
                // non-live items.
                if (connected && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.audioCacheService.requestDownload(item.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                           && (!playingThisPlaylist || !isCurrentItem)) {
                  // Entries still marked playing or streaming that are not the service's current
                  // item of this playlist are set to STOPPED.
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // Paused sets PAUSED; in any other service state the entry is left unchanged.
              if (playingThisPlaylist && isCurrentItem) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                  }
                  changed = true;
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without the audio service only the kept/downloaded flags can be checked.
          int size = activity.playlist.size();
          // continue skips setting changed for entries that are already consistent.
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (activity.audioCacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                if (cacheItem.downloaded) {
                  if (wifi && activity.isCachedFilePresent(cacheItem.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setItemFlag(uri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (wifi && activity.isCachedFilePresent(cacheItem.fileName)) {
                    activity.audioCacheService.setItemFlag(uri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService cacheService = activity.audioCacheService;
      }
      // The boolean is boxed to Boolean for the raw AsyncTask, and onPostExecute casts it back.
      return changed;
    }

    @Override
    protected final void onCancelled() {
    }

    /**
     * Runs on the UI thread; the rows are redrawn only when the pass finished uncancelled and
     * changed something.
     */
    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
