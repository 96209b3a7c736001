/*
 * Shows a playlist of audio tracks with player controls, and drives playback through a bound
 * AudioService. A bound AudioCacheService handles cached downloads, and the
 * Audio100955_PlaylistManager service saves, loads and expands the playlist. onStart binds both
 * services and registers three local broadcast receivers; onStop saves an expandable playlist,
 * cancels cache syncing, unbinds and unregisters, so the service fields are only dependable
 * between those calls. Player state comes back as broadcasts that AudioServiceReceiver turns into
 * seek bar, time, title and button updates, but only while the service's playlist matches the one
 * on screen. Playlist loads and expansions arrive through PlaylistManagerReceiver, which adopts
 * the manager's current playlist and reconciles it with the service.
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

/**
 * Implements the click listener for the player buttons and both PlaylistAdapter listener
 * interfaces, so the adapter built in refreshPlaylistAdapter can report row taps and context menu
 * creation back to this activity.
 */
public class Audio100955 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Name of the shared preferences file that holds the shuffle and repeat modes under
     * KEY_PLAYLIST_MODE and KEY_REPEAT_MODE. This file is separate from the per-activity
     * getPreferences file that saveListState and restoreListScrollPosition use for the scroll
     * position.
     */
    private static final String PREFERENCES_FILENAME = "com.seltatix.indiafmradios.AudioActivity";
    /**
     * Id given to every playlist built here through a PlaylistExpander. It is also sent with
     * cache-play requests, so the AudioService can be told which playlist a pending play belongs
     * to.
     */
    private static final String PLAYLIST_ID = "Audio100955/playlist_53";

    /**
     * File name passed to the playlist manager on every save, load and expand request, and inside
     * the load PendingIntent attached to cache-play requests.
     */
    private static final String PLAYLIST_STATE_FILENAME = "Audio100955_playlist.json";
    /**
     * Cache record file handed to audioCacheService.loadAndMerge each time the cache service
     * connects.
     */
    private static final String CACHE_FILENAME = "Audio100955_cache.dat";

    /**
     * Managed dialog ids shared by showDialog, onCreateDialog and onPrepareDialog. Preparing
     * ID_GET_TRACK_INFO_DIALOG starts the metadata fetch; ID_TRACK_INFO_DIALOG shows what the
     * fetch found.
     */
    private final static int ID_TRACK_INFO_DIALOG = 2;
    private final static int ID_GET_TRACK_INFO_DIALOG = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult resumes a pending
     * ringtone-type action only when this code comes back.
     */
    private static final int ENABLE_PERMISSION = 50;
    /**
     * Sent as the PLAYER_TYPE extra on start, play and cache-play intents to the AudioService.
     */
    private static final int PRIMARY_FORMAT = 0;

    /*
     * Context menu groups
     */

    private static final int GROUP_RINGTONE_MENU = 1;
    /**
     * onContextItemSelected switches on each menu item's group id, while the item id carries the
     * playlist position the menu was opened for. onCreateItemContextMenu only adds the track info,
     * ringtone, notification, alarm and share groups; the other groups are handled if they arrive
     * with an item.
     */
    private static final int GROUP_NOTIFICATION_MENU = 2;
    private static final int GROUP_ALARM_MENU = 3;
    private static final int GROUP_SHARE_MENU = 4;
    private static final int GROUP_TRACK_INFO_MENU = 6;
    private static final int GROUP_CACHE_PLAY_MENU = 11;
    private static final int GROUP_CACHE_DOWNLOAD_MENU = 12;
    private static final int GROUP_CACHE_CANCEL_MENU = 13;
    private static final int GROUP_PLAY_MENU = 14;
    private static final int GROUP_PLAY_TRACK_MENU = 15;
    private static final int GROUP_PLAYER_MENU = 16;
    private static final int GROUP_STOP_MENU = 17;
    private static final int GROUP_RESET_MENU = 18;
    private static final int GROUP_CACHE_DELETE_MENU = 19;

    /*
     * Permission request codes
     */

    private static final int RINGTONE_SETTING = 1;
    /**
     * These values serve both as pendingPermissionCode and as the requestPermissions request code,
     * so onRequestPermissionsResult can map each result back to RingtoneManager.TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private static final int NOTIFICATION_SETTING = 2;
    private static final int ALARM_SETTING = 3;

    /*
     * Activity/ParentActivity pattern
     */

    private static boolean enabled = true;
    /**
     * Static, so it is shared by every instance of this activity; isParentReachable passes it this
     * activity and the "material" key.
     */
    private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();

    /*
     * App label id and toolbar color
     */

    int appNameId = -1;
    /**
     * Taken from onToolbarSwatchReady when that swatch supplies a colour, and painted as the
     * background of the music controls.
     */
    private int toolbarColor;

    /*
     * Activity state
     */

    private String statusText;
    /**
     * Rotation of the default display recorded at the end of onCreate; it stays -1 if no display
     * is returned.
     */
    private int displayRotation = -1;

    /*
     * LocalBroadcastManager and BroadcastReceivers
     */

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Each receiver is non-null exactly while it is registered. onStart creates and registers any
     * that are null, and onStop unregisters them and sets them back to null, so a start never
     * registers a receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /*
     * AudioService
     */

    private AudioService audioService;
    /**
     * serviceBound follows the AudioService connection callbacks and onStop. bindRequested stops
     * onStart from issuing a second bind while one is pending, for example after a rotation, and
     * onStop clears it when it unbinds.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /*
     * AudioCacheService
     */

    private AudioCacheService audioCacheService;
    /**
     * Set in cacheServiceConnection and cleared on disconnect or in onStop; onStart binds the
     * cache service whenever this is false.
     */
    private boolean cacheServiceBound;

    /*
     * Cache syncronization task
     */

    private CacheSyncTask cacheSyncTask;

    /*
     * Track info dialog state
     */

    private View trackInfoView;
    /**
     * The track info fields are written by onSaveInstanceState and read back in onCreate, so an
     * open track info dialog can be refilled after recreation. onPrepareDialog renders them, and
     * trackInfoScrollY restores the description's scroll offset.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * pendingTrackInfoItem holds the item whose info is being fetched and is saved under
     * "GettingTrackInfo". trackInfoTask is the running fetch; it is cancelled when the progress
     * dialog is cancelled or the activity is destroyed.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * A live stream's info is fetched only when its uri differs from this value, as checked by
     * isNewBadHtml. It is volatile because it may be read across threads, and it is saved and
     * restored under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /*
     * Playlist state
     */

    private boolean autoPlayOnStart;
    /**
     * Consumed once, by whichever of onServiceConnected and refreshPlaylistAdapter first has both
     * a playlist and a service. -1 in autoPlayTrack means no track was requested by the launch
     * intent.
     */
    private int autoPlayTrack = -1;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * True when the track resources need expanding by the playlist manager. It selects between a
     * service round trip and building the list directly in onCreate, and it gates the save in
     * onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;

    /*
     * Options/Action Menu items
     */

    private boolean ringtoneMenuEnabled = false;
    /**
     * With ringtone, notification and alarm off, onCreateItemContextMenu leaves those entries out
     * and onContextItemSelected ignores their groups. Share is on both in the context menu and,
     * through shareMenuVisible, in the toolbar.
     */
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * needRefreshAction keeps the refresh entry in the options menu. refreshMenuItem holds that
     * entry so its action view can be expanded as a progress indicator.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress that arrived before the options menu existed;
     * onCreateOptionsMenu replays it. Saved across recreation.
     */
    private boolean startProgressWhenReady;

    /*
     * UI state
     */

    protected RecyclerView recyclerView;
    /**
     * Shared with saveListState and restoreListScrollPosition, which read and set the first
     * visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The list on screen. It can be replaced by the playlist manager's current playlist or by the
     * service's own instance when the two match.
     */
    private Playlist playlist;
    private LoadTask loadTask;

    /**
     * Cached view lookups. onStop nulls seekBar and titleView, and the setters look them up again
     * lazily.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Remember which setting and which row are waiting on a permission, so asynchronous dialog and
     * permission results can finish the action. -1 means nothing is pending, and every outcome
     * resets both fields.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single toast is reused by showToast, so a new message replaces the one on screen instead
     * of queuing behind it.
     */
    private Toast toast = null;

    /**
     * Default tints until applyThemeColors replaces them from the toolbar theme or the toolbar
     * swatch colour.
     */
    private int primaryTint = 0xdfffffff;
    private int secondaryTint = 0xdfffffff;

    /**
     * Created with the activity on the UI thread. Fetch callbacks and onPrepareDialog post dialog
     * changes to it, so a dialog swap runs after the current callback returns.
     */
    private final Handler handler = new Handler();

    /**
     * The task which asynchronously synchronizes cache items with the
     * currently display playlist.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * doInBackground reads the playlist and both services through this reference, so it must
         * be set before execute().
         */
        Audio100955 activity;

        /**
         * Runs on a background thread. For each item of the shown playlist it reconciles the cache
         * record with storage and with the player, and it returns true if any record changed so
         * onPostExecute can redraw the list. Cancellation is checked before each item, so a
         * cancelled run stops partway with the changes made so far kept.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Storage and mobile connectivity are sampled once, before the loop, so a change
                // during the run is only seen on the next run.
                boolean storageReady = NetworkState.isStorageAvailable();
                boolean hasMobile = NetworkState.isMobileConnected();

                if (activity.audioService != null) {
                    // Here if we have an audioService we can check for play state
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int max = activity.playlist.size();
                    for (int i = 0; i < max; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // sameTrack only counts together with isCurrentPlaylist in the checks
                            // below, so a row is never treated as the playing track for another
                            // playlist.
                            boolean sameTrack = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    // A flagged record stays flagged only while the cache storage can be used
                                    // and its cached file still exists. Losing either one clears
                                    // the flag.
                                    if (!storageReady || !Audio100955.isCachedFile(activity, cacheItem.fileName)) {
                                        // Cached item is missing
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    // A finished download that was never flagged is flagged when
                                    // its file is present. Otherwise it is reset to NONE
                                    // so it can be queued again.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // Cached item is downloaded but not flagged
                                        if (storageReady && Audio100955.isCachedFile(activity, cacheItem.fileName)) {
                                            // Flag downloaded cached item
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            // Reset status so item can be downloaded again
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued downloads start only while isMobileConnected reports
                                // true, and never for uncacheable items or live streams; otherwise
                                // they stay QUEUED for a later run.
                                if (hasMobile && state == CacheItem.CacheState.QUEUED) {
                                    // Item is queued for download, start downloading it now
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // Item is in played status
                                    if (!isCurrentPlaylist || !sameTrack) {
                                        // Other playlist is active or other track is current, update status
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // This step runs whether or not the cache service already had a record
                            // for the uri. The playing row gets STREAMING or PLAYING from the
                            // service's streaming state, or PAUSED; a stopped player sets nothing
                            // here.
                            if (isCurrentPlaylist && sameTrack) {
                                // Handle case of current cached item
                                if (activity.audioService.isPlaying()) {
                                    // Show if streaming or playing cached track
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    // Set on every run while the current track plays, so the list
                                    // is redrawn each time the task runs during playback.
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Here if we have no audioService so we can check item status
                    int max = activity.playlist.size();
                    // Without a service, only the flag and downloaded-state repair from the branch
                    // above is done. Queued downloads and play statuses are left alone, because
                    // nothing says what is playing.
                    for (int i = 0; i < max; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!storageReady || !Audio100955.isCachedFile(activity, cacheItem.fileName)) {
                                        // Cached item is missing
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // Cached item is downloaded
                                        if (storageReady && Audio100955.isCachedFile(activity, cacheItem.fileName)) {
                                            // WiFi is on cached item exists, flag downloaded cached item
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            // Reset status so item can be downloaded again
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Autoboxed to a Boolean; onPostExecute casts it back.
            return changed;
        }

        /**
         * Changes already written to the cache service stay in place; only the list redraw is
         * skipped, since AsyncTask calls this instead of onPostExecute.
         */
        @Override
        protected final void onCancelled() {
            // Do nothing
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The cast is sound because doInBackground always returns a Boolean. The adapter is
            // redrawn only for a run that changed something and was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    // Blinks the current time while playback is paused
    private Blinker titleBlinker =
            new Blinker(new Runnable() {
                // Each tick shows the time if blinkVisible is set and then flips it. blinkVisible
                // starts false, so the first tick hides the time, the second shows it, and so on;
                // the tick interval belongs to Blinker.
                public final void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Phase of the blink, read and flipped only by the runnable above.
     */
    private boolean blinkVisible = false;

    /*
     * Monitor AudioServices state changes and update our UI accordingly
     */

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is dropped unless the service's playlist matches the one shown, so
         * playback started from another playlist never moves these controls. Each handled action
         * updates only the parts of the screen it names.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // Ignore message
            } else if ("com.seltatix.indiafmradios.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.seltatix.indiafmradios.extra.STATE");
                intent.getIntExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlaybackState constant;
                // Enum.valueOf throws for any other name or for null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // A new track starts clean: title from the service, pause button shown,
                    // blinking stopped, and the seek bar and current time reset to zero.
                    case Preparing:
                        if (audioService != null) { setTrackTitle(audioService.getNowPlayingText());}
                        updatePlayPauseButtons(true);
                        hideTrackInfoProgress();
                        if (seekBar != null) { seekBar.setProgress(0); }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        hideTrackInfoProgress();
                        break;
                    // Blinking starts here and continues until hideTrackInfoProgress stops it on
                    // Preparing, Playing or Stopped, or when the controls fall back to the idle
                    // state.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) { titleBlinker.start(); }
                        break;
                    // The seek bar is looked up again because onStop sets it to null. The title is
                    // cleared only if it shows something other than the no_track text, so a stale
                    // track name goes but the no-track message stays.
                    case Stopped:
                        if (seekBar == null) { seekBar = (SeekBar)findViewById(R.id.seekbar); }
                        if (seekBar != null) { seekBar.setProgress(0); }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        hideTrackInfoProgress();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so per-row play state follows the
                // player. recyclerView is set in onCreate and is used here without a null check.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.seltatix.indiafmradios.broadcast.POSITION_CHANGED".equals(action)) {
                // Update seekBar and current time
                if (seekBar != null) {
                    // A missing extra is read as 0, which shows "0:00".
                    int seekPosition = intent.getIntExtra("com.seltatix.indiafmradios.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.seltatix.indiafmradios.extra.NOW_PLAYING_TEXT");
                // A missing or empty now-playing text falls back to the no_track string.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // Is playback stopped?
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        // If playback is stopped, and we have previously had a text
                        // then make the background text blank.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.seltatix.indiafmradios.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes need no handling here
            } else if ("com.seltatix.indiafmradios.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title unchanged.
                String msg = intent.getStringExtra("com.seltatix.indiafmradios.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /*
     * Monitor CacheServices state changes
     */

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /*
     * Monitor PlaylistManager service operations
     */

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED both adopt the manager's current playlist while keeping the stored
         * repeat and shuffle modes. LOADED also saves the list and refreshes the player, while
         * EXPANDED hides the refresh progress. NOT_LOADED triggers an expansion, so a missing or
         * too-old saved list is rebuilt from the track resources.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.seltatix.indiafmradios.Audio100955.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the one that was shown. A connected service with no playlist counts as
                // current and receives the new list below.
                boolean isCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The modes are read before the swap; getRepeatMode and getShuffleMode fall back
                // to the playlist only when no preferences object is available.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio100955_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Aligns the new list's current index and player state with the service before
                    // the adapter redraws it.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the adopted list back through the manager to PLAYLIST_STATE_FILENAME.
                    savePlaylist();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    // refreshPlayerUi does not start the blinker, so a paused track on this list
                    // needs it restarted here.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.seltatix.indiafmradios.Audio100955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist...
                expandPlaylist();
            } else if ("com.seltatix.indiafmradios.Audio100955.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio100955_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh progress is hidden even when the manager has no current playlist, so
                // an expansion that produced nothing does not leave the spinner running.
                hideRefreshMenuItem();
            } else if ("com.seltatix.indiafmradios.Audio100955.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.seltatix.indiafmradios.Audio100955.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING acts,
                // by hiding the refresh progress; other errors are ignored.
                String s = intent.getStringExtra("com.seltatix.indiafmradios.PlaylistManager.extra.STATUS");
                if (s != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshMenuItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /*
     * Monitor SetRingtoneService actions
     */

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Both ringtone-service results are received, but neither changes the screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone was set
            } else if ("com.seltatix.indiafmradios.SetRingtoneService.ERROR".equals(action)) {
                // Ringtone could not be set
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return  getString(R.string.Audio100955_activity_title);
    }

    /**
     * Lower-cases the type and appends the suffix, giving "audio_event".
     */
    private static String buildAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Reachability is decided by the shared static helper using the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Layout for the screen; onCreate looks up its views by id afterwards.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the controls and list, restores track info and menu state from a saved bundle,
     * decides on autoplay, and starts or builds the playlist. Services are bound only in onStart,
     * so audioService is normally null here and any autoplay waits for onServiceConnected or
     * refreshPlaylistAdapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio100955_activity_title);

        // Bind UI
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // setInflatedId(View.NO_ID) lets the inflated controls keep the id from their own layout.
        // If inflation yields nothing, the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View musicControls = stub.inflate();
            if (musicControls == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached because updatePlayPauseButtons toggles them often.
        // Every control that is found routes its clicks to onClick.
        if (playButton == null) { playButton = (ImageButton)findViewById(R.id.play); }
        if (playButton != null) { playButton.setOnClickListener(this); }
        if (pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
        if (pauseButton != null) { pauseButton.setOnClickListener(this); }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) { button.setOnClickListener(this); }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) { button.setOnClickListener(this); }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) { button.setOnClickListener(this); }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) { button.setOnClickListener(this); }

        // The receivers, playTrackAt and refreshPlayerUi use recyclerView without null checks, so
        // the layout must provide it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Row additions and removals never change the RecyclerView's own size, which lets it skip
        // a relayout of itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means unset; the app label's id is then taken from AppInfo.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean needRefresh = false;

        // Only present after recreation. A visible track info dialog or a pending fetch marks
        // needRefresh, which later forces a fresh playlist load with maxAge 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            if (showingTrackInfo) {
                needRefresh = true;
            }
            // Keys here must match those written in onSaveInstanceState, including "LastBad7Html"
            // as spelled.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                needRefresh = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title back on screen before the service reports anything.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // A requested track is only read on a fresh launch, so recreation after a rotation
            // does not start it again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Start-of-list autoplay applies only to a fresh launch that did not come from the
        // notification.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // Determine if there is already task doing work and don't start your own
        if (!Audio100955_PlaylistManager.isLoading(this)) {
            // Decided from the track types and files arrays. When true the list comes from the
            // manager; otherwise it is built here synchronously.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio100955_track_types, R.array.Audio100955_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the saved playlist, accepting one up to a day old
                int maxAge = showingTrackInfo || needRefresh ? 0 : 24 * 60 * 60 * 1000; // milli-secs
                // With no dialog open and no fetch pending, maxAge is 24 × 60 × 60 × 1000 =
                // 86,400,000 ms; otherwise it is 0.
                loadPlaylistWithMaxAge(maxAge);
            } else {
                // Non-expandable tracks are built straight from the resource arrays with the
                // stored modes, and the adapter is set at once without a manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = PLAYLIST_ID;
                Playlist.PlaylistExpander configured = expander.addTracks(this, R.array.Audio100955_track_files,
                        R.array.Audio100955_track_titles, R.array.Audio100955_track_descriptions,
                        R.array.Audio100955_track_types);
                configured.expandMode = Playlist.ExpandMode.AUTOMATIC;
                configured.shuffleMode = getShuffleMode();
                configured.repeatMode = getRepeatMode();
                configured.ownerClassName = getClass().getName();
                playlist = configured.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Check for refresh
            if (savedInstanceState == null) {
                // After recreation the restored value of needRefreshAction is kept; it is only
                // recomputed on a fresh launch.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio100955_track_types, R.array.Audio100955_track_files);
                needRefreshAction = playlistExpandable;
            }
            // When the manager is still expanding, progress is requested now. If the options menu
            // does not exist yet, startProgressWhenReady defers it.
            if (Audio100955_PlaylistManager.isExpanding(this)) {
                showRefreshMenuItem();
            }
        }

        // Volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ad
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the tint from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * A delayed ad load refills the same content ad container used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Builds the share text for an item, always wrapped in the listening_to string. The
     * parentheses hold album, artist and year in that order, skipping empty ones. For example,
     * title "Song", album "LP", no artist and year "1999" give "Song (LP, 1999)". Stream items
     * get their uri appended after a space. An item with no title uses its uri alone, and a null
     * item gives an empty argument.
     */
    private String buildTrackLabel(AudioItem item) {
        // Builds the label with plain string concatenation; an empty s still goes through the
        // listening_to format.
        String s = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                // Holds item.year, which fills the last slot inside the parentheses.
                String description = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDescription = description != null && description.length() > 0;
                if (hasAlbum || hasArtist || hasDescription) {
                    s = title + " (";
                    if (hasAlbum) {
                        s += album;
                        if (hasArtist) {
                            s += ", ";
                            s += artist;
                        }
                        if (hasDescription) {
                            s += ", ";
                            s += description;
                        }
                    } else if (hasArtist) {
                        s += artist;
                        if (hasDescription) {
                            s += ", ";
                            s += description;
                        }
                    } else {
                        if (hasDescription) {
                            s += description;
                        }
                    }
                    s += ")";
                } else {
                    s = title;
                }
                if (item.isStreamable()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    s = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, s);
    }

    /**
     * These are managed dialogs: the Activity creates each id once and caches it until
     * removeDialog, while onPrepareDialog runs on every showDialog. That is why the progress
     * dialog is removed after each fetch, so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder;

        switch(id) {
            case ID_TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                dialog = builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                // Both OK and cancel clear showingTrackInfo, so a dismissed dialog
                                // is not reopened after recreation.
                                public void onClick(DialogInterface dialog, int id) {
                                    showingTrackInfo = false;
                                }
                            })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case ID_GET_TRACK_INFO_DIALOG:
                // Cancelling the progress dialog stops the running fetch, drops the pending item
                // and removes the dialog. Without a running task it does nothing further.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(ID_GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For the info dialog, fills each section from the trackInfo fields. For the progress dialog,
     * starts the fetch that fits the item: StreamInfoTask2 for live streams, AssetInfoTask for
     * bundled assets, and StreamInfoTask for other uris. Results come back through listeners that
     * remove the progress dialog and show the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == ID_TRACK_INFO_DIALOG && showingTrackInfo && trackInfoView != null) {
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty or missing title shows the track_has_no_title text.
                String s = (trackInfoTitle == null || trackInfoTitle.length() == 0) ?
                        getString(R.string.track_has_no_title) :
                        trackInfoTitle;
                titleText.setText(s);
            }
            View   heading = trackInfoView.findViewById(R.id.artist_heading);
            View   line = trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Each optional section hides its heading, divider line and text together when its
            // value is empty, so no blank section appears. Album, year, shoutcast and description
            // below follow the same pattern.
            if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear == null || trackInfoYear.length() == 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            // The shoutcast section is only filled by fillTrackInfo for live streams with real
            // stream info; file metadata sets it empty.
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the dialog has laid out the
                    // description. It is restored only when a description is shown.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == ID_GET_TRACK_INFO_DIALOG) {
            // Copied into a final local so the listener and the posted runnables use the same item
            // even if the field is later cleared.
            final AudioItem pendingItem = pendingTrackInfoItem;
            if (pendingItem != null) {
                if (pendingItem.type.isLiveStream()) {
                    // When the stream's uri equals lastBadHtml, or is null, no network fetch is
                    // made and the dialog shows only the item's title and description.
                    if (isNewBadHtml(pendingItem.uri)) {
                        pendingTrackInfoItem = pendingItem;
                        // Here to get live info
                        StreamInfoTask2.ResultListener listener = new TrackResultListener(this, pendingItem);
                        StreamInfoTask2 liveTask = new StreamInfoTask2(listener);
                        trackInfoTask = liveTask;
                        liveTask.execute(new String[]{pendingItem.uri});
                    } else {
                        showTrackInfo(pendingItem, TrackInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = pendingItem;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackMetadata metadata) {
                            // A file's tags: the item's own title and description with the tags'
                            // artist, album and year (blank when none could be read).
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(ID_GET_TRACK_INFO_DIALOG);
                            trackInfoTitle = pendingItem.title;
                            trackInfoArtist = (metadata != null) ? metadata.artist : "";
                            trackInfoAlbum = (metadata != null) ? metadata.album : "";
                            trackInfoYear = (metadata != null) ? metadata.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = pendingItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(ID_TRACK_INFO_DIALOG);
                        }
                    };
                    // Assets are read through an AssetFileDescriptor; other files are queried by
                    // uri.
                    if (pendingItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                            try {
                                String uri = pendingItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder is prefixed to the asset name; for
                                // example, folder "music" and uri "a.mp3" give "music/a.mp3".
                                String path = folder != null && !"".equals(folder) ?
                                        folder + "/" + uri :
                                        uri;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(ID_GET_TRACK_INFO_DIALOG);
                                            fillTrackInfo(pendingItem, TrackInfo.empty());
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(ID_TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                    } else {
                        // Non-asset files are tagged by fetching from their uri.
                        StreamInfoTask metadataTask = new StreamInfoTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{pendingItem.uri});
                    }
                }
            } else {
                // Reached when nothing is pending, for example after the fetch was cancelled; the
                // progress dialog is removed once preparation is done.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(ID_GET_TRACK_INFO_DIALOG);
                        }
                    });
                }
            }
        }
    }

    /**
     * Polls the service position once a second and reschedules itself only while the service
     * reports playing. A position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Class handles service binding callback methods for the bound service between this Activity
     * and the AudioService which is playing audio.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // The binder is cast to ServiceBinder and the service taken from its serviceRef, so the
        // bound service must return that binder type. The connection refreshes the player, then
        // reconciles playlists and runs any pending autoplay once.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder owner = (ServiceBinder)service;
            audioService = (AudioService)owner.serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            // If playlist is paused then start the blinker
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    // An empty service takes this screen's list. A service already holding a
                    // matching list wins, and both the field and the adapter switch to its
                    // instance, so selection stays in sync between them.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        // Set the playlist
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setPlayOnStart(false);
                    } else {
                        // Only synchronize playlist if we were looking at the current playlist
                        if (playlist.matches(servicePlaylist)) {
                            // This keeps the activity and service list item selected in sync
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setPlayOnStart(false);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                               ((PlaylistAdapter)adapter).setPlaylist(servicePlaylist);
                            }
                        }
                    }
                }

                // A track number from the launch intent wins over start-of-list autoplay. Both
                // flags are cleared after use, so rebinding does not start playback again. As in
                // refreshPlaylistAdapter, autoplay fires only when the service is stopped, or is
                // paused on another playlist.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else {
                    if (autoPlayOnStart) {
                        if (canAutoPlay) {
                            playTrackAt(0);
                        }
                        autoPlayOnStart = false;
                    }
                }
            }
            // Indicators are redrawn now that getRepeatMode and getShuffleMode can fall back to
            // the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared here; the audioService field is kept until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * This match guards most service-driven UI, including the receiver, the buttons, the seek bar
     * and prev/next.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Sets the cache service's current file name, then loads this screen's cache records
        // through loadAndMerge.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder owner = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)owner.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.loadAndMerge(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            loadTask = null;
        }
    };

    /**
     * An argument of -1 means the primary tint comes from the toolbar theme's text colour, when
     * that theme resolves; any other value is used as given. The secondary tint comes from the
     * theme's secondary colour given the primary.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor != -1) {
            primaryTint = primaryColor;
        } else {
            // Apply theme...
            int ct = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (ct != 0) {
                primaryTint = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, ct));
            }
        }
        // secondaryTint starts equal to primaryTint, so it stays the same when no toolbar theme
        // resolves.
        secondaryTint = primaryTint;
        int ct = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (ct != 0) {
            secondaryTint = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, ct), primaryTint);
        }

        // Playback controls and time texts get the primary tint. The shuffle and repeat indicators
        // get the secondary tint, which the indicator updaters replace with the primary tint while
        // a mode is on.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) { imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN); }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) { imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN); }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) { textView.setTextColor(primaryTint); }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) { textView.setTextColor(primaryTint); }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) { imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN); }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) { imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN); }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) { imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN); }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) { imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN); }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) { textView.setTextColor(primaryTint); }
    }

    /**
     * The controls' background changes only when unselectedColor is not -1, but the tints are
     * always reapplied from color.
     */
    @Override
    protected void onToolbarSwatchReady(int unselectedColor, int color) {
        if (unselectedColor != -1) {
            toolbarColor = unselectedColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(color);
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid row, not a live
     * stream, and telephony only for TYPE_RINGTONE. Each failure shows its own toast. The work
     * itself is done by SetRingtoneService.
     */
    private void setRingtoneForItem(int position, int type) {
        boolean hasExternal = isExternalStorageMounted();
        if (!hasExternal) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                    // Create the service with parameters
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    // The item, the playlist folder and the ringtone type are passed as extras for
                    // the service to use.
                    ringtoneIntent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringtoneIntent);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used here have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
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
     * Called when a playlist item is tapped; plays the track at that position.
     */
    @Override
    public final void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        // Log the play event
        buildAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio100955");
    }

    /**
     * Each item is added with the row position as its item id, which onContextItemSelected reads
     * back. An invalid index adds nothing. A null item still gets a generic header but no track
     * info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            // Index is valid
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(GROUP_TRACK_INFO_MENU, position, Menu.NONE,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs telephony, matching the check in
                // setRingtoneForItem.
                if (ringtoneMenuEnabled && hasTelephony()) {
                    menu.add(GROUP_RINGTONE_MENU, position, Menu.NONE,
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(GROUP_NOTIFICATION_MENU, position, Menu.NONE,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(GROUP_ALARM_MENU, position, Menu.NONE,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(GROUP_SHARE_MENU, position, Menu.NONE,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * The pending setting and row are recorded first, so the rationale dialog and the permission
     * callback can finish the action. With the permission already granted, the action runs at once
     * and the record is cleared.
     */
    private void requestStoragePermissionForSetting(int setting, int index) {
        pendingPermissionCode = setting;
        pendingTrackIndex = index;
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is pendingPermissionCode, which
                                        // onRequestPermissionsResult maps back to a ringtone type.
                                        ActivityCompat.requestPermissions(Audio100955.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;

                                    default:
                                        pendingPermissionCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Request the permission. The result will be received in onRequestPermissionResult()
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        setting);
            }
        } else {
            // Complete the bypassed permission action
            switch (setting) {
                case RINGTONE_SETTING: {
                    setRingtoneForItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case NOTIFICATION_SETTING: {
                    setRingtoneForItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case ALARM_SETTING: {
                    setRingtoneForItem(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // Remove all memory of the request
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Before Android M there is no system write permission to ask for, so this returns true.
     */
    private boolean canWriteSettings() {
        boolean gotPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                gotPermission = false;
            }
        }
        return gotPermission;
    }

    /**
     * Sends the user to the system write-settings screen for this package. The answer comes back
     * through onActivityResult with ENABLE_PERMISSION; declining or cancelling clears the pending
     * action.
     */
    private void requestWriteSettingsPermission(final int setting, final int index) {
        pendingPermissionCode = setting;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.seltatix.indiafmradios"));
                            startActivityForResult(intent, Audio100955.ENABLE_PERMISSION);
                            break;

                        default:
                            pendingPermissionCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Receives the result of the write settings screen
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the write-settings screen, a granted permission continues into the storage
        // permission step with the remembered setting and row. The full chain is write settings,
        // then storage, then setRingtoneForItem.
        switch (requestCode) {
            case ENABLE_PERMISSION: {
                if (canWriteSettings()) {
                    if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                        requestStoragePermissionForSetting(pendingPermissionCode, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Receives the result of the file save permission request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code only names the setting, so the row comes from pendingTrackIndex. A
        // denied or empty result does nothing.
        switch (requestCode) {
            case RINGTONE_SETTING: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_SETTING: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_SETTING: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared after every outcome, including codes handed to the superclass.
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The item id is the row position. An id of -1, such as an item added without a position, goes
     * to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case GROUP_RINGTONE_MENU: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForSetting(RINGTONE_SETTING, position);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_SETTING, position);
                    }
                }
                break;
            }
            case GROUP_NOTIFICATION_MENU: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForSetting(NOTIFICATION_SETTING, position);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_SETTING, position);
                    }
                }
                break;
            }
            case GROUP_ALARM_MENU: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForSetting(ALARM_SETTING, position);
                    } else {
                        requestWriteSettingsPermission(ALARM_SETTING, position);
                    }
                }
                break;
            }
            case GROUP_SHARE_MENU: {
                // Share text comes from buildTrackLabel, or from the app name if that text is
                // empty. A missing item or playlist shows a toast instead.
                Intent shareIntent = null;
                if (shareMenuEnabled) {
                    Playlist playlist = this.playlist;
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            // Build the message
                            String text = buildTrackLabel(item1);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            case GROUP_TRACK_INFO_MENU: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        // Only records the item; preparing the progress dialog starts the actual
                        // fetch.
                        pendingTrackInfoItem = trackItem;
                        showDialog(ID_GET_TRACK_INFO_DIALOG);
                    }
                }
                break;
            }

            case GROUP_CACHE_PLAY_MENU: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, so
                        // PendingIntents whose intents match are not merged or reused by the
                        // system.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String statusText = trackItem.title;
                        Intent next = new Intent("com.seltatix.indiafmradios.audio.action.PLAY", null,
                                this, AudioService.class);
                        next.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", position);
                        next.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", PRIMARY_FORMAT);
                        if (playlist != null) {
                            next.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_ID", playlist.id);
                        }
                        next.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_MANAGER_PREFIX",
                                      Audio100955_PlaylistManager.getActionPrefix());
                        // We want to allow our service to set status for this operation
                        if (statusText != null && !statusText.isEmpty()) {
                            next.putExtra("com.seltatix.indiafmradios.extra.TITLE", statusText);
                        }
                        // The load PendingIntent lets the AudioService have the playlist manager
                        // reload this playlist from PLAYLIST_STATE_FILENAME when it plays the
                        // cached track.
                        Intent load = Audio100955_PlaylistManager.createLoadIntent(this, PLAYLIST_STATE_FILENAME);
                        next.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), load, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, next, 0);

                        if (autoplayIntent != null) {

                            // A bound cache service is called directly. Otherwise the service is
                            // started with a DOWNLOAD intent that carries the same autoplay
                            // PendingIntent.
                            if (audioCacheService != null) {

                                // Download this track, but call back with the autoplay pendingIntent
                                // so that we can immediately play the track.
                                audioCacheService.download(trackItem.uri, false, true, autoplayIntent);

                            } else {

                                // Start the AudioCacheService with a download request that
                                // autoplays through the pendingIntent.
                                Intent next2 = new Intent("com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                next2.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", trackItem.uri);
                                next2.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY", true);
                                next2.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(next2);

                            }
                            // Log the play event
                            buildAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio100955");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case GROUP_CACHE_DOWNLOAD_MENU: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                        // Download, like delete below, works whether or not the cache service is
                        // bound, starting it with an intent when it is not; cancel needs the bound
                        // service.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.requestDownload(trackItem.uri);
                        }
                    }
                }
                break;
            }

            case GROUP_CACHE_CANCEL_MENU: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            }

            case GROUP_CACHE_DELETE_MENU: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(trackItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", trackItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }

            // Pause is sent only when the service is on this playlist and the row is playable.
            case GROUP_PLAYER_MENU: {
                boolean canPause = false;
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) &&
                        playlist.isPlayableAt(position)) {
                    canPause = true;
                }
                if (canPause) {
                    audioService.startIndex = 0;
                    audioService.setPlayOnStart(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }

            case GROUP_PLAY_MENU:
            case GROUP_PLAY_TRACK_MENU: {
                playTrackAt(position);
                // Log the play event
                buildAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio100955");
                break;
            }

            case GROUP_STOP_MENU: {
                boolean canStop = false;
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isPlayableAt(position)) {
                    canStop = true;
                }
                if (canStop) {
                    audioService.startIndex = 0;
                    audioService.setPlayOnStart(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            case GROUP_RESET_MENU: {
                if (audioService != null && playlist != null) {
                    // On this playlist, the player is rewound to 0 and the row's stored progress
                    // reset. For another playlist only the stored progress is reset, and only when
                    // the cache service is bound.
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayableAt(position)) {
                        audioService.startIndex = 0;
                        audioService.setPlayOnStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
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

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports true, even when its checks skip the action.
        return true;
    }

    /**
     * Play hands the shown list to the service and plays its current index, or 0 without a list.
     * Prev and next send commands to the service when it plays this list, and otherwise only move
     * the local selection. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a
     * toast for each.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                playIntent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", playlist != null ?
                                playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", PRIMARY_FORMAT);
                startService(playIntent);
                // Log the play event
                buildAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio100955");
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch(repeatMode) {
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
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());
                startService(prevIntent);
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
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(stopIntent);
            }
        }
    }

    /*
     * Save the last position of the recyclerView and it's selected items
     */

    private void saveListState() {
        // Stores the first fully visible row, or 0 when none is, along with the player state name
        // and current index. commit() writes synchronously, so the data is on disk before the
        // activity pauses.
        if (layoutManager != null ) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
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
     * Only expandable playlists are checked. An EXPANDED status triggers a new expansion, and
     * SAVED reloads a list less than 86,400,000 ms old; any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            // Check the status and expand if needed
            PlaylistStatus status = Audio100955_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist if it is less than 24 hours old
                loadPlaylistWithMaxAge(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Runs on every start, matched by onStop. It binds the AudioService with a START intent and
     * BIND_AUTO_CREATE, so the service is created if it is not running. Then it binds the cache
     * service and registers the receivers.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            // Attach to existing service once & only once after  a rotation
            bindRequested = true;
            Intent playIntent = new Intent("com.seltatix.indiafmradios.audio.action.START", null,
                    this, AudioService.class);
            playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", PRIMARY_FORMAT);
            bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // Bound on every start where it is not already bound; its connection reloads the cache
        // records.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.seltatix.indiafmradios.broadcast.STATE_CHANGED");
            filter.addAction("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.seltatix.indiafmradios.broadcast.POSITION_CHANGED");
            filter.addAction("com.seltatix.indiafmradios.broadcast.TRACK_CHANGED");
            filter.addAction("com.seltatix.indiafmradios.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.seltatix.indiafmradios.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.seltatix.indiafmradios.Audio100955.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.seltatix.indiafmradios.Audio100955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.seltatix.indiafmradios.Audio100955.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.seltatix.indiafmradios.Audio100955.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.seltatix.indiafmradios.Audio100955.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Draws the idle state before binding completes; onServiceConnected redraws with real
        // data.
        refreshPlayerUi();
    }

    /**
     * The scroll position and selection are saved on every pause, not only when leaving for good.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels cache syncing,
     * unbinds both services and unregisters the receivers. It also drops cached views, so the next
     * lookups find them again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio100955_PlaylistManager.isSaving(this)) {
                // Start up the PlaylistManager service if necessary to save
                savePlaylist();
            }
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

        titleView = null;
        seekBar = null;

        // Don't leave our progress on screen if we are not in foreground
        hideRefreshMenuItem();
    }

    /**
     * The fetch is cancelled so its listener does not show dialogs on a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Only flags that the instance is being kept across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys mirror the reads in onCreate. The description scroll offset is read live from the
     * dialog's scroll view, and only while the dialog is open.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScroller = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScroller != null) {
                trackInfoScrollY = trackInfoScroller.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Returns true when no TelephonyManager is available; only PHONE_TYPE_NONE counts as having no
     * telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * True only for the MEDIA_MOUNTED state.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Needs a bound cache service and a non-empty file name, then checks that the path the service
     * reports exists. It is static and takes the activity explicitly so CacheSyncTask can call it.
     */
    private static boolean isCachedFile(Audio100955 activity, String filename) {
        return activity.audioCacheService != null && filename != null && filename.length() > 0 &&
                new File(activity.audioCacheService.getCachedPath(filename)).exists();
    }

    /**
     * Exactly one of play and pause is visible. A playing flag counts only when the service is on
     * this playlist, so playback elsewhere shows the play button.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) { playButton = (ImageButton)findViewById(R.id.play); }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The SAVE intent carries only the file name, so the list itself is handed over through
     * setCurrentPlaylist before the service starts.
     */
    private void savePlaylist() {
        // Start the PlaylistManager service and set a request to save our state
        Intent save = new Intent("com.seltatix.indiafmradios.Audio100955.PlaylistManager.action.SAVE", null,
            Audio100955.this, Audio100955_PlaylistManager.class);
        save.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", PLAYLIST_STATE_FILENAME);
        Audio100955_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    /**
     * The manager's answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled
     * by PlaylistManagerReceiver.
     */
    private void loadPlaylistWithMaxAge(long maxAgeInMillisecs) {
        // Start the PlaylistManager service and set a request to load our state
        Intent load = new Intent("com.seltatix.indiafmradios.Audio100955.PlaylistManager.action.LOAD", null,
                Audio100955.this, Audio100955_PlaylistManager.class);
        load.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", PLAYLIST_STATE_FILENAME);
        load.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
        startService(load);
    }

    /**
     * Share is shown as an action when visible and removed otherwise. Refresh is kept only when
     * needRefreshAction is set, and a deferred progress request is replayed now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem item;
        if (shareMenuVisible) {
            item = menu.findItem(R.id.share);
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
                showRefreshMenuItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Each time the menu opens, the radio items matching the stored shuffle and repeat modes are
     * checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subMenuItem;
        SubMenu subMenu;
        int menuResId;

        // Shuffle mode
        subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null) {
            subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                menuResId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                subMenuItem = subMenu.findItem(menuResId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        // Repeat mode
        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null) {
            subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        menuResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuResId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuResId = R.id.repeat_mode_off;
                        break;
                }
                subMenuItem = subMenu.findItem(menuResId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle items set handled to false so the superclass also sees them. Repeat items go to the
     * superclass when there is no playlist. Refresh saves the scroll position, then starts an
     * expansion.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                // Log the refresh event
                buildAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio100955");
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.share: {
                Intent shareIntent;
                String text = "";
                // The share text comes from the service's now-playing text plus the stream uri, or
                // else from the shown list's current item, or else from the app name. For example,
                // text "X" on a streamable item gives listening_to("X"), a space, and the uri.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStreamable()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildTrackLabel(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;
            }

            default:
                handled = false;
                break;
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * With the menu item available, its action view is expanded as progress; otherwise the request
     * is remembered for onCreateOptionsMenu.
     */
    private void showRefreshMenuItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears any deferred progress request even when there is no menu item yet.
     */
    private void hideRefreshMenuItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * A null uri returns false, so a live item without a uri shows empty stream info.
     */
    private boolean isNewBadHtml(String tempBad) {
        if (tempBad == null) {
            return false;
        }
        return !tempBad.equals(lastBadHtml);
    }

    /**
     * Looks the view up lazily, so it works again after onStop drops cached views.
     */
    private void setCurrentTimeText(String timeCode) {
        if (currentTimeView == null) { currentTimeView = (TextView)findViewById(R.id.time_current); }
        if (currentTimeView != null) {
            currentTimeView.setText(timeCode);
        }
    }

    private void setTotalTimeText(String timeCode) {
        if (totalTimeView == null) { totalTimeView = (TextView)findViewById(R.id.time_total); }
        if (totalTimeView != null) {
            totalTimeView.setText(timeCode);
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up; otherwise it stops the blink and
     * leaves the time visible.
     */
    private void hideTrackInfoProgress() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Null or empty text is ignored.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Sets the selection on the shown list, then takes the item from the adapter. Nothing is sent
     * when the adapter has no item at that position or the service is not connected. After
     * starting playback, it binds if not yet bound, otherwise it refreshes the player.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem currentItem = null;
        if (adapter != null) {
            currentItem = adapter.getItem(position);
        }
        if (currentItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setPlayOnStart(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", position);
                startService(playIntent);
                // Make sure we show state derived from service everywhere
                titleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * SEQUENTIAL gets the secondary tint and SHUFFLE the primary one; any other mode resets the
     * icon and tints it secondary.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int tint;
            switch(shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = secondaryTint;
                    break;
                case SHUFFLE:
                    tint = primaryTint;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF is tinted secondary; ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain icon,
     * both tinted primary.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int tint;
            switch(repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = secondaryTint;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = primaryTint;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = primaryTint;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shuffles the shown list when SHUFFLE is chosen. The service list is reshuffled only when
     * hasSameOrder says it is not ordered like the shown list. The mode name is stored in player
     * preferences, and a non-empty message is shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The mode is applied to the service, the shown list and the indicator, then stored by name in
     * player preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same listener serves OK and Cancel; callers tell them apart by the which argument, so
     * Cancel falls into their default case.
     */
    private void showConfirmDialog(String question, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder
                .setMessage(question)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Fills the track info dialog fields from the item and its stream info.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo streamInfo) {
        // With real stream info, the title becomes the item title, a blank line, then the song
        // title, for example "Radio", an empty line, then "Song A". The shoutcast text lists
        // status, current and unique listeners, peak, maximum and bitrate on five lines. Artist,
        // album and year are always cleared.
        String shoutcast;
        if (streamInfo != null && streamInfo != TrackInfo.empty()) {
            String line = System.getProperty("line.separator");
            String desc = streamInfo.getSongTitle();
            trackInfoTitle = desc.length() > 0 ? item.title + line + line + desc : item.title;

            shoutcast = getString(streamInfo.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline)
                    + line + getString(R.string.metadata_current_listeners,
                    streamInfo.currentListeners, streamInfo.uniqueListeners)
                    + line + getString(R.string.metadata_peak_listeners,
                    streamInfo.peakListeners)
                    + line + getString(R.string.metadata_max_listeners,
                    streamInfo.maxListeners)
                    + line + getString(R.string.metadata_bitrate,
                    streamInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state at once, while the dialog swap is posted to the handler so it runs on
     * the UI thread after the caller returns.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo streamInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(ID_GET_TRACK_INFO_DIALOG);
                    fillTrackInfo(item, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio100955.this.showDialog(ID_TRACK_INFO_DIALOG);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Points the given playlist at the service's current track and hands it to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A null service playlist skips the index work, and the new list is handed over as is. A
        // service list that does not match returns before handing anything over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service holds that very instance, its index is already right and only
                // the player state is copied.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if its item is the service's current
                    // item. Otherwise the current item is searched in the new list, first as an
                    // item and then by uri. For example, with index 3 pointing at another track,
                    // the track's own position is found and used if valid.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Update the new playlist to point to correct current track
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
                // The service's playback state is copied whenever the service has a playlist,
                // including when it holds this very instance.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * statusText is kept even when no view is found, so it can be saved, restored and compared
     * with the no_track text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) { titleView = (TextView)findViewById(R.id.track_title); }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Refreshes the seek bar, times, title and buttons from the service state.
     */
    private void refreshPlayerUi() {
        // The seek bar is always looked up again because onStop sets it to null. If the layout has
        // no seek bar, nothing is refreshed at all.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no title view has been
                    // cached yet or the title is empty or the no_track text, so an error message
                    // stays on screen.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    String timeText;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        timeText = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Seeks only for user drags and only on this playlist. Programmatic setProgress
                // calls arrive with fromUser false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // The idle state: seek bar disabled, times at "0:00", the no_track title, no blinking,
            // and rows redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            hideTrackInfoProgress();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Call this to refresh the state of the playlist UI
     */
    protected void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
           // The first call creates the adapter with this activity as click and context menu
           // listener and the row layout for this screen; later calls only swap the playlist.
           recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio100955));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restores the scroll position saved by saveListState on every refresh.
        restoreListScrollPosition();

        // Autoplay fires only when the service is stopped, or is paused on another playlist. A
        // track from the launch intent is used once and dropped either way.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayOnStart) {
                    return;
                }
                boolean isPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Reads the preference storage for player repeat mode state. Returns
     * Playlist.RepeatMode.OFF if not found
      */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;
        repeatMode = loadSavedRepeatMode();
        // The playlist and service fallbacks apply only when no preferences object is available.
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
     * Reads the preference storage for player shuffle mode state. Returns
     * Playlist.ShuffleMode.SEQUENTIAL if not found
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        shuffleMode = loadSavedShuffleMode();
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

    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
    }

    /**
     * The stored name must match a RepeatMode constant, or Enum.valueOf throws; a missing key
     * reads as OFF.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPlayerPreferences();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) :
                null;
    }

    /**
     * Same pattern as loadSavedRepeatMode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPlayerPreferences();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) :
                null;
    }

    /**
     * Keys in the player preferences file written by setShuffleMode and setRepeatMode.
     */
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Reads the row saved by saveListState, or 0 when none was saved.
     */
    private void restoreListScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisiblePosition = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }
    }

    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";

    /*
     * Start the PlaylistManager service and expand the playlist
     */

    private void expandPlaylist() {
        // Sends the manager the track resource ids and asks it to save after expanding. The
        // refresh progress shows until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
        Intent expand = new Intent("com.seltatix.indiafmradios.Audio100955.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio100955_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_ID;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The starting playlist is built from an expander with this screen's id, modes and owner
        // class but no tracks added, and is handed to the manager as its current playlist.
        Audio100955_PlaylistManager.setCurrentPlaylist(expander.build());
        expand.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID", R.array.Audio100955_track_files);
        expand.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio100955_track_titles);
        expand.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio100955_track_descriptions);
        expand.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio100955_track_types);
        expand.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", PLAYLIST_STATE_FILENAME);
        expand.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);
        showRefreshMenuItem();
    }
}
