/*
 * Runs a single audio playlist screen: a list of tracks, a transport panel (play, pause, previous,
 * next, seek bar, shuffle and repeat indicators) and a per-track context menu. onCreate builds the
 * playlist from resource arrays or asks Audio100916_PlaylistManager to load or expand it. onStart
 * binds AudioService (playback) and AudioCacheService (download state) and registers local
 * broadcast receivers, and onStop undoes all of that. Receivers and service callbacks push
 * playback state into the seek bar, title, buttons and list adapter, while repeat and shuffle
 * choices are stored in shared preferences and copied onto both the activity's and the service's
 * Playlist. Track-info lookups, ringtone requests and permission prompts pass their state through
 * fields that later callbacks read.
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

import com.seltatix.indiafmradios.Playlist.AdvanceReason;
import com.seltatix.indiafmradios.Playlist.LoadMode;
import com.seltatix.indiafmradios.Playlist.RepeatMode;
import com.seltatix.indiafmradios.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every transport button and as the item-click and context-menu
 * listener that PlaylistAdapter is given in refreshPlaylistView. Most methods first check
 * audioService and playlist for null, because either can be absent: the service until its
 * connection arrives, the playlist until the manager broadcasts one.
 */
public class Audio100916 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultFlag = true;
    /**
     * One helper shared by every instance; isParentReachable asks it whether the parent screen can
     * be reached, passing the string "material".
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Holds the last toolbar background colour from onToolbarSwatchReady; it is stored only when
     * that colour is not -1 and is then painted onto the music controls panel.
     */
    private int toolbarColor;

    /**
     * Compares each playlist item's cache record with the network state, the files on disk and
     * what the service is playing, and corrects the record. doInBackground returns whether any
     * record was written, and onPostExecute redraws the list only in that case. Its activity field
     * has to be set before execute, because every step goes through it.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Back-reference through which every read and write in doInBackground and onPostExecute is
         * made; nothing here sets it.
         */
        Audio100916 activity;

        /**
         * Runs off the main thread and reads playlist, audioService and cacheService straight from
         * the activity, so the result reflects whatever those fields hold while the loop runs.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // The local copy is used only for the null check; the loops below read
            // activity.playlist again.
            Playlist pl = activity.playlist;
            boolean changed = false;

            // With no playlist or no cache service the pass does nothing and reports false, so
            // onPostExecute leaves the list alone.
            if (pl != null && activity.cacheService != null) {
                // Wi-Fi and connection state are read once per pass and used for every item in the
                // loop.
                boolean wifi = NetworkState.isWifi();
                boolean online = NetworkState.isConnected();
                AudioItem item;
                AudioItem cur;
                CacheItem c;
                String id;
                boolean current;
                boolean sync;
                int size;
                CacheItem.CacheState state;

                // With the player service bound, the pass also writes playing, streaming and
                // paused states; the else branch below only reconciles download flags.
                if (activity.audioService != null) {
                    current = activity.playlist.matches(activity.audioService.getPlaylist());
                    if (current) {
                        cur = activity.audioService.getCurrentItem();
                    } else {
                        cur = AudioItem.empty();
                    }
                    size = activity.playlist.size();
                    // isCancelled is checked before each item, so cancel(true) from onStop ends
                    // the pass between items instead of after the whole list.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            id = item.uri;
                            // sync marks the one item that is the service's current item; it only
                            // counts together with current.
                            sync = item.isSameAs(cur);
                            if (activity.cacheService.hasItem(id)) {
                                c = activity.cacheService.getCacheItem(id);
                                // A flagged-as-downloaded item keeps its flag only while on Wi-Fi
                                // with the cached file present. Example: on mobile data wifi is
                                // false, so the flag is cleared even when the file is on disk.
                                if (c.downloaded) {
                                    if (!(wifi && activity.cachedFileExists(c.fileName))) {
                                        activity.cacheService.setItemFlag(id, false);
                                        changed = true;
                                    }
                                } else if (c.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unflagged item in DOWNLOADED state is flagged when on
                                    // Wi-Fi with its file present and otherwise reset to NONE;
                                    // both outcomes count as a change.
                                    if (wifi && activity.cachedFileExists(c.fileName)) {
                                        // mark it for keep
                                        activity.cacheService.setItemFlag(id, true);
                                    } else {
                                        // back to square one
                                        activity.cacheService.setItemStatus(id, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is taken from the CacheItem fetched at the top of this
                                // item's step.
                                state = c.state;
                                // Queued downloads are requested only while online, and never for
                                // items that are not downloadable or whose source is live.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.requestDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!current || !sync)) {
                                    // An item recorded as PLAYING or STREAMING that is not the
                                    // service's current item of this playlist drops to STOPPED, so
                                    // only one row can show as active.
                                    activity.cacheService.setItemStatus(id, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets its state from the player: STREAMING
                            // or PLAYING while playing, PAUSED while paused; any other player
                            // state leaves the record unchanged.
                            if (current && sync) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(id, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(id, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(id, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Service not bound: only the downloaded-flag step runs, so no record is moved
                    // to or from a playback state.
                    size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            id = item.uri;
                            if (activity.cacheService.hasItem(id)) {
                                c = activity.cacheService.getCacheItem(id);
                                if (c.downloaded) {
                                    if (!(wifi && activity.cachedFileExists(c.fileName))) {
                                        activity.cacheService.setItemFlag(id, false);
                                        changed = true;
                                    }
                                } else if (c.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifi && activity.cachedFileExists(c.fileName)) {
                                        // mark it for keep
                                        activity.cacheService.setItemFlag(id, true);
                                    } else {
                                        // back to square one
                                        activity.cacheService.setItemStatus(id, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // Autoboxed to Boolean; onPostExecute casts it back.
            return changed;
        }

        /**
         * Runs on the main thread once doInBackground has returned.
         */
        @Override
        protected final void onPostExecute(Object result) {
            // The cast depends on doInBackground returning a Boolean on every path, which it does.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Empty override; a cancelled pass changes nothing on screen.
         */
        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for five AudioService broadcasts and unregistered in onStop, so it
     * only acts between those two calls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            // One instance serves all five actions, so the branches below are chosen by comparing
            // the action string.
            action = intent.getAction();

            // Events are dropped unless the service is playing this activity's playlist, so
            // broadcasts about another list never change these controls.
            if (!isPlaylistActive()) {
                return;
            }

            // STATE_CHANGED carries the new player state's name in the STATE extra.
            if ("com.seltatix.indiafmradios.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.seltatix.indiafmradios.extra.STATE");
                intent.getIntExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws when the extra is missing or names no PlaybackState, so the
                // sender must always supply a valid name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing: the title comes from the service, the pause button is shown,
                    // blinking stops and the seek position goes back to zero before playback
                    // begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00"); //$NON-NLS-1$
                        break;
                    // Stopped: the title is blanked, except that the no_track text is left in
                    // place.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle(""); // $NON-NLS-1$
                        }
                        break;
                    // Playing: refreshPlayerUi reads duration and position again and, since the
                    // service is now playing, posts progressUpdater.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused: the play button comes back and the current-time text starts blinking
                    // until Playing or Preparing stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // After any state change the list rows are redrawn; this line dereferences
                // playlistView without a null check.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.seltatix.indiafmradios.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED: the position is set on the seek bar, whose max refreshPlayerUi
                // sets from getDuration, and is also shown through TimeFormatter.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.seltatix.indiafmradios.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // NOW_PLAYING_TEXT_CHANGED carries the text for the title line.
                String nowPlaying = intent.getStringExtra("com.seltatix.indiafmradios.extra.NOW_PLAYING_TEXT");

                // Empty or missing text shows no_track. Otherwise, while the service is stopped,
                // the title is blanked unless it already reads no_track; example: stopped with
                // title "X" gives "".
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = ""; // $NON-NLS-1$
                    }
                }

                // Goes through setTrackTitle, which also records the text in statusText for
                // onSaveInstanceState.
                setTrackTitle(nowPlaying);

            } else if (!"com.seltatix.indiafmradios.broadcast.TRACK_CHANGED".equals(action)
                    && "com.seltatix.indiafmradios.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch: TRACK_CHANGED is excluded by name and has no
                // handling here. A null message leaves the title unchanged.
                String message = intent.getStringExtra("com.seltatix.indiafmradios.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.seltatix.indiafmradios.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the results of the load, expand and save requests sent to
     * Audio100916_PlaylistManager. The new playlist is not in the intent: the manager hands it
     * over through its static shared-playlist slot.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each manager outcome arrives as its own action on this one receiver.
            String action = intent.getAction();

            if ("com.seltatix.indiafmradios.Audio100916.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before `playlist` is replaced: true when the service has no list or
                // its list matches the old one, and it decides below whether the service is handed
                // the new list.
                boolean matches = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                // save current state, since we are going to replace the current playlist
                RepeatMode oldRepeatMode = currentRepeatMode();
                // Both modes are captured before the swap, because currentRepeatMode and
                // currentShuffleMode can fall back to the playlist's own fields and the new object
                // may carry different ones.
                ShuffleMode oldShuffleMode = currentShuffleMode();

                // Reads the list the manager left in its static slot; null leaves the current
                // playlist and every view unchanged.
                Playlist pl = Audio100916_PlaylistManager.getSharedPlaylist();
                if (pl != null) {
                    // update current playlist
                    playlist = pl;

                    // set the old repeat and shuffle modes
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // Must come after `playlist` is reassigned; it moves the service's current
                    // track index onto the new list.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();
                    // Only the LOADED branch saves here. The EXPANDED branch does not, because
                    // expandPlaylist asks the manager to save after expanding.
                    savePlaylist();

                    // matches can only be true when audioService is non-null, so this dereference
                    // cannot fail.
                    if (matches) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Sets up the controls again for the new list and resumes blinking if the
                    // service is paused on it.
                    refreshPlayerUi();
                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.seltatix.indiafmradios.Audio100916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // PLAYLIST_NOT_LOADED: no saved list could be used, so one is built again from the
                // resource arrays.
                expandPlaylist();
            } else if ("com.seltatix.indiafmradios.Audio100916.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // PLAYLIST_EXPANDED follows the LOADED steps, without saving or refreshing the
                // player UI, and it always stops the refresh animation, even when no list was
                // handed over.
                boolean matches = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                // save current state, since we are going to replace the current playlist
                RepeatMode oldRepeatMode = currentRepeatMode();
                ShuffleMode oldShuffleMode = currentShuffleMode();

                Playlist pl = Audio100916_PlaylistManager.getSharedPlaylist();
                if (pl != null) {
                    // update current playlist
                    playlist = pl;

                    // set the old repeat and shuffle modes
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();

                    if (matches) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Reached whether or not a playlist was handed over, so the spinner started by
                // expandPlaylist always stops.
                stopRefreshAnimation();
            } else if (!"com.seltatix.indiafmradios.Audio100916.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.seltatix.indiafmradios.Audio100916.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR gets here: PLAYLIST_SAVED is excluded by name. The STATUS extra is
                // parsed with valueOf, which throws on an unknown name.
                String status = intent.getStringExtra("com.seltatix.indiafmradios.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only ERROR_EXPANDING is handled; it stops the spinner that expandPlaylist
                    // started.
                    PlaylistStatus what = PlaylistStatus.valueOf(status);
                    switch (what) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // data

    protected LinearLayoutManager   layoutManager;

    /**
     * The list this screen shows. It is replaced by manager broadcasts, by the service's own
     * instance when that one matches on connect, or built in onCreate.
     */
    private Playlist                playlist;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; between those calls it
     * can still refer to a service that has disconnected.
     */
    private AudioService            audioService;
    /**
     * Non-null exactly while registered: onStart creates and registers it, onStop unregisters it
     * and sets it to null.
     */
    private AudioServiceReceiver    audioReceiver;

    /**
     * True while bound to AudioCacheService; onStart binds again only when it is false.
     */
    private boolean                 cacheBound;
    /**
     * Used by CacheSyncTask and the download, cancel and delete context actions; when it is null
     * those actions send intents to the cache service instead.
     */
    private AudioCacheService       cacheService;

    /**
     * Registered and unregistered with the other receivers in onStart and onStop.
     */
    private SetRingtoneReceiver     ringtoneReceiver;
    /**
     * Same registration lifecycle as audioReceiver.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Refreshed from PodcastPreferences in each onStart; the intents built here pass 0 as the
     * player type rather than this field.
     */
    private PlayerType              playerType = PlayerType.STREAM;

    /**
     * Only cleared, in the cache service's onServiceDisconnected.
     */
    private TrackInfoTask           cacheLoader;

    /**
     * Set while the activity is being kept across a configuration change, and cleared again in the
     * next onPause.
     */
    private boolean                 configChanging;
    /**
     * Set at the start of onCreate; onStart and onStop use it to register and unregister every
     * receiver.
     */
    private LocalBroadcastManager   broadcastManager;

    /**
     * One Toast reused by showToast, so each new message replaces the text of the previous one.
     */
    private Toast toast = null;

    /**
     * -1 until onCreate resolves it; the share actions use it to name the app when no track text
     * exists.
     */
    int         appNameId = -1;

    /**
     * A ringtone request (code 1, 2 or 3) and its list position kept across permission prompts; -1
     * means nothing pending, and both are reset once the request finishes or is declined.
     */
    private int                     pendingRequestCode      = -1;
    private int                     pendingItemIndex        = -1;

    /**
     * serviceBinding is set as soon as bindService is called, so a second onStart before the
     * connection arrives does not bind twice; onStop clears both.
     */
    private boolean                 serviceBound    = false;
    private boolean                 serviceBinding  = false;

    /**
     * Decide which sound-setting entries the context menu offers; all three are false here, so
     * only track info and share are added.
     */
    private boolean                 ringtoneAllowed             = false;
    private boolean                 notificationSoundAllowed    = false;
    private boolean                 alarmSoundAllowed           = false;
    /**
     * Controls the context-menu share entry and its handler; only set here.
     */
    private boolean                 shareAllowed                = true;

    /**
     * Callback for the AudioService binding. On connect it reconciles the activity's playlist with
     * the service's list and then runs any autoplay that is still pending.
     */
    private ServiceConnection       playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service in serviceRef; get() yields the
            // instance.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Runs first so the controls reflect the service even when there is no playlist yet.
            refreshPlayerUi();

            // A paused service on this list gets the blinking time display straight after binding.
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Reconciliation and autoplay both need a playlist; without one only the mode
            // indicators are updated.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // The service has no list or an empty one, so it is given ours without starting
                // playback.
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayOnStart(false);
                } else {
                    // When the lists match, the activity adopts the service's instance, so both
                    // hold the same Playlist object and the adapter shows the service's current
                    // index.
                    if (playlist.matches(p)) {
                        playlist = p;
                        audioService.startIndex = 0;
                        audioService.setPlayOnStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                }
                // mayStart allows autoplay only when the service is stopped, or paused on a
                // different list, so a track playing from this list is never restarted.
                boolean mayStart = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // A track index from the launching intent wins over the initial play-from-start.
                // Both flags are used up even when mayStart is false, so autoplay is tried at most
                // once per launch.
                if (autoPlayTrack >= 0) {
                    if (mayStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    initialAutoPlay = false;
                } else if (initialAutoPlay) {
                    if (mayStart) {
                        playTrack(0);
                    }
                    initialAutoPlay = false;
                }
            }

            updateModeIndicators();
        }

        // Only serviceBound is cleared; audioService keeps its old reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // serviceBinding stays as it was, so onStart will not bind again until onStop resets
            // both flags.
            serviceBound = false;
        }
    };

    /**
     * Callback for the AudioCacheService binding.
     */
    private ServiceConnection       cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Taken from the same ServiceBinder pattern as the player service.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The current file name is set first, then the per-screen cache file is loaded and
            // merged into the service's records.
            cacheService.setCurrentFilename("audio_cache.dat");
            cacheService.loadAndMerge("Audio100916_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // cacheService keeps its reference after disconnecting; only the bound flag and the
            // loader are reset.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask           cacheTask;

    // player controls

    private SeekBar             seekBar;
    /**
     * Time labels and the buttons below are looked up lazily by the setters and
     * updatePlayPauseButtons, so a null value here just means not yet found.
     */
    private TextView            currentTimeView;
    private TextView            totalTimeView;
    private ImageButton         playButton;
    private ImageButton         pauseButton;

    /**
     * onStop sets it to null, so setTrackTitle finds the view again on the next call.
     */
    private TextView            trackTitleView;
    /**
     * The last title passed to setTrackTitle; saved across recreation and compared with no_track
     * to decide whether a title may be replaced.
     */
    private String              statusText;

    /**
     * Each run flips the current-time view between visible and invisible; stopBlinking makes it
     * visible again when the blinker stops.
     */
    private Blinker             blinker     = new Blinker(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Starting tints, replaced by applyThemeColors from onCreate and again when the toolbar swatch
     * arrives.
     */
    private int                 activeTint = -536870913;
    private int                 inactiveTint = -536870913;

    /**
     * Assumed to exist: many methods call playlistView.getAdapter() without a null check.
     */
    protected RecyclerView      playlistView;

    /**
     * True on a fresh launch not opened from a notification; cleared once a first-track autoplay
     * has been tried.
     */
    private boolean             initialAutoPlay;
    /**
     * Tracks which visibility the next blink applies.
     */
    private boolean             titleBlinkVisible   = false;

    /**
     * Stays -1 when no display is available in onCreate.
     */
    private int                 displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra; -1 means none, and it is set back to -1
     * after one attempt.
     */
    private int                 autoPlayTrack = -1;

    // track info

    int                         trackInfoScrollY;
    /**
     * Text fields shown by the track info dialog; written by showTrackInfoDialog and restored from
     * saved state.
     */
    String                      trackInfoTitle;
    String                      trackInfoAlbum;
    String                      trackInfoArtist;
    String                      trackInfoYear;
    String                      trackInfoShoutcast;
    String                      trackInfoDescription;
    /**
     * The item whose info lookup is running; onPrepareDialog for dialog 3 reads it, and a lookup
     * still running is started again after recreation.
     */
    AudioItem                   pendingItem;
    /**
     * The running lookup task; cancelled on dialog cancel and in onDestroy.
     */
    TrackInfoTask               metadataTask;
    /**
     * A live-stream URL that hasNewHtml treats as not worth querying again; volatile so that
     * writes from another thread are seen here.
     */
    volatile String             lastBadHtml;

    // UI

    private View                trackInfoView;
    /**
     * Records a refresh-spinner request made while the menu item did not yet exist;
     * onCreateOptionsMenu starts the spinner when it sees this.
     */
    private boolean             startProgressWhenReady;
    /**
     * Always true in the shown code, so the share item stays on the toolbar.
     */
    private boolean             shareVisible        = true;
    /**
     * Keeps the refresh menu item; set for expandable playlists and saved across recreation.
     */
    private boolean             needRefreshAction;
    /**
     * True while the track info dialog is up; onPrepareDialog fills that dialog only when this is
     * set.
     */
    boolean                     showingTrackInfo;
    /**
     * Whether the playlist comes from the manager (load or expand) rather than being built in
     * onCreate; saved across recreation.
     */
    private boolean             playlistExpandable;

    /**
     * The refresh menu entry, or null when the menu has none; the spinner helpers act on it.
     */
    private MenuItem            refreshItem;

    /**
     * Created on the thread that constructs the activity, so the runnables posted to it touch
     * views on that thread.
     */
    private final Handler       handler                 = new Handler();
    /**
     * Shows the current position once and posts itself again after 1000 ms, but only while the
     * service is playing; a pause or stop ends the cycle until refreshPlayerUi posts it anew.
     */
    private Runnable            progressUpdater = new Runnable() {
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            // -1 means no position; the else branch shows "0:00".
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00"); //$NON-NLS-1$
            }

            // Repost through the seek bar, so the update runs on the UI thread.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Builds the share text for one item: "title (album, artist, year)" with only the parts
     * present, the URI added for remote items, and only the URI when there is no title. Example:
     * title "T" and artist "R" with no album or year gives "T (R)".
     */
    private String describeTrack(final AudioItem item) {
        String desc = ""; // $NON-NLS-1$

        // A null item leaves desc empty, and it is still passed to the listening_to format.
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean b1 = (album != null && album.length() > 0);
                boolean b2 = (artist != null && artist.length() > 0);
                boolean b3 = (year != null && year.length() > 0);
                // Choosing the first part that is present keeps the commas correct: album then
                // artist then year, each later part getting ", " before it.
                if (b1 || b2 || b3) {
                    title += " ("; // $NON-NLS-1$
                    if (b1) {
                        title += album;
                        if (b2) {
                            title += ", " + artist; // $NON-NLS-1$
                        }
                        if (b3) {
                            title += ", " + year; // $NON-NLS-1$
                        }
                    } else if (b2) {
                        title += artist;
                        if (b3) {
                            title += ", " + year; // $NON-NLS-1$
                        }
                    } else if (b3) {
                        title += year;
                    }
                    title += ")"; // $NON-NLS-1$
                }
                desc = title;
                // Remote items get their URI after a space so the shared text carries a link to
                // the source.
                if (item.isRemote()) {
                    if (desc.length() > 0) {
                        desc += " "; // $NON-NLS-1$
                    }
                    desc += item.uri;
                }
            } else {
                // With no title the URI alone is used; an empty URI leaves desc empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    desc = item.uri;
                }
            }
        }

        // Every result goes through the listening_to string with desc as its argument.
        return getString(R.string.listening_to, desc);
    }

    /**
     * Carries out a sound-setting request (1 ringtone, 2 notification, 3 alarm) once external
     * storage may be written. Without that permission it shows a rationale or requests it
     * directly, and onRequestPermissionsResult finishes the job with the same code. The pending
     * fields keep the request alive across those callbacks.
     */
    private void handleRingtoneRequest(int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        // The permission is checked here, at the moment of use, because the user may have revoked
        // it since the last time.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, a dialog explains first; OK asks for the
            // permission, and cancel or negative drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio100916.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // Direct request; the pending fields stay set until onRequestPermissionsResult
                // consumes them.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // Permission already held: codes 1, 2 and 3 map to the RingtoneManager types; any
            // other code does nothing.
            switch (requestCode) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request is done, so nothing is left pending.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Code 50 is the system write-settings screen that requestWriteSettingsPermission opens. On
     * return, a still-pending request runs again through the storage check; if writing is still
     * not allowed, the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // resultCode is not read, because that screen's result does not say whether permission was
        // granted; canWriteSettings asks the system instead.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    handleRingtoneRequest(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        // Every result is also passed on to the superclass.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Finishes a storage-permission request for codes 1 to 3 using the index saved in
     * pendingItemIndex; a denial or empty result does nothing. Other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared in every case, including codes meant for the superclass.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * One handler for every transport control, chosen by view id.
     */
    @Override
    public void onClick(View view) {
        // Null views are ignored.
        if (view == null) {
            return;
        }

        int id = view.getId();

        // Play hands this list to the service and sends the play action with the list's current
        // index (0 when there is no list); analytics are logged only when the service exists.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Example: a list whose current index is 3 plays track 3, so play resumes at the
                // selection rather than the top.
                int track = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", track);
                intent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
                startService(intent);

                // analytics
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio100916"); // $NON-NLS-1$ // $NON-NLS-2$
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                // Pause and stop act through the service's own action strings and do nothing
                // before it is bound.
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service only when it plays this list; otherwise they
            // just move the list cursor and redraw, and without a list a toast is shown.
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Only the cursor moves here; nothing plays until play is pressed.
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // toggle shuffle
            ShuffleMode mode = currentShuffleMode();
            // Toggles between SEQUENTIAL and SHUFFLE; setShuffleMode updates both playlists, the
            // indicator and the stored preference and shows the toast.
            String toast;
            if (mode == ShuffleMode.SEQUENTIAL) {
                mode = ShuffleMode.SHUFFLE;
                toast = getString(R.string.audio_shuffle_is_on);
            } else {
                mode = ShuffleMode.SEQUENTIAL;
                toast = getString(R.string.audio_shuffle_is_off);
            }
            // sync the playlists and save our choice
            setShuffleMode(mode, toast);
        } else if (id == R.id.indicator_repeat) {
            // toggle repeat mode
            RepeatMode mode = currentRepeatMode();
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; an unknown mode returns before anything
            // changes.
            String toast;
            // The toast text is chosen together with the next mode so the message always names the
            // mode just set.
            switch (mode) {
                case OFF:
                    mode = RepeatMode.ONE_TRACK;
                    toast = getString(R.string.repeating_current_song);
                    break;
                case ONE_TRACK:
                    mode = RepeatMode.ALL_TRACKS;
                    toast = getString(R.string.repeating_all_songs);
                    break;
                case ALL_TRACKS:
                    mode = RepeatMode.OFF;
                    toast = getString(R.string.repeat_is_off);
                    break;
                default:
                    return;
            }
            // sync the playlist with the service and save our choice
            setRepeatMode(mode, toast);
        }
    }

    /**
     * Keeps the list scroll position and the current track in preferences every time the screen
     * leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();

        // Reset so it is false again after a configuration change has finished.
        configChanging = false;
    }

    /**
     * Returning to a stopped screen loads again according to the manager's last status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-backed playlists are reloaded; a list built from resources needs nothing.
        if (playlistExpandable) {
            // Ads are reset before reloading.
            AdHelper.reset();

            // EXPANDED expands from the resource arrays again; SAVED loads the saved file with a
            // max age of 86400000 ms, which is 24 hours.
            PlaylistStatus status = Audio100916_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the dialog, lookup, title and action flags under the same keys that onCreate reads
     * back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save current item
        if (pendingItem != null) {
            // Stored only when a lookup was running, so onCreate can tell a lookup must resume.
            outState.putParcelable("GettingTrackInfo", pendingItem); //$NON-NLS-1$
        }

        // Saved even when null, so the restored value is null too.
        outState.putString("LastBad7Html", lastBadHtml); //$NON-NLS-1$

        // save track info data
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo); //$NON-NLS-1$
        // The scroll offset is read only while the dialog shows; otherwise the saved key is absent
        // and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY); //$NON-NLS-1$
            }
        }
        // The dialog text is saved whether or not the dialog shows, so a later showDialog(2) still
        // has its content.
        outState.putString("TrackInfoTitle", trackInfoTitle); //$NON-NLS-1$
        outState.putString("TrackInfoAlbum", trackInfoAlbum); //$NON-NLS-1$
        outState.putString("TrackInfoArtist", trackInfoArtist); //$NON-NLS-1$
        outState.putString("TrackInfoYear", trackInfoYear); //$NON-NLS-1$
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast); //$NON-NLS-1$
        outState.putString("TrackInfoDescription", trackInfoDescription); //$NON-NLS-1$

        // save action data
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady); //$NON-NLS-1$
        // Lets a recreated menu keep the refresh action and start its spinner.
        outState.putBoolean("NeedRefreshAction", needRefreshAction); //$NON-NLS-1$

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable); //$NON-NLS-1$

        // Restored title text; onCreate shows it again before the service reconnects.
        outState.putString("StatusText", statusText); //$NON-NLS-1$
    }

    /**
     * Only marks the configuration change; the superclass supplies the retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds both services and registers the three receivers. The null and bound checks make
     * repeated onStart calls cost nothing.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read on every start so a changed preference takes effect without recreation.
        playerType = PodcastPreferences.getPlayerType(this);

        // The START action and player type extra travel with the bind intent; BIND_AUTO_CREATE
        // creates the service if it is not running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.seltatix.indiafmradios.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound without an action.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter intentFilter;

        // Each receiver is registered only when its field is null; onStop nulls the fields, so
        // every start registers afresh.
        if (audioReceiver == null) {
            // Broadcast receivers for handling events sent from the AudioService.
            intentFilter = new IntentFilter("com.seltatix.indiafmradios.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.seltatix.indiafmradios.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.seltatix.indiafmradios.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.seltatix.indiafmradios.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to the filter, so senders whose intents carry that
            // category still match.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                // broadcastManager comes from onCreate, which always runs before onStart.
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Ringtone outcome broadcasts.
        if (ringtoneReceiver == null) {
            intentFilter = new IntentFilter("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.seltatix.indiafmradios.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Every outcome the playlist manager can announce.
        if (playlistReceiver == null) {
            intentFilter = new IntentFilter("com.seltatix.indiafmradios.Audio100916.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.seltatix.indiafmradios.Audio100916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.seltatix.indiafmradios.Audio100916.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.seltatix.indiafmradios.Audio100916.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.seltatix.indiafmradios.Audio100916.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Before the service connects audioService is usually null here, so this shows the cleared
        // state and onServiceConnected refreshes it later.
        refreshPlayerUi();
    }

    /**
     * Undoes onStart in reverse: save if needed, cancel background work, unbind, unregister, and
     * drop cached view references.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saves only a manager-backed list and only when the manager is not loading or expanding,
        // so a save never races a load.
        if (playlistExpandable && !Audio100916_PlaylistManager.isLoadingOrExpanding(this)) {
            // save the playlist
            savePlaylist();
        }

        // stop the current cache task
        if (cacheTask != null) {
            // cancel(true) interrupts the pass; its loop also stops at the next isCancelled check.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from service
        if (serviceBound) {
            // Both flags are cleared so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropped so the next use looks them up again in the current layout.
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and clears any pending spinner request.
        stopRefreshAnimation();
    }

    /**
     * Cancels any lookup still running so it cannot post results to a destroyed screen.
     */
    @Override
    public void onDestroy() {
        // Cancelling here also keeps the task from holding the activity after it is gone.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        // Cleared before super.onDestroy so later callbacks see no service.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Share is pinned to the toolbar; refresh is kept only when needRefreshAction is set, and a
     * spinner requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // shareVisible is true in the shown code, so the share item is always kept.
        if (shareVisible) {
            MenuItem it = menu.findItem(R.id.share);
            if (it != null) {
                it.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (it != null) {
                    it.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    it.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Removing share leaves the rest of the menu as inflated.
            menu.removeItem(R.id.share);
        }
        // Keeps a reference to the refresh item, which the spinner helpers need.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // Handles a spinner request made before the menu existed.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // With no refresh item, the spinner helpers only record requests.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater and menu to the superclass's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu opens, so they
     * agree with the toolbar indicators.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // currentShuffleMode reads the saved preference first, so the check follows the last
        // stored choice.
        if (currentShuffleMode() == ShuffleMode.SEQUENTIAL) {
            MenuItem mi = menu.findItem(R.id.shuffle_mode);
            if (mi != null) {
                SubMenu sub = mi.getSubMenu();
                if (sub != null) {
                    mi = sub.findItem(R.id.shuffle_mode_off);
                    if (mi != null) {
                        mi.setChecked(true);
                    }
                }
            }
        } else {
            MenuItem mi = menu.findItem(R.id.shuffle_mode);
            if (mi != null) {
                SubMenu sub = mi.getSubMenu();
                if (sub != null) {
                    mi = sub.findItem(R.id.shuffle_mode_on);
                    if (mi != null) {
                        mi.setChecked(true);
                    }
                }
            }
        }

        MenuItem mi;
        SubMenu sub;
        // Same check for the repeat submenu; each mode maps to one entry.
        RepeatMode mode = currentRepeatMode();
        switch (mode) {
            case OFF:
                mi = menu.findItem(R.id.repeat_mode);
                if (mi != null) {
                    sub = mi.getSubMenu();
                    if (sub != null) {
                        mi = sub.findItem(R.id.repeat_mode_off);
                        if (mi != null) {
                            mi.setChecked(true);
                        }
                    }
                }
                break;
            case ONE_TRACK:
                mi = menu.findItem(R.id.repeat_mode);
                if (mi != null) {
                    sub = mi.getSubMenu();
                    if (sub != null) {
                        mi = sub.findItem(R.id.repeat_mode_single);
                        if (mi != null) {
                            mi.setChecked(true);
                        }
                    }
                }
                break;
            case ALL_TRACKS:
                mi = menu.findItem(R.id.repeat_mode);
                if (mi != null) {
                    sub = mi.getSubMenu();
                    if (sub != null) {
                        mi = sub.findItem(R.id.repeat_mode_all);
                        if (mi != null) {
                            mi.setChecked(true);
                        }
                    }
                }
                break;
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Menu actions. The shuffle entries and missing-playlist repeat entries set handled to false,
     * so super.onOptionsItemSelected still receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        // Dispatch is by menu item id.
        switch (menuItem.getItemId()) {
            // Refresh saves the scroll position and then expands the playlist from resources
            // again, which also starts the spinner.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                // analytics
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio100916"); // $NON-NLS-1$ // $NON-NLS-2$
                break;
            // Only shows a toast; it does not scroll the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Stop does nothing before the service is bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Shuffle is applied even without a playlist, but the event is still passed on to the
            // superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // Repeat needs a playlist; without one the event goes to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            // Builds the share text from the service's track when it has one, else from the list's
            // current item, and else from the app name.
            case R.id.share:
                // track name
                String text = "";
                // Service text is used only if it is non-empty and not the no_track placeholder;
                // remote items add their URI after a space.
                if (audioService != null && audioService.hasTrack()) {
                    String name = audioService.getNowPlayingText();
                    if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, name);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (text.length() > 0) {
                            text += " "; // $NON-NLS-1$
                        }
                        text += item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used only when the service has no track and the list has a current index.
                    text = describeTrack(playlist.getCurrentItem());
                }

                // Fallback so the shared text is never empty.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                // Plain-text ACTION_SEND, for whatever app the user picks.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain"); //$NON-NLS-1$

                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            default:
                handled = false;
                break;
        }
        // || runs the superclass only for unhandled items.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Dialog 2 is the track info view and dialog 3 the indeterminate progress shown while info
     * loads. The dialog id is the contract with showDialog and removeDialog in this class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog pd;

        switch (id) {
            // Track info dialog; its view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach it.
            case 2:
                LayoutInflater li = LayoutInflater.from(this);
                // Inflated with a null parent because the AlertDialog becomes its container.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // Progress dialog for a lookup in progress.
            case 3:
                pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling stops the lookup and removes the dialog, so the next showDialog(3)
                // creates it again.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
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
     * Fills dialog 2 from the trackInfo fields, or starts the lookup for dialog 3. Because a
     * lookup starts each time dialog 3 is prepared, showDialog(3) is the step that begins fetching
     * info.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        String title;
        View v;
        ScrollView scrollView;
        TextView textView;

        // Returns early when the dialog is not meant to show or its view is missing.
        if (id == 2) {
            // Both conditions are required, since the view exists only after onCreateDialog and
            // the flag only after showTrackInfoDialog.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            final View view = trackInfoView;
            textView = (TextView)view.findViewById(R.id.title_text);
            if (textView != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    title = trackInfoTitle;
                } else {
                    title = getString(R.string.track_has_no_title);
                }
                textView.setText(title);
            }

            // Artist, album, year, stream and description sections each show a heading, rule and
            // text only when their value is non-empty, and are otherwise GONE.
            v = view.findViewById(R.id.artist_heading);
            final View artistHr = view.findViewById(R.id.artist_line);
            textView = (TextView)view.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (v != null) {
                    v.setVisibility(View.VISIBLE);
                }
                if (artistHr != null) {
                    artistHr.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
                if (artistHr != null) {
                    artistHr.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            v = view.findViewById(R.id.album_heading);
            final View albumHr = view.findViewById(R.id.album_line);
            textView = (TextView)view.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (v != null) {
                    v.setVisibility(View.VISIBLE);
                }
                if (albumHr != null) {
                    albumHr.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
                if (albumHr != null) {
                    albumHr.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            v = view.findViewById(R.id.year_heading);
            final View yearHr = view.findViewById(R.id.year_line);
            textView = (TextView)view.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (v != null) {
                    v.setVisibility(View.VISIBLE);
                }
                if (yearHr != null) {
                    yearHr.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
                if (yearHr != null) {
                    yearHr.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            v = view.findViewById(R.id.shoutcast_heading);
            final View shoutcastHr = view.findViewById(R.id.shoutcast_line);
            textView = (TextView)view.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (v != null) {
                    v.setVisibility(View.VISIBLE);
                }
                if (shoutcastHr != null) {
                    shoutcastHr.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
                if (shoutcastHr != null) {
                    shoutcastHr.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            v = view.findViewById(R.id.description_heading);
            final View descriptionHr = view.findViewById(R.id.description_line);
            textView = (TextView)view.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (v != null) {
                    v.setVisibility(View.VISIBLE);
                }
                if (descriptionHr != null) {
                    descriptionHr.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The saved scroll offset applies only when there is a description, the one
                    // section long enough to scroll.
                    scrollView = (ScrollView)view.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after layout, when the content height is
                        // known.
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
                if (descriptionHr != null) {
                    descriptionHr.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

        } else if (id == 3) {
            // Dialog 3 picks a lookup by item type: live stream, bundled asset, or other stream.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live stream: a query runs only for a URL other than lastBadHtml; otherwise the
                // dialog shows with TrackInfo.empty() right away.
                if (item.type.isLiveStream()) {
                    // pendingItem is set again so a lookup still running survives recreation.
                    if (hasNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask2.ResultListener listener = new Audio100916StreamResultListener(this, item);
                        StreamInfoTask2 liveTask = new StreamInfoTask2(listener);
                        metadataTask = liveTask;
                        liveTask.execute(item.uri);
                    } else {
                        // The empty info gives a dialog with just the item's title and
                        // description.
                        showTrackInfoDialog(item, TrackInfo.empty());
                    }
                } else {
                    // Non-live items always run a metadata lookup.
                    pendingItem = item;
                    TrackInfoListener listener = new Audio100916TrackMetadataListener(this, item);
                    // Assets are opened from the APK through AssetManager.openFd, which needs the
                    // full path within assets.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        metadataTask = assetTask;
                        try {
                            String path = item.uri;
                            // Example: folder "music" and uri "a.mp3" give the path "music/a.mp3";
                            // a null or empty folder leaves the uri unchanged.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) { //$NON-NLS-1$
                                path = folder + "/" + path; //$NON-NLS-1$
                            }
                            assetTask.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            // On failure the lookup state is cleared and an error runnable is
                            // posted instead of showing the dialog.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio100916TrackInfoErrorRunnable(this));
                            }
                        }
                    } else {
                        // Any other item is queried by its URI.
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        metadataTask = streamTask;
                        streamTask.execute(item.uri);
                    }
                }
            } else {
                // No pending item, so the progress dialog is removed on a later loop pass rather
                // than while it is being prepared.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * A list screen, not a detail screen.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio"; // $NON-NLS-1$
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio100916_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Parent classes come from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared static helper.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Loads the ad into contentAdLayout after the superclass's delayed ad step.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Empty on purpose: leaving the screen triggers no extra step.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets up the layout, controls and list, restores saved state, then obtains the playlist:
     * built from resources, requested from the manager, or left to a load already under way.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come first: onStart relies on it to register receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        Intent intent;

        setToolbarTitle(R.string.Audio100916_activity_title);

        // The music controls stub is inflated into the layout; if inflation yields nothing, the
        // stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated view keep its own id from the layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Watch for button clicks.
        if (playButton == null) {
            // The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
            // them.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Fixed size lets RecyclerView skip re-measuring when items change.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // A vertical linear layout; saveListPosition and restoreListPosition use this manager.
        playlistView.setLayoutManager(layoutManager);

        // Resolved only once.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean configChange = false;

        // configChange becomes true when the info dialog was showing or a lookup was running; it
        // later turns the playlist max age to 0.
        if (savedInstanceState != null) {
            configChange        = savedInstanceState.getBoolean("ShowingTrackInfo"); //$NON-NLS-1$
            showingTrackInfo    = configChange;
            lastBadHtml         = savedInstanceState.getString("LastBad7Html"); //$NON-NLS-1$

            // A restored pendingItem means a lookup was interrupted; onPrepareDialog for dialog 3
            // starts it again.
            pendingItem  = savedInstanceState.getParcelable("GettingTrackInfo"); //$NON-NLS-1$
            if (pendingItem != null) {
                configChange = true;
            }
            trackInfoTitle          = savedInstanceState.getString("TrackInfoTitle"); //$NON-NLS-1$
            trackInfoAlbum          = savedInstanceState.getString("TrackInfoAlbum"); //$NON-NLS-1$
            trackInfoArtist         = savedInstanceState.getString("TrackInfoArtist"); //$NON-NLS-1$
            trackInfoYear           = savedInstanceState.getString("TrackInfoYear"); //$NON-NLS-1$
            trackInfoShoutcast      = savedInstanceState.getString("TrackInfoShoutcast"); //$NON-NLS-1$
            trackInfoDescription    = savedInstanceState.getString("TrackInfoDescription"); //$NON-NLS-1$
            trackInfoScrollY        = savedInstanceState.getInt("TrackInfoScrollY", 0); //$NON-NLS-1$

            statusText              = savedInstanceState.getString("StatusText"); //$NON-NLS-1$

            // The saved title is shown before any service state arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady  = savedInstanceState.getBoolean("StartProgressWhenActionReady"); //$NON-NLS-1$
            needRefreshAction       = savedInstanceState.getBoolean("NeedRefreshAction"); //$NON-NLS-1$

            // Restored here, but recalculated below whenever the manager is idle.
            playlistExpandable      = savedInstanceState.getBoolean("PlaylistIsExpandable"); //$NON-NLS-1$
        }

        // read the autoplay parameter if any
        intent = getIntent();
        // An intent from a notification never triggers the initial play-from-start.
        boolean fromNotification = false;
        if (intent != null) {
            // -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1); //$NON-NLS-1$
            fromNotification = intent.getBooleanExtra("fromNotification", false); //$NON-NLS-1$
        }

        // Recreation and notification launches skip the play-from-start.
        initialAutoPlay = (savedInstanceState == null && !fromNotification);

        // Manager idle: decide how the playlist is obtained. Manager busy: the result comes by
        // broadcast.
        if (!Audio100916_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is decided from the track type and file arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio100916_track_types, R.array.Audio100916_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Normally a saved list up to 86400000 ms (24 hours) old is accepted; while a
                // dialog or lookup is being restored, max age 0 is passed instead.
                startPlaylistLoad(!showingTrackInfo && !configChange ? 86400000L : 0L);
            } else {
                // Non-expandable lists are built here synchronously from the same arrays the
                // manager would use.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id that expandPlaylist uses, so playlists built either way can match.
                expander.id = "Audio100916/playlist_37";
                expander = expander.addTracks(this, R.array.Audio100916_track_files, R.array.Audio100916_track_titles, R.array.Audio100916_track_descriptions, R.array.Audio100916_track_types);
                expander.loadMode = LoadMode.AUTOMATIC;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = currentRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // A load is already running: only a fresh launch reads expandability again, and the
            // spinner starts if the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio100916_track_types, R.array.Audio100916_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the spinner while an expand is in progress.
            if (Audio100916_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Advertising
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        // Only recorded.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means the tint is taken from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Checks each precondition in order and shows a toast at the first one that fails; when all
     * pass it starts SetRingtoneService with the item, the playlist folder and the sound type.
     */
    private void setRingtone(final int position, final int type) {
        final Playlist pl = playlist;

        // External storage must be mounted first; the toast names the requested sound type.
        if (!Audio100916.isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (pl == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // An invalid index gives a null item and the error toast.
        AudioItem item = (pl.isValidIndex(position) ? pl.getItem(position) : null);
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams cannot be used as sounds.
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Devices with no phone radio cannot take a ringtone; notification and alarm sounds still
        // go through.
        if (!hasCellularSupport() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The service does the actual work and reports back through the RINGTONE_SET and ERROR
        // broadcasts.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_FOLDER", pl.folder);
        intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Maps a RingtoneManager type to its display label for toasts.
     */
    private String getSoundTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                // Only the three types are expected; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + type); //$NON-NLS-1$
        }
    }

    /**
     * A tapped row plays that track; negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        // Analytics are logged even when playTrack finds no item.
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio100916"); // $NON-NLS-1$ // $NON-NLS-2$
    }

    /**
     * Builds a row's context menu. Each entry's group id encodes the action (6 info, 1 to 3 sound
     * types, 4 share) and its item id is the row position, which onContextItemSelected reads back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        final Playlist pl = playlist;
        AudioItem item;

        // Nothing is added for an invalid position, so no menu entries appear.
        if (pl == null || !pl.isValidIndex(position)) {
            return;
        }

        item = pl.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the item exists.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires a phone radio, matching the check in setRingtone.
        if (ringtoneAllowed && hasCellularSupport()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationSoundAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmSoundAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the row position set in onCreateItemContextMenu.
        int position = item.getItemId();
        // -1 is not a row; such items go to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // The group id selects the action.
        final int groupId = item.getGroupId();
        final Playlist pl = playlist;
        AudioItem track;
        Intent intent = null;
        boolean isCurrent;

        switch (groupId) {
            // Track info: sets pendingItem and shows dialog 3, whose preparation starts the
            // lookup.
            case 6:
                // track info
                if (pl != null) {
                    track = pl.getItem(position);
                    if (track != null) {
                        pendingItem = track;
                        showDialog(3);
                    }
                }
                break;
            // Sound entries: with write-settings access the request goes to handleRingtoneRequest;
            // otherwise the settings screen is requested and onActivityResult resumes it.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        handleRingtoneRequest(1, position);
                        break;
                    }
                    // Saves the request in the pending fields before opening the settings screen.
                    requestWriteSettingsPermission(1, position);
                }
                break;
            case 2:
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        handleRingtoneRequest(2, position);
                        break;
                    }
                    requestWriteSettingsPermission(2, position);
                }
                break;
            case 3:
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        handleRingtoneRequest(3, position);
                        break;
                    }
                    requestWriteSettingsPermission(3, position);
                }
                break;
            // Share: the same text as describeTrack, with the app-name fallback.
            case 4:
                if (shareAllowed) {
                    int message;

                    if (pl != null) {
                        track = pl.getItem(position);
                        if (track != null) {
                            String text = describeTrack(track);
                            if (text.length() == 0) {
                                // Fallback so the shared text is never empty.
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain"); //$NON-NLS-1$

                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            message = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        message = R.string.error_no_playlist;
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Download and play: builds a PLAY intent for this track and wraps it in a
            // PendingIntent, which is fired once the download allows playback. Live streams and
            // non-downloadable items are skipped.
            case 11:
                // download and play
                if (pl != null) {
                    track = pl.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent distinct from earlier
                        // ones.
                        int reqId = IdGenerator.next();

                        String path = track.title;
                        Intent playIntent = new Intent("com.seltatix.indiafmradios.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);

                        if (pl != null) {
                            playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_ID", pl.id);
                        }

                        // The manager prefix and the load PendingIntent let the service reload
                        // this playlist if it lacks it when the intent fires.
                        playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_MANAGER_PREFIX", Audio100916_PlaylistManager.getPackagePrefix());

                        if (path != null && !path.isEmpty()) {
                            playIntent.putExtra("com.seltatix.indiafmradios.extra.TITLE", path);
                        }

                        // playlist load pending intent
                        Intent loadIntent = Audio100916_PlaylistManager.createLoadIntent(this, "Audio100916_playlist.json");
                        // Also gets its own fresh request code.
                        playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // fired once the download allows playback
                        PendingIntent p = PendingIntent.getService(this, reqId, playIntent, 0);

                        // A null PendingIntent shows an error and no download starts.
                        if (p != null) {
                            if (cacheService != null) {
                                // With the cache service bound it is called directly; otherwise it
                                // is started with a DOWNLOAD intent carrying the same autoplay
                                // PendingIntent.
                                cacheService.download(track.uri, false, true, p);
                            } else {
                                // start the cache service so we can begin downloading
                                intent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                // Uses the application context so the service start does not
                                // depend on this activity.
                                intent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", track.uri);
                                intent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY", true);
                                intent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY_INTENT", p);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio100916"); // $NON-NLS-1$ // $NON-NLS-2$
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: the same route without autoplay.
            case 12:
                // download only
                if (pl != null) {
                    track = pl.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Unbound cache service: a DOWNLOAD intent with AUTOPLAY false; bound:
                        // requestDownload.
                        if (cacheService == null) {
                            // start the cache service so we can begin downloading
                            intent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", track.uri);
                            intent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.requestDownload(track.uri);
                        }
                    }
                }
                break;
            // Needs a bound cache service; otherwise nothing is cancelled.
            case 13:
                // cancel download
                if (pl != null && cacheService != null) {
                    track = pl.getItem(position);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;
            // Both ids play the row.
            case 14:
            case 15:
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio100916"); // $NON-NLS-1$ // $NON-NLS-2$
                break;
            // Pause and stop act only when the service plays this list and the row is playable, so
            // another list's playback is never affected.
            case 16:
                // pause
                isCurrent = false;
                if (audioService != null && pl != null) {
                    // The row must also be playable on this list.
                    isCurrent = pl.matches(audioService.getPlaylist()) && pl.isPlayableAt(position);
                }
                if (isCurrent) {
                    audioService.startIndex = 0;
                    audioService.setPlayOnStart(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                // stop
                isCurrent = false;
                if (audioService != null && pl != null) {
                    isCurrent = pl.matches(audioService.getPlaylist()) && pl.isPlayableAt(position);
                }
                if (isCurrent) {
                    audioService.startIndex = 0;
                    audioService.setPlayOnStart(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Resets the saved progress to 0; when the row's list is playing it also seeks the
            // player to 0. The list is redrawn only when something was reset.
            case 18:
                // reset the playback position
                if (audioService != null && pl != null) {
                    boolean refresh = false;
                    // The service is reset only when this list is current; the cache progress is
                    // reset either way.
                    isCurrent = pl.matches(audioService.getPlaylist()) && pl.isPlayableAt(position);
                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setPlayOnStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(pl.getUri(position), 0);
                        }
                        refresh = true;
                    } else if (cacheService != null) {
                        // Not current: only the cached progress is reset.
                        cacheService.setItemProgress(pl.getUri(position), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, directly when bound or through a DELETE intent when not.
            case 19:
                // delete the cached file
                if (pl != null) {
                    track = pl.getItem(position);
                    if (track != null) {
                        if (cacheService == null) {
                            intent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", track.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCached(track.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Moves the list to the position, then, only when the adapter has an item there and the
     * service is bound, hands over the list and sends the play action with that index.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            // The index is set even when nothing plays, so the cursor follows the tap.
            playlist.setCurrentIndex(position);
        }
        // The item is taken from the adapter, which shows the same playlist.
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        final AudioItem item = (adapter != null ? adapter.getItem(position) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPlayOnStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            // Not bound: binds with the same play intent, and onServiceConnected refreshes the
            // controls; bound: refreshes now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * A URL counts as new unless null or equal to lastBadHtml.
     */
    private boolean hasNewHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Called by the lookup listeners when info arrives. It ends the lookup, then on the handler
     * thread closes the progress dialog, fills the dialog fields and shows dialog 2.
     */
    void showTrackInfoDialog(final AudioItem extraItem, final TrackInfo extra) {
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // The progress dialog is removed before the info dialog is shown.
                    removeDialog(3);

                    String s;
                    String status;
                    String curr;
                    String peak;
                    String max;
                    String units;
                    String nl;

                    // Only a real TrackInfo (not empty()) adds stream details; the comparison is
                    // by identity with the empty instance.
                    if (extra != null && extra != TrackInfo.empty()) {
                        nl = System.getProperty("line.separator"); // $NON-NLS-1$
                        s = extra.getSongTitle();
                        // Example: item title "Station" and song "Song" give "Station", two line
                        // separators, then "Song".
                        trackInfoTitle = (s.length() > 0 ? extraItem.title + nl + nl + s : extraItem.title);
                        // status 0 means offline; any other value means online.
                        status = getString(extra.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        curr = getString(R.string.metadata_current_listeners, extra.currentListeners, extra.uniqueListeners);
                        peak = getString(R.string.metadata_peak_listeners, extra.peakListeners);
                        max  = getString(R.string.metadata_max_listeners, extra.maxListeners);
                        units = getString(R.string.metadata_bitrate, extra.bitrate);
                        s = status + nl + curr + nl + peak + nl + max + nl + units;
                    } else {
                        trackInfoTitle = extraItem.title;
                        s = ""; // $NON-NLS-1$
                    }

                    trackInfoShoutcast = s;
                    trackInfoArtist = ""; // $NON-NLS-1$
                    trackInfoAlbum = ""; // $NON-NLS-1$
                    trackInfoYear = ""; // $NON-NLS-1$
                    // Artist, album and year are blanked so their sections hide; the description
                    // comes from the item.
                    trackInfoDescription = extraItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);

                    // Only a check; its result is not used.
                    hasNewHtml(extraItem.uri);
                }
            });
        }
    }

    // The split-out track info helpers (Audio100916TrackMetadataListener,
    // Audio100916ShowTrackInfoRunnable) reach the activity's steps through these.
    // Ends the lookup.
    void resetTrackInfo() {
        metadataTask = null;
        pendingItem = null;
    }

    // The filled dialog starts at its top.
    void bindTrackInfo() {
        trackInfoScrollY = 0;
    }

    // Nothing is left to prepare before showDialog: onPrepareDialog fills the dialog from the fields.
    void refreshTrackInfo() {
    }

    /**
     * Sets the mode on both the activity's and the service's list, shuffling each at most once,
     * then updates the indicator, stores the mode under PLAYLIST_MODE and shows the toast if one
     * is given.
     */
    private void setShuffleMode(ShuffleMode mode, String toastMessage) {
        // sync the two
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist p = (audioService != null ? audioService.getPlaylist() : null);
        if (p != null) {
            p.shuffleMode = mode;
            // don't shuffle twice
            if (mode == ShuffleMode.SHUFFLE && (playlist == null || !p.hasSameOrder(playlist))) {
                // When both fields hold the same object, hasSameOrder is expected to hold after
                // the first shuffle, so that list is not shuffled again.
                p.shuffle();
            }
        }

        // update indicator
        updateShuffleIndicator(mode);

        // save the mode
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so a following currentShuffleMode reads the new
                // value.
                editor.putString("PLAYLIST_MODE", mode.name()).commit();
            }
        }

        // show a toast if present
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Tints the shuffle indicator active or inactive.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                // SHUFFLE only recolours and keeps the current drawable.
                case SHUFFLE:
                    shuffle.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and the activity's list, then updates the indicator, stores it
     * under REPEAT_MODE and shows the toast if one is given.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        // sync the two
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // update indicator
        updateRepeatIndicator(mode);

        // save the mode
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name; loadSavedRepeatMode reads it back with valueOf.
                editor.putString("REPEAT_MODE", mode.name()).commit();
            }
        }

        // show a toast if present
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Chooses the drawable and tint per mode; ONE_TRACK uses the repeat-one icon.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                // ONE_TRACK and ALL_TRACKS end with the active tint, OFF with the inactive one.
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Brings both indicators in line with the current modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(currentShuffleMode());
        updateRepeatIndicator(currentRepeatMode());
    }

    /**
     * One listener serves both buttons; it tells them apart by the `which` value.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener positive, DialogInterface.OnCancelListener cancel) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, positive)
                .setNegativeButton(android.R.string.cancel, positive)
                .setOnCancelListener(cancel)
                .create().show();
    }

    /**
     * Reuses one Toast so quick toggles replace the message instead of queuing several.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created once, with empty text.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); //$NON-NLS-1$
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Shows pause in place of play only while playing this list; in every other case play is
     * visible and pause is hidden.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        // Playing on another list still shows play, because isPlaylistActive is false.
        boolean specialButton = (playing && isPlaylistActive());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (specialButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (specialButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Takes the toolbar swatch: a background other than -1 colours the controls panel; the
     * foreground colour tints the icons.
     */
    @Override
    protected void onToolbarSwatchReady(final int backColor, final int color) {
        // -1 means no background colour is available.
        if (backColor != -1) {
            toolbarColor = backColor;

            // music panel
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // icons
        applyThemeColors(color);
    }

    /**
     * Works out the active tint and its secondary inactive tint, then applies them to the
     * transport icons and labels.
     */
    private void applyThemeColors(int color) {
        // -1 means take the text colour of the toolbar theme; with no theme, activeTint stays as
        // it was.
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeId));
                activeTint = color;
            }
        } else {
            activeTint = color;
        }
        // The inactive tint starts equal to the active one and becomes the theme's secondary
        // colour when a theme exists.
        inactiveTint = activeTint;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveTint = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeId), activeTint);
        }

        // Play, pause, previous, next and the time labels use the active tint.
        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeTint);
        }

        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeTint);
        }

        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        // The indicators start inactive; updateModeIndicators reapplies the per-mode tint.
        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeTint);
        }
    }

    /**
     * Installs the audio layout; the superclass calls this.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Also records the title in statusText, which is saved and compared with no_track elsewhere.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The view is looked up on first use and reused after.
     */
    private void setCurrentTime(final String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Same lazy lookup for the total-time label.
     */
    private void setTotalTime(final String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Looks the seek bar up again if needed, then sets zero and "0:00".
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00"); //$NON-NLS-1$
    }

    /**
     * Places an empty playlist shell in the manager's static slot, then asks the manager to expand
     * it from the resource arrays and save the result. The answer arrives as PLAYLIST_EXPANDED or
     * ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.seltatix.indiafmradios.Audio100916.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio100916_PlaylistManager.class);
        Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);

        // The same id as the list built in onCreate.
        exp.id = "Audio100916/playlist_37";
        exp.loadMode = LoadMode.AUTOMATIC;
        exp.shuffleMode = currentShuffleMode();
        exp.repeatMode = currentRepeatMode();
        exp.ownerClassName = getClass().getName();
        // The shell has to be in place before the service starts, since the manager takes it from
        // this static slot.
        Audio100916_PlaylistManager.setSharedPlaylist(exp.build());

        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID", R.array.Audio100916_track_files);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio100916_track_titles);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio100916_track_descriptions);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio100916_track_types);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", "Audio100916_playlist.json");
        // Asks the manager to save after expanding, which is why the EXPANDED handler does not
        // save.
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Stopped by the EXPANDED or ERROR_EXPANDING broadcast.
        startRefreshAnimation();
    }

    /**
     * Binds the current playlist to the list view, restores the scroll position, and then runs any
     * autoplay still pending.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }

        PlaylistAdapter adapter;

        // The adapter is created once and later only given the new playlist.
        if (playlistView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio100916);
            playlistView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll is restored after rebinding so the position refers to the new rows.
        restoreListPosition();

        // do we autoplay?
        if (playlist != null && audioService != null) {
            boolean sync;
            // switch to a particular track
            if (autoPlayTrack >= 0) {
                // sync is true when the service already plays this list.
                sync = playlist.matches(audioService.getPlaylist());
                // Autoplay fires only while the service is stopped, or paused on a different
                // list. autoPlayTrack is consumed regardless. initialAutoPlay is cleared only when
                // one of the two branches ran.
                if (audioService.isStopped() || (audioService.isPaused() && !sync)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (initialAutoPlay) {
                // play the first track from the loaded playlist
                sync = playlist.matches(audioService.getPlaylist());
                // The first track plays under the same stopped or paused-elsewhere rule.
                if (audioService.isStopped() || (audioService.isPaused() && !sync)) {
                    playTrack(0);
                }
            } else {
                // No pending autoplay, so there is nothing to clear.
                return;
            }
            // Reached only after one of the two autoplay branches.
            initialAutoPlay = false;
        }
    }

    // hands a freshly loaded playlist to the service, keeping the current track where possible
    private void syncServicePlaylist(Playlist pl) {
        // Called after `playlist` has already been replaced with `pl`. checkState runs whenever
        // the service has a list. A service list that does not match the new one is left alone and
        // not replaced.
        if (audioService != null && pl != null) {
            // p is the service's current list; a null p means the new list is set without
            // adjusting any index.
            Playlist p = audioService.getPlaylist();
            if (p != null) {
                Playlist.checkState();
                if (!p.matches(pl)) {
                    return;
                } else {
                    // Keeps the index when it still names the service's current item; otherwise it
                    // looks that item up in the new list, by item first and then by URL.
                    int index = p.getCurrentIndex();

                    // if the current track differs, find it in the new list
                    if (index == -1 || !AudioItem.areSame(p.getItem(index), audioService.getCurrentItem())) {
                        AudioItem curItem = audioService.getCurrentItem();
                        if (curItem != null) {
                            // Example: the playing item moved from index 2 to 5 in the reloaded
                            // list, so indexOf finds 5 and the new list continues from there.
                            index = pl.indexOf(curItem);
                            // try via url
                            if (index == -1) {
                                index = pl.indexOfUrl(curItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (pl.isValidIndex(index)) {
                        pl.setCurrentIndex(index);
                    }
                }
                // Copies the player state onto the new list.
                pl.playerState = audioService.getState();
            }

            // set the new playlist
            audioService.setPlaylist(pl);
            // startIndex is reset each time a list is handed over.
            audioService.startIndex = 0;
        }
    }

    /**
     * One private preferences file holds the repeat and shuffle modes.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.seltatix.indiafmradios.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Prefers the stored mode, then the playlist, then the service, then OFF. loadSavedRepeatMode
     * returns a value whenever preferences exist, so the fallbacks run only when they do not.
     */
    private RepeatMode currentRepeatMode() {
        // saved settings first
        RepeatMode mode = loadSavedRepeatMode();

        // then the playlist, then the service, then the default
        if (mode == null) {
            // Fallback order: playlist first, then service.
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same order as currentRepeatMode, with SEQUENTIAL as the default.
     */
    private ShuffleMode currentShuffleMode() {
        // saved settings first
        ShuffleMode mode = loadSavedShuffleMode();

        // then the playlist, then the service, then the default
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Returns OFF when nothing is stored.
     */
    private RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getAppPreferences();
        RepeatMode mode = null;

        if (prefs != null) {
            final String name = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            // valueOf throws if the stored name is not a RepeatMode constant.
            mode = RepeatMode.valueOf(name);
        }

        return mode;
    }

    /**
     * Returns SEQUENTIAL when nothing is stored.
     */
    private ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getAppPreferences();
        ShuffleMode mode = null;

        if (prefs != null) {
            final String name = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            // valueOf throws on an unknown stored name.
            mode = ShuffleMode.valueOf(name);
        }

        return mode;
    }

    /**
     * Scrolls to the saved first visible row, or to row 0 when none is saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Read from this activity's own getPreferences file, not the mode file.
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the player state and current track when a playlist
     * exists.
     */
    private void saveListPosition() {
        int position;

        if (layoutManager != null) {
            // NO_POSITION (an empty or unlaid list) is stored as 0.
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // Stored only when there is a playlist; restoreListPosition reads back
                        // only the row.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Hands the playlist to the manager through its static slot and asks it to save to
     * Audio100916_playlist.json.
     */
    private void savePlaylist() {
        String filename = "Audio100916_playlist.json";

        Intent intent = new Intent("com.seltatix.indiafmradios.Audio100916.PlaylistManager.action.SAVE", null, this, Audio100916_PlaylistManager.class);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", filename);
        // Has to be set before startService, since the manager reads the list from this slot.
        Audio100916_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * True only when the service exists and its playlist matches this one; most controls act on
     * the service only in that case.
     */
    private boolean isPlaylistActive() {
        return (audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * A cached file counts as present only when the cache service is bound, the name is non-empty
     * and the resolved path exists.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachedPath(path)).exists();
    }

    /**
     * Blinks the current time.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops blinking only when the time view is known, and leaves it visible.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Below API 23 writing settings needs no runtime grant.
     */
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        return Settings.System.canWrite(this);
    }

    /**
     * Keeps the request in the pending fields and asks the user to open the write-settings screen;
     * OK launches it with request code 50, anything else drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Targets this app's own entry in the settings screen.
                                intent.setData(Uri.parse("package:com.seltatix.indiafmradios")); //$NON-NLS-1$
                                // Code 50 is what onActivityResult checks.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Permission Denied
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Reports phone-radio support; with no TelephonyManager the device is assumed to have it.
     */
    private boolean hasCellularSupport() {
        TelephonyManager telephoneManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE means the device has no phone radio.
        return (telephoneManager == null ? true : telephoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks whether external storage is mounted.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Environment.MEDIA_MOUNTED has the value "mounted".
        return "mounted".equals(state);
    }

    /**
     * Expands the refresh action view to show progress, or records the request when the menu item
     * does not exist yet.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            // onCreateOptionsMenu reads this to start the spinner later.
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner and clears any recorded request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the manager to load the saved playlist if it is no older than maxAge ms; the result
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.seltatix.indiafmradios.Audio100916.PlaylistManager.action.LOAD", null, this, Audio100916_PlaylistManager.class);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", "Audio100916_playlist.json");
        // With 0, any saved file counts as too old.
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Brings the controls in line with the service: when it is not playing this list everything is
     * cleared; otherwise duration, position and title are read and a seek listener is attached.
     */
    private void refreshPlayerUi() {
        // Looked up each time, since onStop drops the reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Not active: seek bar disabled, zeros shown, no_track title, blinking stopped, rows
            // redrawn.
            if (audioService == null || !isPlaylistActive()) {
                // clear UI
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00"); //$NON-NLS-1$
                setTotalTime("0:00"); //$NON-NLS-1$
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                // Rows are redrawn even in the cleared state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                // monitor progress
                if (audioService.hasTrack()) {
                    // The seek bar range is the service's duration, in the same units as
                    // getPosition and seekTo.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no real title is shown, so an error message
                    // set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String str;
                    // -1 shows "0:00"; the same applies to the duration below.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        str = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        str = "0:00";
                    }

                    setCurrentTime(str);

                    position = audioService.getDuration();
                    if (position != -1) {
                        str = TimeFormatter.format(position);
                    } else {
                        str = "0:00";
                    }

                    setTotalTime(str);

                    // Starts the progress cycle while the service plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // no current track
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on every refresh.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only user drags seek, and only when the service plays this list; the
                        // time label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });

                // Play or pause button visibility is settled from the current service state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }
}
