/*
 * Drives an Android audio screen: a RecyclerView lists a playlist that is either built from
 * resource arrays or loaded and expanded by Audio100952_PlaylistManager, while playback runs in a
 * bound AudioService that this activity feeds with its playlist and commands through
 * started-service intents. onStart binds the audio and cache services and registers three local
 * receivers, and onStop saves an expandable playlist, unbinds the services and unregisters the
 * receivers. Playlist manager broadcasts replace the playlist field and push it into the service.
 * Service broadcasts drive the seek bar, the title, the play/pause buttons and a blinking time
 * label. Shuffle and repeat modes live in shared preferences and are mirrored into both the
 * activity's and the service's playlist. A per-track context menu opens a track info dialog fed by
 * background lookups, shares text, sets a track as a ringtone, notification or alarm sound after
 * permission steps, and issues cache commands.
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

/**
 * onCreate registers this activity as the click listener for the transport and mode buttons, and
 * it passes itself to PlaylistAdapter as the row click and context-menu listener. So onClick,
 * onItemClick and onCreateItemContextMenu are where user input enters.
 */
public class Audio100952 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean defaultFlag = true;

    /**
     * Static, so one helper is shared by every instance; its only job here is to answer
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper =  new AndromoActivity.ActivityHelper();

    /**
     * -1 means not yet resolved. onCreate fills it from AppInfo.getAppNameId, and both share paths
     * pass it to AppInfo.getAppName for their fallback text.
     */
    int appNameId = -1;
    private int toolbarColor;
    /**
     * Holds the last text given to setTrackTitle, even when the title view was missing. It is
     * saved across recreation, and several handlers compare it with the no_track string to decide
     * whether to overwrite or blank the title.
     */
    private String statusText;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * True only for a fresh launch that did not come from a notification (see onCreate). It is
     * consumed at most once: whichever of onServiceConnected or refreshPlaylistAdapter first has
     * both a playlist and a service clears it.
     */
    private boolean autoPlayOnStart;
    /**
     * Track index taken from the AUTO_PLAY_TRACK extra on a fresh launch; -1 means none. It takes
     * precedence over autoPlayOnStart and is reset to -1 once acted on.
     */
    private int autoPlayTrack = -1;
    private boolean retainingInstance;
    /**
     * Request code and track index of a set-as-sound request that is waiting on a permission
     * dialog or the write-settings screen; -1 in both means nothing is pending.
     * onRequestPermissionsResult and onActivityResult read them back after that detour, and each
     * path that ends the request resets them.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * True when Playlist.isExpandable reports that the track resource arrays need expanding by the
     * playlist manager. It turns on the refresh action, the save in onStop and the reload logic in
     * onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Ids for the managed showDialog/onCreateDialog/onPrepareDialog mechanism. DIALOG_GETTING_INFO
     * shows progress while a lookup runs, and DIALOG_TRACK_INFO shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;

    /**
     * Context-menu group ids. onCreateItemContextMenu puts the track position in the item id and
     * the action in the group id, and onContextItemSelected switches on the group id.
     */
    private static final int SETASRINGTONE_MENU_ID = 1;
    private static final int SETASNOTIFICATION_MENU_ID = 2;
    private static final int SETASALARM_MENU_ID = 3;
    private static final int SHARE_MENU_ID = 4;

    /**
     * Further group ids handled by onContextItemSelected. Their values differ from 1 to 4 above,
     * so a single switch on the group id can tell every action apart.
     */
    private static final int INFO_CONTEXT_MENU_GROUP_ID = 6;
    private static final int PLAY_CACHE_CONTEXT_MENU_GROUP_ID = 11;
    private static final int CACHE_QUEUE_CONTEXT_MENU_GROUP_ID = 12;
    private static final int CACHE_STOP_CONTEXT_MENU_GROUP_ID = 13;
    private static final int PLAY_CONTEXT_MENU_GROUP_ID = 14;
    private static final int PLAY_NOCACHE_CONTEXT_MENU_GROUP_ID = 15;
    private static final int NOCACHE_PAUSE_CONTEXT_MENU_GROUP_ID = 16;
    private static final int NOCACHE_STOP_CONTEXT_MENU_GROUP_ID = 17;
    private static final int REWIND_CONTEXT_MENU_GROUP_ID = 18;
    private static final int CACHE_DELETE_CONTEXT_MENU_GROUP_ID = 19;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * These permission request codes double as pendingPermissionCode values and pick the
     * RingtoneManager type in setAsSoundWithPermission and onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_ALARM = 3;

    /**
     * Intent extra keys read in onCreate: a track index to start playing, and a flag that
     * suppresses auto-play when the screen is opened from a notification.
     */
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION = "fromNotification";

    /**
     * Id given to every PlaylistExpander built in this class, in onCreate and in expandPlaylist.
     */
    private static final String PLAYLIST_NAME = "Audio100952/playlist_17";
    /**
     * Name of the playlist file; every LOAD, EXPAND and SAVE intent sent to the playlist manager
     * from this class carries it.
     */
    private static final String PLAYLIST_FILENAME = "Audio100952_playlist.json";
    /**
     * When the cache service connects, CACHE_FILE becomes its current file and CACHE_FILENAME is
     * merged into it.
     */
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String CACHE_FILENAME = "Audio100952_cache.dat";

    /**
     * Found lazily with findViewById and then kept; updatePlayPauseButtons looks them up again
     * whenever they are null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeView;
    private TextView currentTimeView;
    /**
     * updatePlaybackUi sets seekBar and onStop nulls it, so a progress tick that runs after stop
     * finds it null and ends.
     */
    private SeekBar seekBar;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * refreshMenuItem exists only after onCreateOptionsMenu has run with needRefreshAction set.
     * startProgressWhenReady remembers a refresh animation requested before the item existed, so
     * that onCreateOptionsMenu can start it. Both flags are kept across recreation.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * Text fields of the track info dialog. fillTrackInfo writes them, onPrepareDialog shows each
     * section only when its field is non-empty, and onSaveInstanceState and onCreate carry them
     * over a recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being looked up; it is non-null while DIALOG_GETTING_INFO is pending.
     * It is saved as a parcelable and restored in onCreate, where it also marks the info dialog as
     * in progress.
     */
    AudioItem trackInfoItem;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. onSaveInstanceState reads it from the dialog's
     * ScrollView, and onPrepareDialog reapplies it with a posted scrollTo. It is reset to 0 for
     * each new result.
     */
    int trackInfoScrollY;
    /**
     * True while the info dialog should be open. The OK and cancel handlers clear it, and
     * onPrepareDialog fills the view only when it is set.
     */
    boolean showingTrackInfo;

    /**
     * Stream url recorded for a failed live-stream lookup, which isNewBadHtml compares against.
     * volatile makes a write from any thread visible to the UI thread at once.
     */
    volatile String lastBadHtml;

    private Playlist playlist;
    private LoadTask cacheObserver;
    private CacheSyncTask cacheSyncTask;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * showToast reuses this single Toast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;

    /**
     * Tints set by applyThemeColors: primaryTint goes to the transport controls, times and title,
     * and secondaryTint to the inactive shuffle and repeat indicators. The start value stays only
     * when no toolbar theme resolves and no color is passed in.
     */
    private int primaryTint = -0x20000001;
    private int secondaryTint = primaryTint;

    /**
     * serviceBound tracks a live connection. bindRequested stops onStart from calling bindService
     * again while a bind is pending, because onStart binds only when neither flag is set. onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    /**
     * Runs once the audio service is bound. It takes over or hands over the playlist, then
     * performs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds the service through serviceRef. A null result leaves audioService
            // null, and the later steps check for that.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Refreshes the seek bar and buttons first, so the UI shows the service's state before
            // any playlist change below.
            updatePlaybackUi();

            // A paused session on this playlist starts the blinking current-time label.
            // AudioServiceReceiver uses the same cue when a Paused broadcast arrives.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            // Reconciles the two playlists. An empty service gets the activity's playlist without
            // starting. A service holding a matching playlist replaces the activity's copy, so the
            // service's current index and state are kept. A service on a different playlist is
            // left alone here.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // If the activity has a playlist but the service doesn't, set the playlist
                    // in the service.
                    audioService.setPlaylist(playlist);
                    // startIndex 0 together with setPlayOnStart(false) keeps the service from
                    // starting playback just because it received a playlist.
                    audioService.startIndex = 0;
                    audioService.setPlayOnStart(false);
                }
                else if (playlist.matches(servicePlaylist)) {
                    // Update the activity's playlist with the current playlist from the service
                    // if they represent the same playlist.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setPlayOnStart(false);

                    // Update the adapter's playlist
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    // Points the adapter at the service's object too, so the rows and the activity
                    // read from the same playlist.
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Auto-play is allowed when the service is stopped, or when it is paused on
                // another playlist. Example: a service paused on this same playlist gives false,
                // so reopening the screen does not restart a track the user paused.
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // An explicit track wins over plain auto-play. Both flags are cleared even when
                // playback was not allowed, so the request fires at most once.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }

            // The indicators use the resolved settings, in which the stored preference comes
            // before the playlist and service values.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService stays set until onDestroy.
            serviceBound = false;
        }
    };

    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * As soon as the cache service binds, this connection names the current cache file and merges
     * this screen's own cache data file into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFilename(CACHE_FILE);
            audioCacheService.loadAndMerge(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Resolves the shuffle mode in priority order: stored preference, then activity playlist, then
     * service, then SEQUENTIAL. readShuffleMode returns null only when no preferences object is
     * available, because it supplies SEQUENTIAL as its default. So whenever preferences exist, the
     * stored value or that default decides.
     */
    private Playlist.ShuffleMode getShuffleModeSetting() {
        Playlist.ShuffleMode shuffleMode = readShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same priority order as getShuffleModeSetting: stored preference, then activity playlist,
     * then service, then OFF. readRepeatMode defaults to OFF, so whenever preferences exist, the
     * stored value or OFF decides.
     */
    private Playlist.RepeatMode getRepeatModeSetting() {
        Playlist.RepeatMode repeatMode = readRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk
     * and, when the audio service is known, with what it is playing. The activity field must be
     * assigned before execute, because doInBackground dereferences it at once. The result is a
     * Boolean telling onPostExecute whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio100952 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both network checks are read once per pass, so a change made while the loop runs
                // is seen only on the next pass.
                boolean wifiCache = NetworkState.isStorageAvailable();
                boolean queueAudioItems = NetworkState.isDownloadAllowed();
                AudioItem currentAudioItem;
                boolean playingCurrentPlaylist;

                if (activity.audioService != null) {
                    // The current item counts only when the service is on this playlist; otherwise
                    // AudioItem.empty() is compared. The later uses of isCurrent are also gated by
                    // playingCurrentPlaylist.
                    playingCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    currentAudioItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int count = activity.playlist.size();
                    // Checks isCancelled at each step, so onStop's cancel(true) ends the pass
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentAudioItem);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    // A record flagged as downloaded is demoted when the cache
                                    // storage is not available, when it has no file name, or
                                    // when its file is gone from the cache folder.
                                    if (!wifiCache || activity.audioCacheService == null ||
                                            cacheItem.fileName == null || cacheItem.fileName.length() == 0 ||
                                            !new File(activity.audioCacheService.
                                                    getCachedPath(cacheItem.fileName)).exists()) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A record in the DOWNLOADED state that lacks the downloaded
                                    // flag is promoted when storage is available and its named
                                    // file exists; otherwise it is reset to NONE. Either way the
                                    // record changed. Example: a missing file gives NONE.
                                    if (wifiCache && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() != 0 &&
                                            new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).
                                                    exists()) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items go to the downloader only when downloads are
                                // allowed and the item is cacheable and not a live stream;
                                // otherwise they stay queued.
                                if (queueAudioItems && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable()) {
                                        if (!audioItem.type.isLiveStream()) {
                                            activity.audioCacheService.requestDownload(audioItem.uri);
                                        }
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING record that is not the service's
                                    // current item on this playlist becomes STOPPED.
                                    if (!playingCurrentPlaylist || !isCurrent) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item's record mirrors the service. Playing while
                            // streaming gives STREAMING, playing but not streaming gives PLAYING,
                            // and paused gives PAUSED. Any other state continues the loop and
                            // leaves the record as it is.
                            if (playingCurrentPlaylist && isCurrent) {
                                CacheItem.CacheState cacheState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                else {
                                    continue;
                                }
                                activity.audioCacheService.setItemStatus(uri, cacheState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without an audio service, only the downloaded flag and the DOWNLOADED state
                    // are reconciled; playback states are left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!wifiCache || activity.audioCacheService == null ||
                                            cacheItem.fileName == null || cacheItem.fileName.length() == 0 ||
                                            !new File(activity.audioCacheService.
                                                    getCachedPath(cacheItem.fileName)).exists()) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiCache && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() != 0 &&
                                            new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).
                                                    exists()) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The Boolean returned by doInBackground is unboxed here.
            boolean changed = (Boolean) result;

            // A cancelled pass, or one that changed nothing, leaves the list alone; otherwise the
            // whole adapter is redrawn.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Mode settings live in this named preferences file. saveListState uses the separate
     * per-activity preferences instead.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.seltatix.indiafmradios.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode everywhere it lives, in this order: the service, the activity
     * playlist, the indicator, then the REPEAT_MODE preference, which getRepeatModeSetting reads
     * first. commit writes synchronously. A null or empty message shows no toast, which is how the
     * options menu applies a mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Applies a shuffle mode to both playlists, the indicator and the PLAYLIST_MODE preference.
     * SHUFFLE shuffles the activity playlist. The service playlist is reshuffled only when there
     * is no activity playlist, or when hasSameOrder reports that its order differs from the
     * activity playlist's. SEQUENTIAL sets the mode field without calling shuffle here.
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
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ?
                    !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * True only when the service is connected and holds a playlist matching this screen's. Most
     * transport actions and every AudioServiceReceiver update depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * True for a non-null url that differs from lastBadHtml. Example: with url A recorded, asking
     * for A gives false and the info dialog opens with empty info, while asking for url B gives
     * true and a lookup runs.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Both buttons share one listener, which tells them apart by its whichButton argument.
     * Dismissing the dialog without pressing a button goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, accepting a copy up to
     * maxAgeMilliSecs old. The answer comes back to PlaylistManagerReceiver as a PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED broadcast, and the second one triggers expandPlaylist.
     */
    private void requestPlaylistLoad(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.seltatix.indiafmradios.Audio100952.PlaylistManager.action.LOAD", null, this,
                Audio100952_PlaylistManager.class);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Shows the current playlist, restores the scroll position and then runs any pending
     * auto-play. The adapter is created once and afterwards only given the new playlist, so its
     * listeners stay wired to this activity.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio100952));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to the last position viewed.
        restoreListIndex();

        // Auto-play needs both a playlist and a connected service. If either is missing, the flags
        // stay set for onServiceConnected.
        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean forCurPlaylist = playlist.matches(servicePlaylist);
            // Same rule as in onServiceConnected: play only if the service is stopped, or paused
            // on another playlist.
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !forCurPlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;

        } else {
            if (!autoPlayOnStart) {
                return;
            }
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean forCurPlaylist = playlist.matches(servicePlaylist);
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !forCurPlaylist)) {
                playTrack(0);
            }
        }
        // Reached from both branches, so an explicit track also cancels plain auto-play.
        autoPlayOnStart = false;
    }

    /**
     * Redraws both indicators from the resolved settings, which put the stored preference first.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleModeSetting());
        updateRepeatIndicator(getRepeatModeSetting());
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track when possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Needs both a connected service and a new playlist. If the service holds no playlist, the
        // new one is passed straight to setPlaylist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service already holds this very object, there is no index to carry
                // over; only the player state is copied.
                if (servicePlaylist != newPlaylist) {
                    // If the service holds a playlist that does not match, nothing is handed over
                    // and the service keeps its own.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Finds the service's track. The service playlist's own current index is kept
                    // when it holds the service's current item; otherwise the new playlist is
                    // searched by item, then by url. Example: if index 3 of the old copy holds the
                    // playing item, index 3 is used; if not, indexOf and then indexOfUrl give the
                    // position, or -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves the new
                    // playlist's own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service held no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Starts the given track: marks it current, hands the playlist to the service and sends a play
     * intent with TRACK_INDEX. If the adapter returns no item for the index, or no service is
     * connected, only the index changes. recyclerView must already exist.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setPlayOnStart(false);

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", index);
                startService(intent);

                // A null titleView makes updatePlaybackUi rewrite the title from the service's
                // now-playing text, and makes setTrackTitle look the view up again.
                titleView = null;

                // If the connection dropped, this binds again with the same intent; otherwise it
                // refreshes the UI now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Looks the view up on first use; a layout without it turns the call into a no-op.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private int displayRotation = -1;
    private boolean blinkVisible = false;
    /**
     * Each run flips the current-time label between visible and invisible, which gives the paused
     * cue. stopBlink stops it and leaves the label visible.
     */
    private Blinker blinkController = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private TextView titleView;

    private boolean shareMenuVisible = true;

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Lower-casing the literal yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".
                toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for messages. Any other value throws
     * IllegalArgumentException, so callers pass only the three types used in
     * setAsSoundWithPermission.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " +
                        String.valueOf(ringtoneType));
        }

        return getString(resId);
    }

    /**
     * -1 means derive the tint from the toolbar theme's text color; any other value is used as
     * given. Example: onCreate passes -1, so the toolbar theme decides, and onToolbarSwatchReady
     * later passes titleColor, which replaces it. If no toolbar theme resolves, primaryTint keeps
     * its previous value.
     */
    private void applyThemeColors(int tintColor) {
        if (tintColor == -1) {
            int tbtResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (tbtResId != 0) {
                tintColor =
                        ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, tbtResId));
                primaryTint = tintColor;
            }
        }
        else {
            primaryTint = tintColor;
        }

        // secondaryTint defaults to primaryTint and is derived from it through the toolbar theme
        // when one resolves.
        secondaryTint = primaryTint;
        int tbtResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (tbtResId != 0) {
            secondaryTint = ThemeUtils.getSecondaryColor(
                    ThemeUtils.obtainTheme(this, tbtResId), primaryTint);
        }

        // The transport buttons, title and times take primaryTint. The shuffle and repeat
        // indicators start at secondaryTint until updateShuffleIndicator and updateRepeatIndicator
        // choose a tint per mode.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(primaryTint);
        }

        TextView curTimeText = (TextView) findViewById(R.id.time_current);
        if (curTimeText != null) {
            curTimeText.setTextColor(primaryTint);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(primaryTint);
        }
    }

    /**
     * Builds the toolbar menu. The share action is either shown as an action icon or removed, and
     * the refresh item is kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem actionMenuItem = menu.findItem(R.id.share);
            if (actionMenuItem != null) {
                actionMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (actionMenuItem != null) {
                    int resId = R.drawable.ic_share_black_24dp;
                    actionMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    actionMenuItem.setIcon(resId);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Replays a refresh animation that was requested before this item existed.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the current settings, so
     * changes made with the indicator buttons show up.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode mode = getShuffleModeSetting();
                // Any mode other than SEQUENTIAL checks the on entry.
                int shuffleMenuId = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleModeMenu.findItem(shuffleMenuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode mode = getRepeatModeSetting();
                int repeatMenuId;
                switch (mode) {
                    case OFF:
                        repeatMenuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatMenuId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = repeatModeMenu.findItem(repeatMenuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Saves the scroll position and current track, then asks the playlist manager to
            // expand the playlist again; the result comes back as PLAYLIST_EXPANDED.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio100952");
                handled = true;
                break;

            // Without a playlist, the repeat entries are left unhandled and go to the base class.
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

            // When the service has a track, the share text comes from it: its now-playing text
            // wrapped in listening_to, unless that text is empty or equals no_track, followed by
            // the url for a remote item. Without a service track but with a current playlist
            // index, buildNowPlayingText supplies the text.
            case R.id.share: {
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String serviceText = audioService.getNowPlayingText();
                    if (serviceText != null && serviceText.length() > 0 &&
                            !serviceText.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, serviceText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // An empty result falls back to listening_to with the app name.
                String shareText = nowPlayingText.length() == 0 ?
                        getString(R.string.listening_to, AppInfo.getAppName(this, appNameId)) :
                        nowPlayingText;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            // The shuffle entries apply the mode but report false, so the base class also receives
            // the item.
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
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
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
     * Shows refresh progress by expanding the refresh item's action view. If the menu is not built
     * yet, the request is parked in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view and drops any parked request, so a later menu build starts no
     * animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays, with
     * SAVE_AFTER_EXPANDING set. A fresh playlist carrying the id and the current modes is first
     * registered as the manager's current one. The local variable shadows the field, and the field
     * changes only when the PLAYLIST_EXPANDED broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.seltatix.indiafmradios.Audio100952.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio100952_PlaylistManager.class);

        Playlist.PlaylistExpander builder =
                new Playlist.PlaylistExpander(this);
        builder.id = PLAYLIST_NAME;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleModeSetting();
        builder.repeatMode = getRepeatModeSetting();
        builder.ownerClassName = getClass().getName();
        Playlist playlist = builder.build();
        Audio100952_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio100952_track_files);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio100952_track_titles);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio100952_track_descriptions);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio100952_track_types);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The animation stops on PLAYLIST_EXPANDED, on an ERROR broadcast with status
        // ERROR_EXPANDING, or in onStop.
        startRefreshAnimation();
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Brings the seek bar, time labels, title and buttons in line with the service. When the
     * service is on this playlist the UI shows its track; otherwise everything resets to 0:00 and
     * no_track. Nothing happens when the layout has no seek bar.
     */
    private void updatePlaybackUi() {
        // Looked up on every call, because onStop nulls seekBar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The bar's max and progress both take the values getDuration and getPosition
                    // return, so they stay in the same units.
                    seekBar.setMax(audioService.getDuration());

                    // The title is overwritten only when the view was reset, or when the title is
                    // unset or shows no_track. So text such as an error shown by
                    // AudioServiceReceiver survives a refresh.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String text;
                    int pos = audioService.getPosition();
                    // A position of -1 means none and is shown as 0:00; a duration of -1 is
                    // treated the same way.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        text = TimeFormatter.format(pos);
                    }
                    else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    this.setCurrentTimeText(text);

                    int duration = audioService.getDuration();
                    text = duration != -1 ? TimeFormatter.format(duration) :
                            "0:00";
                    this.setTotalTimeText(text);

                    // Starts the once-a-second progress loop; progressRunnable keeps reposting
                    // itself while the service is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Replaced on every call. Only drags made by the user seek, and only when the
                // service is on this playlist; otherwise the label still follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String time = TimeFormatter.format(progress);
                            setCurrentTimeText(time);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // With no matching session, the bar is disabled and reset, and the whole list is
                // redrawn as well.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                this.stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * SEQUENTIAL draws the shuffle icon in secondaryTint. SHUFFLE keeps the current drawable and
     * uses primaryTint, so the tint alone marks shuffle as on.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        int tintColor;

        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = secondaryTint;
                    break;
                case SHUFFLE:
                    tintColor = primaryTint;
                    break;
                default:
                    imageView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF and ALL_TRACKS share the repeat icon and differ only by tint, secondary versus primary.
     * ONE_TRACK switches to the repeat-one icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        int tintColor;

        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = secondaryTint;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = primaryTint;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tintColor = primaryTint;
                    break;
                default:
                    imageView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Menu switches. The ringtone entry also needs a phone (hasPhoneService), and
     * onContextItemSelected checks the matching flag again before acting.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;

    /**
     * Validates a set-as-sound request and hands it to SetRingtoneService along with the item, the
     * playlist folder and the RingtoneManager type. The checks run in order: external storage
     * mounted, a playlist, a valid index, not a live stream, and for ringtones a phone. Each
     * failure shows a toast and stops. SetRingtoneReceiver listens for the service's RINGTONE_SET
     * and ERROR broadcasts.
     */
    private void setAsSound(int trackPosition, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem;
            if (playlist != null) {
                if (playlist.isValidIndex(trackPosition)) {
                    audioItem = playlist.getItem(trackPosition);
                }
                else {
                    audioItem = null;
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String message =
                                getString(R.string.unable_to_set_live_stream,
                                        this.getSoundTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        String message =
                                getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this,SetRingtoneService.class);
                    intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).
                        show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).
                    show();
        }
    }

    /**
     * Runs the storage-permission step before setAsSound. The request is stored in the pending
     * fields first, so the asynchronous answer in onRequestPermissionsResult knows which track and
     * type it belongs to. If the permission is already granted, it acts at once and clears them.
     * Otherwise a rationale dialog may come first, and declining or cancelling it clears them.
     */
    private void setAsSoundWithPermission(int requestCode, int trackPosition) {
        pendingPermissionCode = requestCode;
        pendingTrackIndex = trackPosition;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.
                    shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface,
                                                int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field at click time,
                                        // which is the value stored above.
                                        ActivityCompat.
                                                requestPermissions(Audio100952.this,
                                                        new String[]{Manifest.permission.
                                                                WRITE_EXTERNAL_STORAGE},
                                                        pendingPermissionCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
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
            else {
                ActivityCompat.
                        requestPermissions(Audio100952.this,
                                new String[]{Manifest.permission.
                                        WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Each request code maps to one RingtoneManager type. Any other code does nothing, but
            // the pending fields are still cleared.
            switch (requestCode) {
                case REQUEST_PERMISSION_RINGTONE:
                    setAsSound(trackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_NOTIFICATION:
                    setAsSound(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_ALARM:
                    setAsSound(trackPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Used when canWriteSettings is false. It explains the need, opens the system write-settings
     * screen for this package, and leaves onActivityResult to resume the request through
     * setAsSoundWithPermission.
     */
    private void setAsSoundWithWriteSettings(int requestCode, int trackPosition) {
        pendingPermissionCode = requestCode;
        pendingTrackIndex = trackPosition;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface,
                                        int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.seltatix.indiafmradios"));
                                startActivityForResult(intent,
                                        REQUEST_CODE_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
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
     * A device reporting PHONE_TYPE_NONE has no telephony. A missing TelephonyManager is treated
     * as having a phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.
                    getPhoneType();
            return phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.
                getExternalStorageState());
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio100952.this, "",
                        Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), together with the
     * playlist's player state and current index, in this activity's own preferences.
     * restoreListIndex reads listIndex back.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int posToSave = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (posToSave == RecyclerView.NO_POSITION) {
                posToSave = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", posToSave);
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
     * Scrolls to the saved row, with 0 as the default; it is called each time the adapter is
     * refreshed.
     */
    private void restoreListIndex() {
        // Restore the RecyclerView scroll position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Once-a-second progress tick. It updates the bar and the current time, then reposts itself
     * only while the service is playing, so pausing or stopping ends the loop. A null seekBar, as
     * after onStop, also ends it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    return;
                }

                String time;
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    time = TimeFormatter.format(pos);
                }
                else {
                    seekBar.setProgress(pos);
                    time = "0:00";
                }
                setCurrentTimeText(time);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Created when the activity is constructed, so posted runnables run on that thread. The info
     * lookup uses it to switch dialogs from its callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * The running track info lookup, kept so that cancelling the progress dialog, or onDestroy,
     * can cancel it.
     */
    TrackInfoTask infoTask;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Our receiver isn't listening for updates from the cache service at the moment.
        }
    }

    /**
     * Applies audio service broadcasts to the UI, but only while the service is on this playlist;
     * broadcasts about any other playlist are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.seltatix.indiafmradios.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.seltatix.indiafmradios.extra.STATE");
                intent.getIntExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown state name, so the extra must carry an
                // AudioService.PlaybackState name.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Paused shows the play button and blinks the time. Playing reruns
                    // updatePlaybackUi, which also starts the progress tick.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();

                        // Clears the title on stop, unless it already shows no_track.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    // While preparing, the pause button is already shown, so the control matches
                    // the start that is under way.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                }

                // Every state broadcast redraws the list, including states not handled above.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.seltatix.indiafmradios.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.seltatix.indiafmradios.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(pos);
                    String text = TimeFormatter.format(pos);
                    setCurrentTimeText(text);
                }
            }
            else if ("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. When the service is stopped and the title holds
                // something other than no_track, the title is blanked instead, which matches the
                // Stopped handling above.
                String nowPlayingText =
                        intent.getStringExtra("com.seltatix.indiafmradios.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.seltatix.indiafmradios.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.seltatix.indiafmradios.broadcast.ERROR".equals(action)) {
                // An error message replaces the title, and it stays until a later state or text
                // change overwrites it.
                String errorMessage =
                        intent.getStringExtra("com.seltatix.indiafmradios.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.seltatix.indiafmradios.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Turns playlist manager results into the activity's playlist. Loaded and expanded playlists
     * replace the field and go to the service, a missing file triggers expansion, and expansion
     * errors stop the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist.ShuffleMode shuffleMode;
            Playlist.RepeatMode repeatMode;

            String action = intent.getAction();
            if ("com.seltatix.indiafmradios.Audio100952.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the field is replaced, so it compares the service with the old
                // playlist. It is true when the service has no playlist or holds one matching the
                // old playlist.
                boolean updateServicePlaylist =
                        audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));

                // The stored settings override whatever modes the loaded file carried.
                repeatMode = getRepeatModeSetting();
                shuffleMode = getShuffleModeSetting();

                Playlist newPlaylist = Audio100952_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist carries the service's current track into the new
                    // playlist before the adapter shows it.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // Writes the loaded playlist back to the file, now with the applied modes.
                    savePlaylistToFile();

                    // Repeats the handover decided by the check taken before the swap.
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            }
            else if ("com.seltatix.indiafmradios.Audio100952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file was found, so the playlist is rebuilt from the resources.
                expandPlaylist();
            }
            else if ("com.seltatix.indiafmradios.Audio100952.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as PLAYLIST_LOADED minus the file write, since the expand request
                // asked the manager to save after expanding.
                boolean updateServicePlaylist =
                        audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));

                repeatMode = getRepeatModeSetting();
                shuffleMode = getShuffleModeSetting();

                Playlist newPlaylist = Audio100952_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stops the animation even when the manager returned no playlist.
                stopRefreshAnimation();
            }
            else if ("com.seltatix.indiafmradios.Audio100952.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            }
            else if ("com.seltatix.indiafmradios.Audio100952.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status must be a PlaylistStatus name or valueOf throws; only ERROR_EXPANDING
                // has an effect here.
                String status =
                        intent.getStringExtra("com.seltatix.indiafmradios.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus =
                            PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio100952_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the buttons wired in onCreate. Play, pause and stop go to the service as
     * started-service intents. Prev and next go to the service only when it is on this playlist;
     * otherwise they move the playlist's own cursor and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        // Play hands the activity playlist to the service and starts at its current index, or at 0
        // when there is no playlist. Nothing happens before the service connects.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio100952");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
            Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap. Example: from
            // ONE_TRACK, a tap sets ALL_TRACKS and shows repeating_all_songs.
            Playlist.RepeatMode repeatMode = getRepeatModeSetting();
            switch (repeatMode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Negative positions are ignored; otherwise the tapped row plays at once.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio100952");
    }

    /**
     * Builds a row's context menu. Every entry's item id is the track position and its group id is
     * the action, which onContextItemSelected reads back. Nothing is added for an invalid
     * position; the info entry needs a readable item, and the ringtone entry also needs a phone.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackPosition) {
        if (playlist != null && playlist.isValidIndex(trackPosition)) {
            AudioItem audioItem = playlist.getItem(trackPosition);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(INFO_CONTEXT_MENU_GROUP_ID, trackPosition, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(SETASRINGTONE_MENU_ID, trackPosition, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(SETASNOTIFICATION_MENU_ID, trackPosition, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(SETASALARM_MENU_ID, trackPosition, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(SHARE_MENU_ID, trackPosition, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the position from the item id and the action from the group id. An id of -1 or an
     * unknown group goes to the base class. Every handled group returns true, even when its checks
     * found nothing to do.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackPosition = item.getItemId();

        if (trackPosition != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Shares a row's text built by buildNowPlayingText, falling back to the app-name
                // text when it is empty. Toasts explain a missing playlist or item.
                case SHARE_MENU_ID: {
                    if (!shareMenuEnabled) {
                        break;
                    }

                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackPosition);
                        if (audioItem != null) {
                            String nowPlayingText =
                                    this.buildNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText =
                                        getString(R.string.listening_to,
                                                AppInfo.getAppName(this, appNameId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                    break;
                }

                case SETASRINGTONE_MENU_ID:
                    if (!ringtoneMenuEnabled) {
                        break;
                    }

                    // With write-settings access, only the storage permission remains. Without it,
                    // the settings screen comes first and onActivityResult continues.
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(REQUEST_PERMISSION_RINGTONE, trackPosition);
                    }
                    else {
                        setAsSoundWithWriteSettings(REQUEST_PERMISSION_RINGTONE, trackPosition);
                    }
                    break;

                case SETASNOTIFICATION_MENU_ID:
                    if (!notificationMenuEnabled) {
                        break;
                    }

                    if (canWriteSettings()) {
                        setAsSoundWithPermission(REQUEST_PERMISSION_NOTIFICATION, trackPosition);
                    }
                    else {
                        setAsSoundWithWriteSettings(REQUEST_PERMISSION_NOTIFICATION, trackPosition);
                    }
                    break;

                case SETASALARM_MENU_ID:
                    if (!alarmMenuEnabled) {
                        break;
                    }

                    if (canWriteSettings()) {
                        setAsSoundWithPermission(REQUEST_PERMISSION_ALARM, trackPosition);
                    }
                    else {
                        setAsSoundWithWriteSettings(REQUEST_PERMISSION_ALARM, trackPosition);
                    }
                    break;

                // Remembers the item and opens the progress dialog; the lookup itself starts in
                // onPrepareDialog.
                case INFO_CONTEXT_MENU_GROUP_ID:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackPosition);
                        if (selectedItem != null) {
                            trackInfoItem = selectedItem;
                            showDialog(DIALOG_GETTING_INFO);
                        }
                    }
                    break;

                // Downloads a cacheable, non-live track and has it played afterwards through a
                // PendingIntent to AudioService. Each PendingIntent gets its own IdGenerator
                // request code, because PendingIntents built with the same request code and an
                // equal intent are shared by the system. The play intent also carries the playlist
                // id, the manager's preference name, the title and a PendingIntent that issues a
                // playlist LOAD.
                case PLAY_CACHE_CONTEXT_MENU_GROUP_ID:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackPosition);
                        if (selectedItem != null && selectedItem.isCacheable()) {
                            if (!selectedItem.type.isLiveStream()) {
                                int requestCode = IdGenerator.next();
                                Playlist curPlaylist = playlist;
                                String title = selectedItem.title;
                                Intent playIntent = new Intent("com.seltatix.indiafmradios.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX",
                                        trackPosition);
                                playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
                                if (curPlaylist != null) {
                                    playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_ID",
                                            curPlaylist.id);
                                }
                                playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio100952_PlaylistManager.getPreferencesName());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.seltatix.indiafmradios.extra.TITLE", title);
                                }

                                Intent loadIntent =
                                        Audio100952_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent,
                                                0));
                                PendingIntent pendingIntent = PendingIntent.getService(this,
                                        requestCode, playIntent, 0);
                                if (pendingIntent != null) {
                                    // A bound cache service downloads directly; otherwise the
                                    // DOWNLOAD action starts the service with the same autoplay
                                    // intent.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(selectedItem.uri, false, true, pendingIntent);
                                    }
                                    else {
                                        Intent serviceIntent = new Intent(
                                                "com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI",
                                                selectedItem.uri);
                                        serviceIntent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY",
                                                true);
                                        serviceIntent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                        startService(serviceIntent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Audio", "Play", "Audio100952");
                                }
                                else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;

                // Queues a cacheable, non-live track without autoplay, directly when the cache
                // service is bound and through a DOWNLOAD intent otherwise.
                case CACHE_QUEUE_CONTEXT_MENU_GROUP_ID:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackPosition);
                        if (selectedItem != null && selectedItem.isCacheable()) {
                            if (!selectedItem.type.isLiveStream()) {
                                Intent serviceIntent;
                                if (audioCacheService == null) {
                                    serviceIntent = new Intent(
                                            "com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI",
                                            selectedItem.uri);
                                    serviceIntent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY", false);
                                    startService(serviceIntent);
                                }
                                else {
                                    audioCacheService.requestDownload(selectedItem.uri);
                                }
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it nothing happens.
                case CACHE_STOP_CONTEXT_MENU_GROUP_ID:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(trackPosition);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;

                case PLAY_CONTEXT_MENU_GROUP_ID:
                case PLAY_NOCACHE_CONTEXT_MENU_GROUP_ID:
                    playTrack(trackPosition);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio100952");
                    break;

                // Deletes the cached file, directly when the cache service is bound or through a
                // DELETE intent otherwise.
                case CACHE_DELETE_CONTEXT_MENU_GROUP_ID:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackPosition);
                        if (selectedItem != null) {
                            if (audioCacheService == null) {
                                Intent serviceIntent = new Intent(
                                        "com.seltatix.indiafmradios.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI",
                                        selectedItem.uri);
                                startService(serviceIntent);
                            }
                            else {
                                audioCacheService.deleteCached(selectedItem.uri);
                            }
                        }
                    }
                    break;

                // For the track the service is on, seeks to 0 and resets its stored progress. For
                // any other track only the stored progress is reset, which needs the cache
                // service. The list is redrawn only if something was reset.
                case REWIND_CONTEXT_MENU_GROUP_ID: {
                    boolean refresh = false;
                    if (audioService != null && playlist != null) {
                        boolean forCurPlaylist = playlist.matches(audioService.getPlaylist());
                        if (forCurPlaylist && playlist.isCurrentIndex(trackPosition)) {
                            audioService.startIndex = 0;
                            audioService.setPlayOnStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(trackPosition), 0);
                            }
                            refresh = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackPosition), 0);
                            refresh = true;
                        }

                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Pause and stop act only on the track the service is on in this playlist,
                // resetting startIndex and play-on-start first; for any other row they do nothing.
                case NOCACHE_PAUSE_CONTEXT_MENU_GROUP_ID:
                    if (audioService != null && playlist != null) {
                        boolean forCurPlaylist = playlist.matches(audioService.getPlaylist());
                        if (forCurPlaylist && playlist.isCurrentIndex(trackPosition)) {
                            audioService.startIndex = 0;
                            audioService.setPlayOnStart(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case NOCACHE_STOP_CONTEXT_MENU_GROUP_ID:
                    if (audioService != null && playlist != null) {
                        boolean forCurPlaylist = playlist.matches(audioService.getPlaylist());
                        if (forCurPlaylist && playlist.isCurrentIndex(trackPosition)) {
                            audioService.startIndex = 0;
                            audioService.setPlayOnStart(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Before Android M there is no runtime write-settings grant, so access counts as given.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Wires the controls and the list, restores saved state, and decides how the playlist is
     * obtained: loaded by the manager, built from resources, or left to a load already running.
     * Services and receivers are not touched here; onStart binds and registers them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio100952_activity_title);

        ViewStub stub =
                (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The controls stub is inflated into the layout. setInflatedId(NO_ID) lets the
            // inflated view keep the id from its own layout.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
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

        ImageButton stopButton = (ImageButton) findViewById(R.id.prev);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        ImageButton forwardButton = (ImageButton) findViewById(R.id.next);
        if (forwardButton != null) {
            forwardButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Later code such as playTrack and the receivers dereferences recyclerView without checks,
        // so the layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // The local flag is true when the dialog was showing or a lookup was pending (a saved item
        // is present), while the field keeps only the saved dialog flag. If either is set, the
        // load below asks for a max age of 0.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = this.getIntent();
        if (intent != null) {
            // A recreated activity ignores the launch extras, so a rotation does not restart
            // auto-play.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(AUTO_PLAY_TRACK, -1) : -1;
            fromNotification = intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // If the manager is not already loading, an expandable playlist is requested from the
        // saved file, and a fixed one is built from the resource arrays at once. The max age is
        // 86400000 ms (24 hours), or 0 while info was showing or being fetched. Example: a fresh
        // launch with no dialog accepts a file up to a day old.
        if (!Audio100952_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio100952_track_types,
                            R.array.Audio100952_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                requestPlaylistLoad(!this.showingTrackInfo && !showingTrackInfo ?
                        86400000L : 0L);
            }
            else {
                Playlist.PlaylistExpander builder =
                        new Playlist.PlaylistExpander(this);
                builder.id = PLAYLIST_NAME;
                builder = builder.addTracks(this, R.array.Audio100952_track_files,
                        R.array.Audio100952_track_titles, R.array.Audio100952_track_descriptions,
                        R.array.Audio100952_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleModeSetting();
                builder.repeatMode = getRepeatModeSetting();
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // A load is already running. On a fresh start the flags are recomputed; a restore
            // keeps the saved ones. The refresh animation resumes if that load is an expansion.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio100952_track_types,
                                R.array.Audio100952_track_files);
            }
            if (Audio100952_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).
                getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 derives the tints from the toolbar theme until onToolbarSwatchReady supplies a color.
        applyThemeColors(-1);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().
                getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Creates the two managed dialogs. The track info view is kept in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach its fields and scroll view.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                View dialogView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                trackInfoView = dialogView;
                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(dialogView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;

            case DIALOG_GETTING_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes the dialog, so a
                // later request builds a fresh one. With no task running, the dialog is only
                // cancelled.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section (artist, album, year, the trackInfoShoutcast text and the description)
        // shows its heading, line and text only when its field is non-empty.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(trackInfoTitle != null &&
                            trackInfoTitle.length() > 0 ? trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView =
                        (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView =
                        (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView =
                        (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // scrollTo is posted so that it runs after the new text has been laid out,
                        // restoring the saved offset.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_INFO) {
            // Starts the lookup for trackInfoItem. Live streams use StreamInfoTask2, unless their
            // url equals lastBadHtml, in which case the empty result is shown straight away. Other
            // items are read either as an asset, prefixed with the playlist folder, or through
            // StreamInfoTask, and both report to Audio100952TrackMetadataListener.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        // A failed lookup (codes -1 and -3) records the url, so the next request
                        // for the same stream skips the network lookup.
                        StreamInfoTask2 streamTask = new StreamInfoTask2(new Audio100952StreamResultListener(this, audioItem));
                        infoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    }
                    else {
                        onTrackInfoReady(audioItem, TrackInfo.empty());
                    }
                }
                else {
                    trackInfoItem = audioItem;
                    TrackInfoListener listener = new Audio100952TrackMetadataListener(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            String filename = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }

                            AssetFileDescriptor assetFd = getAssets().openFd(filename);
                            assetTask.execute(new AssetFileDescriptor[]{assetFd});
                        }
                        catch (IOException e) {
                            // An asset that cannot be opened clears the lookup and posts
                            // Audio100952ShowTrackInfoRunnable instead.
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio100952ShowTrackInfoRunnable(this, audioItem));
                            }
                        }
                    }
                    else {
                        StreamInfoTask fileTask = new StreamInfoTask(listener);
                        infoTask = fileTask;
                        fileTask.execute(new String[]{audioItem.uri});
                    }
                }
            }
            else {
                // With no item, the dialog is removed in a posted runnable, after the current
                // prepare call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Turns lookup results into dialog text. No info (null or TrackInfo.empty()) gives just the
     * item title and an empty trackInfoShoutcast. Otherwise a non-empty song title goes under the
     * item title after a blank line, and the status block lists online state, listeners, peak, max
     * and bitrate, one per line. Example: title Station and song Tune give Station, a blank line,
     * then Tune. Artist, album and year are always emptied, so those sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo trackInfo) {
        if (trackInfo == null || trackInfo == TrackInfo.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        else {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = trackInfo.getSongTitle().length() > 0 ?
                    item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() :
                    item.title;
            // A status of 0 reads as offline; any other value reads as online.
            trackInfoShoutcast = getString(trackInfo.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) +
                    lineSeparator +
                    getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
                            trackInfo.uniqueListeners) +
                    lineSeparator +
                    getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
                    lineSeparator +
                    getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
                    lineSeparator +
                    getString(R.string.metadata_bitrate, trackInfo.bitrate);
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends the lookup and, on the handler, swaps the progress dialog for the filled info dialog,
     * which starts at its top.
     */
    private void onTrackInfoReady(final AudioItem item, final TrackInfo trackInfo) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_INFO);
                    fillTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    // The split-out track info helpers (Audio100952StreamResultListener,
    // Audio100952TrackMetadataListener, Audio100952ShowTrackInfoRunnable) reach the activity's
    // private steps through these.
    static void onTrackInfoResult(Audio100952 activity, AudioItem item, TrackInfo trackInfo) {
        // No status could be had at all: the failure toast instead of the dialog.
        if (trackInfo == null) {
            // The lookup is cleared before the error runnable, which runs directly on the calling
            // thread.
            endTrackInfoLookup(activity);
            new Audio100952TrackInfoErrorRunnable(activity).run();
        }
        else {
            activity.onTrackInfoReady(item, trackInfo);
        }
    }

    // Ends the lookup.
    static void endTrackInfoLookup(Audio100952 activity) {
        activity.infoTask = null;
        activity.trackInfoItem = null;
    }

    // The filled dialog starts at its top.
    static void resetTrackInfoScroll(Audio100952 activity) {
        activity.trackInfoScrollY = 0;
    }

    // Nothing is left to prepare before showDialog: onPrepareDialog fills the dialog from the fields.
    static void beforeShowingTrackInfo(Audio100952 activity) {
    }

    /**
     * Describes an item for sharing. A title gains a parenthesised list of the non-empty artist,
     * album and year, a remote item adds its url after a space, and an item without a title uses
     * its url alone. The result is placed into the listening_to string. Example: title T, artist
     * A, no album and year Y give T (A, Y).
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    String prefix = title + " (";
                    if (hasArtist) {
                        prefix += artist;
                        if (hasAlbum) {
                            prefix += ", " + album;
                        }
                        if (hasYear) {
                            prefix += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        prefix += album;
                        if (hasYear) {
                            prefix += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        prefix += year;
                    }

                    title = prefix + ")";
                }

                nowPlayingText = audioItem.isRemote() ?
                        title + (title.length() > 0 ? " " : "") + audioItem.uri : title;
            }
            else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Finishes a storage request from setAsSoundWithPermission using the stored track index. The
     * pending fields are cleared whatever the result, including a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_PERMISSION_NOTIFICATION: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_PERMISSION_ALARM: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Back from the write-settings screen: if access was granted, the stored request resumes with
     * the storage-permission step; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                        setAsSoundWithPermission(pendingPermissionCode, pendingTrackIndex);
                    }
                }
                else {
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Cancels a running lookup with cancel(true), so its result is not delivered to this activity,
     * and drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog, lookup and refresh state. The info dialog's scroll offset is read from the
     * live view only while the dialog is showing; otherwise no offset is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Saving on every pause keeps the scroll position current for restoreListIndex.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListState();

        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Reads REPEAT_MODE with OFF as the default. valueOf throws IllegalArgumentException on an
     * unknown stored name, so only enum names may be written there, as setRepeatMode does.
     */
    private Playlist.RepeatMode readRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.
                    getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as the default. An unknown stored name makes valueOf
     * throw, so setShuffleMode writes only enum names.
     */
    private Playlist.ShuffleMode readShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.
                    valueOf(prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Applies the extracted toolbar color to the controls bar unless it is -1, then retints the
     * controls with the title color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout musicControls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(titleColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Acts only for expandable playlists. After EXPANDED status the playlist is expanded again,
     * and after SAVED it is reloaded from a file up to 86400000 ms old; other states do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus playlistStatus =
                    Audio100952_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Binds the audio and cache services and registers the three local receivers, each guarded so
     * that a repeated onStart does not duplicate them, then syncs the UI. The audio bind uses the
     * START action with player type 0.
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
            IntentFilter intentFilter =
                    new IntentFilter("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.seltatix.indiafmradios.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.seltatix.indiafmradios.Audio100952.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.seltatix.indiafmradios.Audio100952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.seltatix.indiafmradios.Audio100952.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.seltatix.indiafmradios.Audio100952.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.seltatix.indiafmradios.Audio100952.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        this.updatePlaybackUi();
    }

    /**
     * Undoes onStart. An expandable playlist is saved first unless the manager is already saving,
     * and the sync task is cancelled. titleView and seekBar are nulled so the next start looks
     * them up again and progress ticks stop. Finally the refresh animation ends.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio100952_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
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

        stopRefreshAnimation();
    }

    /**
     * Places the playlist in the manager's static current-playlist slot first, so it is in place
     * before the service handles the SAVE intent.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.seltatix.indiafmradios.Audio100952.PlaylistManager.action.SAVE", null,
                this, Audio100952_PlaylistManager.class);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio100952_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Exactly one of play and pause is visible; pause shows only when playing and when the service
     * is on this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up, which setCurrentTimeText does.
     */
    private void stopBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved state and later
     * comparisons see the latest title.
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
     * Supplies the layout; the music_controls stub and the recycler that onCreate looks up come
     * from it.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
