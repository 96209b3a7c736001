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

public class Audio100899 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Analytics event type; also returned by getActivityTypeForAnalytics and lower-cased by
	 * eventKey.
	 */
	private static final String EVENT_TYPE = "Audio";
	/**
	 * Label passed as the third argument of every Analytics.logEvent call made by this activity.
	 */
	private static final String EVENT_NAME = "Audio100899";

	/**
	 * Returned by isToolbarEnabled, so the base activity treats this layout as one with a toolbar
	 * widget.
	 */
	private static final boolean SHOW_TOOLBAR = true;
	/**
	 * Returned by isDetailActivity; false means the layout does not need to be detail capable.
	 */
	private static final boolean DETAIL_ACTIVITY = false;

	private static boolean enabled = true;

	/**
	 * Resource id of the app name, looked up once in onCreate while it is still -1; used as the
	 * fallback share text when no track can be described.
	 */
	int appNameId = -1;
    /**
     * Static, so every instance of the activity shares it; used only by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Last toolbar swatch colour, also painted on the control bar; it is set only when
     * onToolbarSwatchReady receives a swatch other than -1.
     */
    private int toolbarColor;

    // Variables for retaining permission requests until WRITE_EXTERNAL_STORAGE is granted
    private int pendingPermissionType = -1, pendingPermissionTrack = -1;

    // Variables needed for tracking playlist and player type
    private Playlist playlist;
    /**
     * Re-read from PodcastPreferences on every onStart; STREAM is only the value before the first
     * onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Toast reused for showing status messages
    private Toast toast = null;

    // Variables used for determining icon colours
    private int iconColor = -1 & ~0x20000000, accentIconColor = -1 & ~0x20000000;

    // Refresh action item of the options menu
    private MenuItem refreshMenuItem;

    /**
     * Text currently shown as the track title
     */
	private String statusText;

    /**
     * Variables used for the service connections and the named receivers
     */
	private boolean serviceBound = false;
	/**
	 * True from the bindService call until onStop, so a second onStart before the connection
	 * arrives does not bind again; onStop clears it together with serviceBound.
	 */
	private boolean serviceBinding = false;
	/**
	 * Taken from the binder's serviceRef once connected; every use checks it for null, and
	 * onDestroy drops it.
	 */
	private AudioService audioService;
	/**
	 * Guards onStart against a second bind to the cache service and tells onStop whether to unbind
	 * it.
	 */
	private boolean cacheBound;
	/**
	 * Set when the cache connection arrives; the context-menu cache actions fall back to start
	 * intents while it is null.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Local broadcast manager used to register and unregister the receivers; it must be set in
	 * onCreate before onStart uses it.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * True when the track resources need the playlist manager to expand them; it decides load
	 * versus direct build in onCreate, the reload in onRestart and the save in onStop, and it
	 * survives recreation through the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * These four flags gate both the context-menu entries and their handlers; with the initial
	 * values, only the share entry is added.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share action stays in the options menu (shown
	 * always as an action) or is removed.
	 */
	private boolean shareMenuVisible = true;
	/**
	 * True only on a fresh start that did not come from a notification; onServiceConnected or
	 * refreshList consumes it, whichever first sees both a playlist and a service.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Remembers a refresh animation that was requested before the refresh menu item existed;
	 * onCreateOptionsMenu replays it, and it is kept across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh action; it is set for expandable playlists and
	 * saved across recreation.
	 */
	private boolean needRefreshAction;

    /**
     * autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra; -1 means no track was
     * requested, and the field is reset to -1 once autoplay has been handled.
     */
    private int rotation = -1, autoPlayTrack = -1;

    /**
     * Body text for, and utility variables for managing the track info dialog
     */
    boolean showingTrackInfo;

    /**
     * Scroll offset of dialog 2's scroll view; it is captured in onSaveInstanceState while the
     * dialog shows and re-applied when the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * Dialog 2 renders these fields; for artist, album, year, shoutcast and description, a null or
     * empty value hides that section's heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog and
     * onSaveInstanceState look up its children.
     */
    private View trackInfoView;

    /**
     * Background task currently fetching track info; it is cancelled in onDestroy or when the
     * progress dialog is cancelled, and cleared when results arrive.
     */
    TrackInfoTask pendingTask;

    private TrackInfoTask loadTask;
    /**
     * Cancelled and dropped in onStop so a sync cannot outlive the bound cache service.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Item whose track info is being fetched; it is parcelled under "GettingTrackInfo" so a
     * recreated activity can prepare dialog 3 for it again.
     */
    AudioItem pendingItem;
	/**
	 * Looked up lazily by setTotalTime and setCurrentTime; currentTimeView is also what the
	 * blinker toggles.
	 */
	private TextView totalTimeView, currentTimeView;

    /**
     * Re-found in refreshControls and nulled in onStop, so every reader checks it for null.
     */
    private SeekBar seekBar;
	private TextView trackTitleView;

    /**
     * Play and pause share one spot in the control bar; updatePlayPauseButtons keeps exactly one
     * of them visible whenever both exist.
     */
    private ImageButton playButton, pauseButton;

    // Blinks the current time while playback is paused
    private Blinker blinker = new Blinker(new Runnable()
    {
        // Called by the Blinker on each tick while playback is paused, flashing the current time.
        @Override
        public void run()
        {
            // currentTimeView is only set after setCurrentTime has run once, so ticks before that
            // do nothing.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                // Flipped after applying, so successive ticks alternate hidden and shown;
                // resetBlinking forces the view visible when blinking stops.
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Starts false, so the first blink tick hides the time and the second shows it again.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the looper of the thread that constructs the activity; dialog removals and
     * track-info display are posted through it.
     */
    private final Handler handler = new Handler();

    // Stream address of the last track info request, to avoid repeating it
    volatile String lastHtml;

    /**
     * Updates the seek bar and time once per second while the service is playing, by reposting
     * itself; refreshControls starts the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Ends the chain once the service is gone, for instance after onDestroy.
            if (audioService == null)
                return;

            if (seekBar != null)
            {
                // A position of -1 means the service has none to report, so the time text falls
                // back to 0:00.
                int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                // Reposted only while playing, so a pause or stop ends the loop without an
                // explicit removeCallbacks.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
	 * Connection to the AudioService
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        // Runs when binding completes. It reconciles the local playlist with the one the service
        // holds, then performs any pending autoplay, since only now are both the service and the
        // playlist known.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is expected to be the in-process ServiceBinder, whose serviceRef leads
            // back to the AudioService instance.
            ServiceBinder serviceBinder = (ServiceBinder) binder;

            // The steps below still check audioService for null rather than relying on this
            // reference.
            audioService = (AudioService) serviceBinder.serviceRef.get();

            // Indicate that the AudioService is bound and ready to use
            serviceBound = true;

            // Redraws the controls now that the service state can be read.
            refreshControls();

            // Paused playback of this playlist resumes the blinking time, as the Paused broadcast
            // would.
            if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                    blinker.start();
            }

            // If no playlist is loaded yet, the sync below is skipped; PlaylistManagerReceiver
            // hands the playlist over once it arrives.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service playlist is treated the same as none, and ours replaces it.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Use the service's instance of our playlist
                    if (playlist.matches(servicePlaylist))
                    {
                        // Adopting the service's instance means the list shows the service's
                        // current index and state, and later changes act on one shared object.
                        playlist = servicePlaylist;

                        // startIndex 0 and play-on-start off keep this hand-over from starting
                        // playback by itself.
                        audioService.startIndex = 0;
                        audioService.setPlayOnStart(false);

                        // Notify adapter that the playlist has (maybe) changed
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // Assume new playlist since there wasn't one in the service
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayOnStart(false);
                }

                // Autoplay requested? Start playing the requested track or the first one.
                if (autoPlayTrack >= 0)
                {
                    // Autoplay only when the service is stopped, or is paused on a different
                    // playlist; playback already running on this playlist is left alone. For
                    // example, a paused service holding this same playlist does not restart.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist())))
                        playTrack(autoPlayTrack);
                    // Both flags are cleared so refreshList will not autoplay a second time.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist())))
                        playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Get current shuffle and repeat settings
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag drops; audioService keeps its last value until onDestroy clears it.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Indicate that the AudioService is no longer bound
            serviceBound = false;
        }
    };
    
    /**
     * Reconciles cache states with files on disk and with the service's playback. A download still
     * flagged but with its file unavailable is unflagged; a DOWNLOADED entry is re-flagged or
     * reset to NONE; queued items are requested on unmetered networks. The field activity must be
     * set before execute, because doInBackground dereferences it unchecked.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio100899 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Returned to onPostExecute, which redraws the list only when this is true.
            boolean changesMade = false;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // Connectivity and network type are sampled once per run, not per item.
                boolean connected = NetworkState.isConnected();
                boolean unmetered = NetworkState.isWifi();

                // With a service, the live playing state is also written to the cache; without
                // one, only the file checks in the else branch run.
                if (activity.audioService != null)
                {
                    // The current item counts only when the service plays this very playlist;
                    // otherwise the empty placeholder stands in for no current item.
                    boolean playlistsMatch = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem current = playlistsMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++)
                    {
                        // Checked per item, so the cancel in onStop ends the loop at the next
                        // item.
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null)
                            continue;

                        // The cache service keys entries by the item's uri.
                        String key = item.uri;
                        boolean isCurrent = item.isSameAs(current);

                        if (activity.audioCacheService.hasItem(key))
                        {
                            CacheItem ci = activity.audioCacheService.getCacheItem(key);

                            // available needs network connectivity as well as a non-empty file
                            // name whose cached path exists; when it fails, the downloaded flag is
                            // cleared.
                            if (ci.downloaded)
                            {
                                boolean available = (connected && activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(ci.fileName)).exists());

                                if (!available)
                                {
                                    activity.audioCacheService.setItemFlag(key, false);
                                    changesMade = true;
                                }
                            }
                            else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A DOWNLOADED entry whose flag is not set is re-flagged if its
                                // file is available, or reset to NONE if not; either way the list
                                // changes.
                                boolean available = (connected && activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(ci.fileName)).exists());

                                if (available)
                                    activity.audioCacheService.setItemFlag(key, true);
                                else
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);

                                changesMade = true;
                            }

                            // State comes from the snapshot taken before the flag and status
                            // updates above.
                            CacheItem.CacheState state = ci.state;

                            // Queued downloads are requested only on an unmetered connection and
                            // only for cacheable, non-live items.
                            if (unmetered && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isCacheable() && !item.type.isLiveStream())
                                {
                                    activity.audioCacheService.requestDownload(item.uri);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                            {
                                // A PLAYING or STREAMING state left on an item that is not the
                                // current one of the service's playlist is downgraded to STOPPED.
                                if (!playlistsMatch || !isCurrent)
                                {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    changesMade = true;
                                }
                            }
                        }

                        // The current item of the playing playlist gets STREAMING or PLAYING while
                        // playing, or PAUSED while paused; a stopped service writes nothing.
                        if (playlistsMatch && isCurrent)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);

                                changesMade = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);

                                changesMade = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service there is no playback state to mirror, so only the file
                    // availability checks run.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null)
                            continue;

                        String key = item.uri;

                        if (activity.audioCacheService.hasItem(key))
                        {
                            CacheItem ci = activity.audioCacheService.getCacheItem(key);

                            if (ci.downloaded)
                            {
                                boolean available = (connected && activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(ci.fileName)).exists());

                                // A still-available download needs no change, so the item is
                                // skipped.
                                if (available)
                                    continue;

                                activity.audioCacheService.setItemFlag(key, false);

                                changesMade = true;
                            }
                            else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean available = (connected && activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(ci.fileName)).exists());

                                if (available)
                                    activity.audioCacheService.setItemFlag(key, true);
                                else
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);

                                changesMade = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            // Autoboxed into the Boolean that onPostExecute casts back.
            return changesMade;
        }

        @Override
        protected final void onCancelled() {
		}

        @Override
        protected final void onPostExecute(Object result) {
            // The cast requires doInBackground to have returned a Boolean; the adapter is notified
            // only when the task was not cancelled and something changed.
            if (!isCancelled() && ((Boolean) result).booleanValue() && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

 	}

	/**
	 * Connection to the AudioCacheService
	 */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Once bound, the cache service gets its current file name first and then loads and merges
        // this activity's cache file, so the merge happens against that file.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder) binder;

            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();

            // Indicate that the CacheService is bound and ready to use
            cacheBound = true;

            // Set cache file name and load cache now
            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio100899_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {

            // Indicate that the CacheService is no longer bound
            cacheBound = false;
            // The cache connection is gone, so loadTask is dropped as well.
            loadTask = null;
        }
    };

    /**
     * Applies AudioService broadcasts to the control bar and list. Each broadcast is ignored
     * unless the service is playing this activity's playlist, so playback of another playlist
     * never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Checked against the actions registered in onStart.
            String action = intent.getAction();

            if (!isPlayingCurrent())
                return;

            if ("com.seltatix.indiafmradios.broadcast.STATE_CHANGED".equals(action))
            {
                // The STATE extra must be a PlaybackState name; Enum.valueOf throws on null or an
                // unknown name.
                String strState = intent.getStringExtra("com.seltatix.indiafmradios.extra.STATE");
                int playerType = intent.getIntExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(strState))
                {
                    // Stopped resets the seek bar, time, buttons and blinking, and blanks the
                    // title unless it already shows the no-track text.
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again before use.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        resetBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;
                    // Preparing shows the new track's text and the pause button at once, and
                    // starts progress from zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        resetBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // Paused shows the play button and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    // refreshControls re-reads duration and position and restarts the
                    // once-per-second updater.
                    case Playing:
                        refreshControls();
                        updatePlayPauseButtons(true);
                        resetBlinking();
                        break;
                    default:
                        break;
                }

                // Notify adapter data has changed so it can update the layout
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are redrawn after every state change so their playing indicators follow.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.seltatix.indiafmradios.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position uses the same units as the seek bar's max, which
                    // refreshControls sets from getDuration.
                    int position = intent.getIntExtra("com.seltatix.indiafmradios.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String strTitle = intent.getStringExtra("com.seltatix.indiafmradios.extra.NOW_PLAYING_TEXT");

                // An empty text shows the no-track string. While the service is stopped, a new
                // text blanks the title unless the title currently shows the no-track string, in
                // which case the new text is shown.
                if (strTitle == null || strTitle.length() == 0)
                    strTitle = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        strTitle = "";
                }

                setTrackTitle(strTitle);
            }
            else if ("com.seltatix.indiafmradios.broadcast.TRACK_CHANGED".equals(action))
            {
                ;
            }
            else if ("com.seltatix.indiafmradios.broadcast.ERROR".equals(action))
            {
                String strMessage = intent.getStringExtra("com.seltatix.indiafmradios.extra.ERROR_MESSAGE");

                if (strMessage != null)
                {
                    // An error message takes the place of the track title; a broadcast without a
                    // message changes nothing.
                    setTrackTitle(strMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }

    }

    /**
     * Registered in onStart for the two SetRingtoneService result actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                ;
            }
            else if ("com.seltatix.indiafmradios.SetRingtoneService.ERROR".equals(action))
            {
                ;
            }
        }
    }

    /**
     * Adopts playlists that Audio100899_PlaylistManager has loaded or expanded, triggers an
     * expansion when no saved playlist exists, and stops the refresh animation when an expansion
     * ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // A loaded playlist replaces the local one and keeps the current repeat and shuffle
            // modes, then is saved again.
            if ("com.seltatix.indiafmradios.Audio100899.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the swap: true when the service has no playlist or one matching
                // the old local playlist, which decides whether the service is handed the new
                // instance.
                boolean playlistsMatch = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                // The modes are read before the playlist is replaced, so preferences, or the old
                // playlist as fallback, win over whatever the loaded playlist carried.
                Playlist.RepeatMode currentRepeat = getRepeatMode();
                Playlist.ShuffleMode currentShuffle = getShuffleMode();

                // Get last loaded playlist and make it our playlist
                Playlist newPlaylist = Audio100899_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    // Only a non-null playlist from the manager replaces the local one; otherwise
                    // the state is left untouched.
                    playlist = newPlaylist;
                    // Set updated repeat and shuffle
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;

                    // Carry the service's current track and state over to the new playlist
                    mergePlaylists(playlist);

                    // Refresh list to reflect saved state of the loaded playlist
                    refreshList();

                    // Get current shuffle and repeat settings
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // New playlist is ready, save it
                    savePlaylist();

                    // Only a service that was holding our playlist, or none, is switched to the
                    // new instance; a service playing another playlist keeps it.
                    if (playlistsMatch)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Redraws the controls against the adopted playlist and resumes blinking if
                    // its playback is paused.
                    refreshControls();

                    if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            else if ("com.seltatix.indiafmradios.Audio100899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No playlist exists, so expand one
                expandPlaylist();
            }
            else if ("com.seltatix.indiafmradios.Audio100899.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption as for a loaded playlist, except that no save is issued here,
                // because expandPlaylist already asked the manager to save after expanding.
                boolean playlistsMatch = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode currentRepeat = getRepeatMode();
                Playlist.ShuffleMode currentShuffle = getShuffleMode();

                // Get last loaded playlist and make it our playlist
                Playlist newPlaylist = Audio100899_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    // Set updated repeat and shuffle
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;

                    // Carry the service's current track and state over to the new playlist
                    mergePlaylists(playlist);

                    // Refresh list to reflect saved state of the loaded playlist
                    refreshList();

                    // Get current shuffle and repeat settings
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The refresh animation below stops even when the manager had no playlist to
                    // hand over.
                    if (playlistsMatch)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stop refresh animation
                stopRefreshAnimation();
            }
            else if ("com.seltatix.indiafmradios.Audio100899.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                ;
            }
            else if ("com.seltatix.indiafmradios.Audio100899.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra must be a PlaylistStatus name, because valueOf throws
                // otherwise.
                String status = intent.getStringExtra("com.seltatix.indiafmradios.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);

                    switch (ps)
                    {
                        // Only an expansion error ends the refresh animation; other errors are
                        // ignored here.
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

    /**
     * Each receiver is non-null exactly while registered; onStart registers only null ones and
     * onStop unregisters and nulls them.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * Parent activity classes come from a string array resource.
	 */
	@Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	/**
	 * Indicates whether the parent activity can be reached
	 */
	@Override
	protected boolean isParentReachable()
	{
    	// Reachability is answered by the shared static helper.
    	return helper.isReachable(this, "material");
	}

    /**
     * Indicates whether layout requires that the activity be detail capable
     */
	@Override
	protected boolean isDetailActivity()
	{
		return DETAIL_ACTIVITY;
	}

    /**
     * Indicates whether layout uses a toolbar widget
     */
	@Override
	protected boolean isToolbarEnabled()
	{
		return SHOW_TOOLBAR;
	}

	/**
	 * Analytics title is the same string resource used for the toolbar title.
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio100899_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return EVENT_TYPE;
	}

    /**
     * Sets up the player controls, the track list and the playlist.
     */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The local broadcast manager is fetched first, since onStart, which runs after onCreate,
		// registers receivers with it.
		super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio100899_activity_title);

        // The control bar is a ViewStub filled with the music_controls layout; NO_ID keeps the id
        // from the inflated layout's own root, and the stub is hidden if inflation yields nothing.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);

        if (controls != null)
        {
	        controls.setLayoutResource(R.layout.music_controls);
	        controls.setInflatedId(ViewStub.NO_ID);

	        if (controls.inflate() == null)
	        	controls.setVisibility(View.GONE);
        }

        // Buttons are cached only if not already set; play, pause, prev, next, shuffle and repeat
        // all route to onClick.
        if (playButton == null)
        	playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
        	playButton.setOnClickListener(this);

        if (pauseButton == null)
        	pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
        	pauseButton.setOnClickListener(this);

        ImageButton button;

        button = (ImageButton) findViewById(R.id.prev);

        if (button != null)
        	button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);

        if (button != null)
        	button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null)
        	button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);

        if (button != null)
        	button.setOnClickListener(this);

        // The recycler view is required: it is dereferenced here without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Lookup happens only once per instance, while appNameId still holds -1.
        if (appNameId == -1)
        	appNameId = AppInfo.getAppNameId(this);

        // Whether track info is shown or being fetched
        boolean trackInfoPending = false;

        // Load the saved state if present
        if (savedInstanceState != null)
        {
            // A dialog that was showing counts as pending track info.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            // Restoring lastHtml keeps a stream that was already queried from being queried again.
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A fetch that was in flight also counts as pending.
            if (pendingItem != null)
                trackInfoPending = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

        	statusText = savedInstanceState.getString("StatusText");

            // The saved title is put back straight away, before any service is bound.
            if (statusText != null)
                setTrackTitle(statusText);

            // These three flags restore the refresh action and its animation state.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent activityIntent = getIntent();

        if (activityIntent != null)
        {
            // The default of -1 means the intent asked for no specific track.
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);

        	// This flag and the saved state decide autoPlayPending next: a launcher start without
        	// saved state gives true; a start from a notification, or a recreation with saved
        	// state, gives false.
        	fromNotification = activityIntent.getBooleanExtra("fromNotification", false);
        }

        // Set autoplay first track if user is starting app manually, not when rotating etc.
        autoPlayPending = ((savedInstanceState == null && !fromNotification) ? true : false);

        // While the manager is busy loading, no new request is sent; its pending broadcast will
        // deliver the playlist.
        if (!Audio100899_PlaylistManager.isBusyLoading(this))
        {
            // Expandability is decided from the track type and file arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio100899_track_types, R.array.Audio100899_track_files);

            // The maximum age passed is 24 * 60 * 60 * 1000 = 86,400,000 ms unless track info is
            // pending, in which case 0 is passed.
            if (playlistExpandable)
            {
            	// Set flag to allow user to refresh the playlist manually
            	needRefreshAction = true;
            	
                // Load the saved playlist, accepting any age while track info is shown
                loadPlaylist((!trackInfoPending ? 24 * 60 * 60 * 1000 : 0));
            }
            else
            {
                // Create the playlist right now from the track resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                // The same playlist id as expandPlaylist uses, so both ways of building produce
                // the same identity.
                expander.id = "Audio100899/playlist_9";
                // addTracks returns the expander to continue with, so its result is reassigned.
                expander = expander.addTracks(this, R.array.Audio100899_track_files, R.array.Audio100899_track_titles, R.array.Audio100899_track_descriptions, R.array.Audio100899_track_types);

                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                // The playlist records this activity's class as its owner.
                expander.ownerClassName = this.getClass().getName();

                playlist = expander.build();
                
                // Refresh list to reflect saved state of the loaded playlist
                refreshList();
            }
        }
        else
        {
            // A recreation keeps the restored flags; only a fresh start recomputes them.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio100899_track_types, R.array.Audio100899_track_files);

                needRefreshAction = playlistExpandable;
            }

            // An expansion already running shows the refresh animation, or queues it until the
            // menu item exists.
            if (Audio100899_PlaylistManager.isExpanding(this))
            {
                // Start refresh animation
                startRefreshAnimation();
            }
        }

        // Allow adjusting volume using the volume buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up ads in the content ad layout
    	AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the rotation of the default display
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // The display rotation is captured only when a default display is available.
        if (display != null)
        	rotation = display.getRotation();

        // Apply the theme's icon colours to the player controls
        applyTheme(-1);
	}

    /**
     * Paints the control bar icons and texts. An argument of -1 derives the icon colour from the
     * toolbar theme; any other value is used as given. Play, pause, prev, next, the title and both
     * times use iconColor; shuffle and repeat use the derived accent colour.
     */
    private void applyTheme(int iconColor)
    {
        // With -1 and no toolbar theme, iconColor keeps its previous value.
        if (iconColor == -1)
        {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeId != 0)
            {
                // Get the toolbar theme (Light, Dark, etc) and find the contrasting icon colour
                this.iconColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeId));
            }
        }
        else
        {
            this.iconColor = iconColor;
        }

        // The accent colour equals the icon colour unless a toolbar theme supplies a secondary
        // colour below.
        accentIconColor = this.iconColor;

        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeId != 0)
        {
            // Get the toolbar theme (Light, Dark, etc) and find the contrasting accent icon colour
            accentIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeId), this.iconColor);
        }

        ImageView imageview = (ImageView) findViewById(R.id.play);

        if (imageview != null)
            imageview.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);

        imageview = (ImageView) findViewById(R.id.pause);

        if (imageview != null)
            imageview.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);

        TextView textview = (TextView) findViewById(R.id.track_title);

        if (textview != null)
            textview.setTextColor(this.iconColor);

        textview = (TextView) findViewById(R.id.time_current);

        if (textview != null)
            textview.setTextColor(this.iconColor);

        imageview = (ImageView) findViewById(R.id.prev);

        if (imageview != null)
            imageview.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);

        imageview = (ImageView) findViewById(R.id.next);

        if (imageview != null)
            imageview.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat start in the accent colour; their update methods switch them to
        // iconColor while a mode is active.
        imageview = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageview != null)
            imageview.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);

        imageview = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageview != null)
            imageview.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);

        textview = (TextView) findViewById(R.id.time_total);

        if (textview != null)
            textview.setTextColor(this.iconColor);
    }

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Receives the toolbar swatch; -1 means no swatch, leaving the control bar background
	 * unchanged. The theme is always re-applied with the title text colour, and a -1 there again
	 * means derive it from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleTextColor)
	{
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;

			// The inflated control bar carries the music_controls id, which is why the ViewStub's
			// inflated id was left as NO_ID.
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

	        if (layout != null)
	        	layout.setBackgroundColor(toolbarColor);
		}

		applyTheme(titleTextColor);
    }
	
	@Override
    protected void onUserLeaveHint()
    {
    }

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Reloads the content ad once the base activity signals a delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Keys written here must match those read in onCreate; missing values read back as null, false
	 * or 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
	    super.onSaveInstanceState(outState);

	    // Saved only while an info fetch is in flight, so onCreate can treat it as pending.
	    if (pendingItem != null)
	    	outState.putParcelable("GettingTrackInfo", pendingItem);

	    outState.putString("LastBad7Html", lastHtml);
	    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

	    // The scroll offset is stored only while dialog 2 shows; otherwise onCreate reads the
	    // default of 0.
	    if (showingTrackInfo && trackInfoView != null)
	    {
	        View scrollView = trackInfoView.findViewById(R.id.scrollview);

	        if (scrollView != null)
	        {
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

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
	   	super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}

    /**
     * Returning from the background re-fetches an expandable playlist: status EXPANDED triggers a
     * new expansion, SAVED reloads the saved file with a 24-hour limit, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.reset();

            // Expand the playlist again or reload the saved one, depending on its status
            PlaylistStatus status = Audio100899_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
                loadPlaylist(24  * 60 * 60 * 1000); // 24 hours
        }
    }

    /**
     * Instructs the playlist manager to load the saved playlist.
     * @param cacheAgeMillis the maximum playlist age to allow
     */
    private void loadPlaylist(long cacheAgeMillis)
    {
        // Explicit intent to the manager service; the answer arrives as a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast, and the latter leads to expandPlaylist.
        Intent serviceIntent = new Intent("com.seltatix.indiafmradios.Audio100899.PlaylistManager.action.LOAD", null, this, Audio100899_PlaylistManager.class);

        serviceIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", "Audio100899_playlist.json");
        // Passed as a long, in milliseconds.
        serviceIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheAgeMillis);

        startService(serviceIntent);
    }

    /**
     * Instructs the playlist manager to expand and save the playlist.
     */
    private void expandPlaylist()
    {
        // Uses the application context for the service intent.
        Intent serviceIntent = new Intent("com.seltatix.indiafmradios.Audio100899.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio100899_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.id = "Audio100899/playlist_9";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        // The manager's current playlist is set to this empty skeleton, carrying id, modes and
        // owner, before the service starts; the tracks themselves come from the resource ids
        // below.
        Audio100899_PlaylistManager.setCurrentPlaylist(expander.build());

        // Set the track resources to expand
        serviceIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID", R.array.Audio100899_track_files);
        serviceIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio100899_track_titles);
        serviceIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio100899_track_descriptions);
        serviceIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio100899_track_types);

        // Set the filename to persist the playlist
        serviceIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", "Audio100899_playlist.json");
        // The manager saves after expanding, which is why the EXPANDED handler does not save
        // again.
        serviceIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);
        // The animation runs until an EXPANDED or ERROR_EXPANDING broadcast, or onStop.
        startRefreshAnimation();
    }

    /**
     * Instructs the playlist manager to save the playlist.
     */
    private void savePlaylist()
    {
        Intent serviceIntent = new Intent("com.seltatix.indiafmradios.Audio100899.PlaylistManager.action.SAVE", null, this, Audio100899_PlaylistManager.class);

        // Provide the filename to persist the playlist
        serviceIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", "Audio100899_playlist.json");

        // Published before the service starts, so the SAVE action finds this playlist.
        Audio100899_PlaylistManager.setCurrentPlaylist(playlist);

        startService(serviceIntent);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    // Inflate the menu; this adds items to the action bar if it is present.
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.audio_list_options_menu, menu);

	    // When visible, share is always shown as an action with the share icon; otherwise it is
	    // removed.
	    if (shareMenuVisible)
	    {
		    MenuItem item = menu.findItem(R.id.share);
		    
		    if (item != null)
		    {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			    
			    if (item != null)
			    {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
			    }
		    }
	    }
	    else
	    {
	    	menu.removeItem(R.id.share);
	    }

        // The refresh item exists only when needed; an animation requested before the menu existed
        // is replayed here.
        if (needRefreshAction)
        {
    	    refreshMenuItem = menu.findItem(R.id.refresh);

    	    // Restart the refresh animation if needed
    	    if (startProgressWhenReady)
    	    	startRefreshAnimation();
        }
        else
        {
        	// Nulled so the refresh animation methods only record the request.
        	refreshMenuItem = null;
        	
    	    menu.removeItem(R.id.refresh);
        }

    	return super.onCreateOptionsMenu(inflater, menu, true);
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the shuffle and repeat submenu entries that match the current modes.
        MenuItem subMenu = menu.findItem(R.id.shuffle_mode);

        if (subMenu != null)
        {
        	SubMenu sub = subMenu.getSubMenu();

        	if (sub != null)
        	{
        		// Any mode other than SEQUENTIAL checks the "on" entry.
        		subMenu = sub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

		        if (subMenu != null)
	        		subMenu.setChecked(true);
        	}
        }

        subMenu = menu.findItem(R.id.repeat_mode);

        if (subMenu != null)
        {
        	SubMenu sub = subMenu.getSubMenu();

        	if (sub != null)
        	{
                Playlist.RepeatMode repeat = getRepeatMode();
                // OFF is the fallback entry for any repeat mode the switch does not list.
                int repeatMenu = R.id.repeat_mode_off;

                switch (repeat)
                {
                case OFF:
                	repeatMenu = R.id.repeat_mode_off;
                	break;
                case ONE_TRACK:
                	repeatMenu = R.id.repeat_mode_single;
                	break;
                case ALL_TRACKS:
                	repeatMenu = R.id.repeat_mode_all;
                	break;
                default:
                	break;
                }

            	subMenu = sub.findItem(repeatMenu);

		        if (subMenu != null)
	        		subMenu.setChecked(true);
        	}
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	// handled decides whether the base class also sees the item.
    	boolean handled = true;
    	
    	switch (item.getItemId())
	    {
	    // The list position is saved before expanding, so the rebuilt list scrolls back to the
	    // same row.
	    case R.id.refresh:
	        // Expand and save the playlist
        	saveListPosition();
	    	expandPlaylist();

	        // Log the refresh event
	        eventKey();
	        getActivityTitleForAnalytics();

	    	Analytics.logEvent(EVENT_TYPE, "Refresh", EVENT_NAME);
	        break;
        // Repeat options need a playlist; without one the item is passed on to the base class.
        case R.id.repeat_mode_off:
        	if (playlist != null)
        		setRepeatMode(Playlist.RepeatMode.OFF, null);
        	else
        		handled = false;
        	break;
        case R.id.repeat_mode_single:
        	if (playlist != null)
        		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        	else
        		handled = false;
            break;
        case R.id.repeat_mode_all:
        	if (playlist != null)
        		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        	else
        		handled = false;
            break;
        // Both shuffle entries leave handled false, so the base class also receives them.
        case R.id.shuffle_mode_on:
    		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
    		handled = false;
            break;
        case R.id.shuffle_mode_off:
    		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    		handled = false;
            break;
        // Stopping goes through a start intent carrying the service's own stop action.
        case R.id.stop:
        	if (audioService != null)
        		startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        	break;
        // This entry only shows the no-current-track message.
        case R.id.goto_current_track:
    		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    		break;
    	// Builds the share text: the service's now-playing text wrapped in listening_to, followed
    	// by the item's uri when the item is shareable. If the service has no track, the local
    	// playlist's current item is described instead, and the app name is the last fallback.
    	case R.id.share:
    		String text = "";
    		
    		if (audioService != null && audioService.hasTrack())
    		{
    			String title = audioService.getNowPlayingText();
    			
    			// The no-track placeholder is never shared as a title.
    			if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
    				text = getString(R.string.listening_to, title);

    			AudioItem ai = audioService.getCurrentItem();
    			
        		// The uri is appended after a space, so a title with a shareable item gives
        		// "<listening_to(title)> <uri>".
        		if (ai != null && ai.isShareable())
    			{
        			if (text.length() > 0)
        				text += " ";
        			
        			text += ai.uri;
    			}
    		}
    		else if (playlist != null && playlist.getCurrentIndex() != -1)
    		{
    			AudioItem ai = playlist.getCurrentItem();

    			text = describeItem(ai);
    		}
    		
			if (text.length() == 0)
				text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
		
		    // A plain-text ACTION_SEND; the receiving app decides what to do with it.
		    Intent intent = new Intent(Intent.ACTION_SEND);
 
		    intent.setType("text/plain");
 
		    // Add data to the intent, the receiving app will decide what to do with it
		    intent.putExtra(Intent.EXTRA_TEXT, text);
		    
		    startActivity(intent);
	        break;
	    default:
	    	handled = false;
	    }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Returns the name of the analytics event for this activity type.
     */
    private static String eventKey()
    {
        // With EVENT_TYPE "Audio" this yields "audio" + "_event" = "audio_event".
        return EVENT_TYPE.toLowerCase() + "_event";
    }
    
    @Override
    public void onStart()
    {
        super.onStart();

        // The player type is refreshed from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to service that can play the audio
        if (!serviceBound && !serviceBinding)
        {
        	// Set before binding so a quick second onStart does not bind twice.
        	serviceBinding = true;

        	Intent intent = new Intent("com.seltatix.indiafmradios.audio.action.START", null, this, AudioService.class);

            // The player type sent is 0 regardless of the preference read above.
            intent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);

            // BIND_AUTO_CREATE creates the service if it is not running; the connection callback
            // completes the setup.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound once per start and unbound in onStop.
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Register an AudioService broadcast receiver to receive status updates
        if (audioReceiver == null)
        {
            // All five AudioService actions go to one receiver; CATEGORY_DEFAULT is added to each
            // filter.
            IntentFilter intent_filter = new IntentFilter("com.seltatix.indiafmradios.broadcast.STATE_CHANGED");

            intent_filter.addAction("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intent_filter.addAction("com.seltatix.indiafmradios.broadcast.POSITION_CHANGED");
            intent_filter.addAction("com.seltatix.indiafmradios.broadcast.TRACK_CHANGED");
            intent_filter.addAction("com.seltatix.indiafmradios.broadcast.ERROR");
            intent_filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
        		broadcastManager.registerReceiver(audioReceiver, intent_filter);
        }

        // Register a ringtone broadcast receiver
        if (ringtoneReceiver == null)
        {
            // Registered for the two SetRingtoneService result actions.
            IntentFilter intent_filter = new IntentFilter("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET");

            intent_filter.addAction("com.seltatix.indiafmradios.SetRingtoneService.ERROR");
            intent_filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
        		broadcastManager.registerReceiver(ringtoneReceiver, intent_filter);
        }

        // Register a playlist manager broadcast receiver to receive playlist updates
        if (playlistReceiver == null)
        {
            // Listens for every playlist manager result, including saves and errors.
            IntentFilter intent_filter = new IntentFilter("com.seltatix.indiafmradios.Audio100899.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intent_filter.addAction("com.seltatix.indiafmradios.Audio100899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intent_filter.addAction("com.seltatix.indiafmradios.Audio100899.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent_filter.addAction("com.seltatix.indiafmradios.Audio100899.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent_filter.addAction("com.seltatix.indiafmradios.Audio100899.PlaylistManager.broadcast.ERROR");
            intent_filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
        		broadcastManager.registerReceiver(playlistReceiver, intent_filter);
        }

        // Runs before any connection arrives, so it works with whatever service reference is still
        // held; onServiceConnected refreshes again.
        refreshControls();
    }
    
    /**
     * Cancels the pending track info task and releases the service.
     */
    @Override
    public void onDestroy()
    {
    	// A running fetch is cancelled so its result does not reach a destroyed activity.
    	if (pendingTask != null)
    	{
    		pendingTask.cancel(true);
    		pendingTask = null;
    	}

        pendingItem = null;
    	
    	// Dropping the service reference makes progressUpdater and the receivers stop acting on
    	// it.
    	audioService = null;
    	
		super.onDestroy();
    }
	
	@Override
    public void onResume()
    {
        super.onResume();
    }
	
	@Override
    public void onPause()
    {
        super.onPause();
        
        // The scroll position and playlist state are stored on every pause.
        saveListPosition();
        
        retainingInstance = false;
    }
	
	@Override
	public void onStop()
	{
		super.onStop();
		
	    // Expandable playlists are saved on stop, except while the manager still reports it is
	    // loading.
	    if (playlistExpandable && !Audio100899_PlaylistManager.isBusyLoading(this))
	    	savePlaylist();

 	    // The sync task is cancelled before the cache service is unbound.
 	    if (cacheSyncTask != null)
	    {
	    	cacheSyncTask.cancel(true);
	    	cacheSyncTask = null;
	    }
	    
	    // Both binding flags are cleared so the next onStart binds again.
	    if (serviceBound)
	    {
	        unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
	    }

	    if (cacheBound)
	    {
	        unbindService(cacheConnection);
	        cacheBound = false;
	    }
	    
	    // Unregistering here means no broadcast updates the UI while the activity is stopped.
	    if (audioReceiver != null)
	    {
		    broadcastManager.unregisterReceiver(audioReceiver);
		    audioReceiver = null;
	    }

	    if (ringtoneReceiver != null)
	    {
		    broadcastManager.unregisterReceiver(ringtoneReceiver);
		    ringtoneReceiver = null;
	    }

	    if (playlistReceiver != null)
	    {
		    broadcastManager.unregisterReceiver(playlistReceiver);
		    playlistReceiver = null;
	    }

        // Clean up dynamic resources
    	trackTitleView = null;
    	// Cached views are dropped; the setters and refreshControls look them up again.
    	seekBar = null;

        // Also clears startProgressWhenReady, so a stopped refresh is not replayed.
        stopRefreshAnimation();
    }

    /**
     * Syncs the control bar with the service. The controls are enabled only when the service plays
     * this playlist; otherwise everything is reset to a stopped, no-track display and the list is
     * redrawn.
     */
    private void refreshControls()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
	        if (audioService != null && isPlayingCurrent())
	        {
	        	seekBar.setEnabled(true);

	        	// The seek bar range equals the track duration, so positions from the service map
	        	// directly onto it.
	        	if (audioService.hasTrack())
	        	{
			        seekBar.setMax(audioService.getDuration());

	        		// The title is replaced only when none is shown yet or it shows the no-track
	        		// text, so a stream title already received is kept.
	        		if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
	        			setTrackTitle(audioService.getNowPlayingText());

		        	// Reset progress bar to current position
		            int position = audioService.getPosition();

		            if (position != -1)
		            {
		            	seekBar.setProgress(position);

		            	setCurrentTime(TimeFormatter.format(position));
		            }
		            else
		            {
		                seekBar.setProgress(0);
		            	setCurrentTime("0:00");
		            }

		            // The duration, like the position, reports -1 when unknown, and is then shown
		            // as 0:00.
		            position = audioService.getDuration();

		            if (position != -1)
		            	setTotalTime(TimeFormatter.format(position));
		            else
		            	setTotalTime("0:00");

		            // Start progress bar updates once per second
	    			if (audioService.isPlaying())
	        			seekBar.postDelayed(progressUpdater, 1000);
	        	}
	        	else
	        	{
	        		seekBar.setProgress(0);
	        	}

	        	// A new listener is set on each refresh; it seeks only for user drags and only
	        	// while the service plays this playlist, and the time text follows the thumb
	        	// either way.
	        	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		        {
			        @Override
			        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			        {
			        	if (fromUser && audioService != null)
			        	{
			        		if (isPlayingCurrent())
			        			audioService.seekTo(progress);

			            	setCurrentTime(TimeFormatter.format(progress));
			        	}
			        }

			        @Override
			        public void onStartTrackingTouch(SeekBar seekBar)
			        {
			        	;
			        }

			        @Override
			        public void onStopTrackingTouch(SeekBar seekBar)
			        {
			        	;
			        }
		        });

	        	updatePlayPauseButtons(audioService.isPlaying());
	        }
	        else
	        {
	        	// Without a service playing this playlist, the bar is disabled and the title shows
	        	// the no-track text.
	        	seekBar.setEnabled(false);
	        	seekBar.setProgress(0);

	        	updatePlayPauseButtons(false);

	        	setCurrentTime("0:00");
	        	setTotalTime("0:00");
	        	setTrackTitle(getString(R.string.no_track));

    			resetBlinking();

	            // Notify adapter data has changed so it can update the layout
	            RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if (adapter != null)
	                adapter.notifyDataSetChanged();
	        }
        }
    }

    /**
     * Only acts once the time view is known; it stops the blinker and leaves the time visible.
     */
    private void resetBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows pause while playing and play otherwise; playing is forced false unless the service
     * plays this playlist, so another playlist's playback shows the play button.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
    	boolean isPlaying = playing;

    	if (isPlaying && !isPlayingCurrent())
    		isPlaying = false;

        if (playButton == null)
        	playButton = (ImageButton) findViewById(R.id.play);

    	if (playButton != null)
    	{
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
    	}

        if (pauseButton == null)
        	pauseButton = (ImageButton) findViewById(R.id.pause);

    	if (pauseButton != null)
    	{
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
    	}
    }

    /**
     * The view is looked up lazily and may still be missing, in which case nothing is shown.
     */
    private void setTotalTime(String time)
    {
    	if (totalTimeView == null)
    		totalTimeView = (TextView) findViewById(R.id.time_total);

    	if (totalTimeView != null)
    		totalTimeView.setText(time);
    }

    private void setCurrentTime(String time)
    {
    	if (currentTimeView == null)
    		currentTimeView = (TextView) findViewById(R.id.time_current);

    	if (currentTimeView != null)
    		currentTimeView.setText(time);
    }

    /**
     * statusText is updated even when the view is missing, so the saved state and later checks see
     * the latest title.
     */
    private void setTrackTitle(String title)
    {
    	statusText = title;

    	if (trackTitleView == null)
    		trackTitleView = (TextView) findViewById(R.id.track_title);

    	if (trackTitleView != null)
    		trackTitleView.setText(title);
    }

    /**
     * Performs onClick logic for player controls in the toolbar.
     */
    @Override
    public void onClick(View v)
    {
    	// Control bar clicks are told apart by view id.
    	if (v == null)
    		return;
    	
    	int id = v.getId();
    	
        // Play hands the local playlist to the service and plays its current index, or index 0
        // without a playlist.
        if (id == R.id.play)
        {
        	if (audioService == null)
        		return;

    		audioService.setPlaylist(playlist);
    		audioService.startIndex = 0;

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

        	intent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
            intent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);

            startService(intent);

            // Log the play event
            eventKey();
            getActivityTitleForAnalytics();

	        Analytics.logEvent(EVENT_TYPE, "Play", EVENT_NAME);
        }
        else if (id == R.id.pause)
	    {
        	if (audioService == null)
        		return;

            // Pause uses the service's own pause action string.
            String action = audioService.getPauseAction();
    		startService(new Intent(action, null, this, audioService.getClass()));
	    }
        else if (id == R.id.stop)
	    {
        	if (audioService == null)
        		return;

            String action = audioService.getStopAction();
    		startService(new Intent(action, null, this, audioService.getClass()));
	    }
        else if (id == R.id.prev)
	    {
	    	// While the service plays this playlist, prev goes to the service; otherwise only the
	    	// local current index moves back and the rows are redrawn.
	    	if (isPlayingCurrent())
	    	{
	    		startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
	    	}
	    	else
	    	{
	    	        if (playlist == null)
	    	        {
	    		        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    		        return;
	    	        }
	    	        
	    	        playlist.previous();

	    	        // Notify adapter data has changed so it can update the layout
	    	        RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    	        if (adapter != null)
	    	        	adapter.notifyDataSetChanged();
	    	}
	    }
        else if (id == R.id.next)
	    {
	    	if (isPlayingCurrent())
	    	{
	    		startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
	    	}
	    	else
	    	{
    	        if (playlist == null)
    	        {
    		        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		        return;
    	        }
    	        
    	        // The MANUAL reason marks this advance as user-driven.
    	        playlist.next(Playlist.AdvanceReason.MANUAL);

    	        // Notify adapter data has changed so it can update the layout
    	        RecyclerView.Adapter adapter = recyclerView.getAdapter();
    	        if (adapter != null)
    	        	adapter.notifyDataSetChanged();
	    	}
	    }
        else if (id == R.id.indicator_shuffle)
	    {
        	// Toggle between sequential and shuffled playback
    	    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
    		    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
    	    else
    		    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	    }
        else if (id == R.id.indicator_repeat)
	    {
            // Advance to the next repeat mode
    	    Playlist.RepeatMode mode = getRepeatMode();

            // Each click cycles OFF → ONE_TRACK → ALL_TRACKS → OFF and shows the new mode's
            // message.
            switch (mode)
            {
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

    /**
     * Shows the playlist in the list and starts any pending autoplay.
     */
    private void refreshList()
    {
        // Creates the adapter on the first call and swaps in the playlist afterwards, restores the
        // scroll position, then performs any pending autoplay.
        if (recyclerView == null)
        	return;
        
        if (recyclerView.getAdapter() == null)
        {
	        // Create an adapter that provides the data to be shown in the list
	        PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio100899);

	        recyclerView.setAdapter(adapter);
        }
        else
        {
        	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        	if (adapter != null)
        		adapter.setPlaylist(playlist);
        }

        // Scrolls to the row stored by saveListPosition.
        restoreListPosition();

        // With no service yet, the autoplay flags stay set for onServiceConnected.
        if (playlist != null && audioService != null)
	    {
        	if (autoPlayTrack >= 0)
        	{
        		// Only start the requested track when the service isn't already playing this playlist
                boolean playlistsMatch = playlist.matches(audioService.getPlaylist());

                // Same rule as onServiceConnected: start only when stopped, or paused on a
                // different playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch))
        			playTrack(autoPlayTrack);

	            autoPlayTrack = -1;
        	}
        	else if (autoPlayPending)
        	{
        		// Only start the first track when the service isn't already playing this playlist
                boolean playlistsMatch = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch))
        			playTrack(0);
        	}
        	else
        	{
        		// Nothing was pending, so the flag is already false.
        		return;
        	}

	        // Reached after either autoplay branch, so a requested track also cancels the default
	        // autoplay.
	        autoPlayPending = false;
	    }
    }
    
    /**
     * Returns the repeat mode stored in preferences, or if that fails,
     * the mode loaded from the current playlist (if present).
     * @return the current repeat mode
     */
    private Playlist.RepeatMode getRepeatMode()
    {
    	// loadRepeatMode supplies OFF as its default, so the fallbacks below apply only when
    	// getPrefs yields null.
    	Playlist.RepeatMode mode = loadRepeatMode();
    	
    	if (mode == null)
    	{
    		if (playlist != null)
    			mode = playlist.repeatMode;
    		else if (audioService != null)
    			mode = audioService.getRepeatMode();
    		else
    			mode = Playlist.RepeatMode.OFF;
    	}

    	return mode;
    }
    
    /**
     * Returns the shuffle mode stored in preferences, or if that fails,
     * the mode loaded from the current playlist (if present).
     * @return the current shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
    	// As with repeat, the preference default SEQUENTIAL means the fallbacks apply only when
    	// getPrefs yields null.
    	Playlist.ShuffleMode mode = loadShuffleMode();
    	
    	if (mode == null)
    	{
    		if (playlist != null)
    			mode = playlist.shuffleMode;
    		else if (audioService != null)
    			mode = audioService.getShuffleMode();
    		else
    			mode = Playlist.ShuffleMode.SEQUENTIAL;
    	}

    	return mode;
    }
    
    /**
     * Preferences file holding REPEAT_MODE and PLAYLIST_MODE, shared by every activity that opens
     * this name.
     */
    private static final String PREFS_KEY_BASE = "com.seltatix.indiafmradios.AudioActivity";
    
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(PREFS_KEY_BASE, Context.MODE_PRIVATE);
    }
    
    private Playlist.RepeatMode loadRepeatMode()
    {
    	Playlist.RepeatMode mode = null;
    	SharedPreferences settings = getPrefs();

        if (settings != null)
        {
        	String defaultMode = Playlist.RepeatMode.OFF.name();
        	String modeText = settings.getString("REPEAT_MODE", defaultMode);

        	// A stored name that is not a RepeatMode constant makes valueOf throw.
        	mode = Playlist.RepeatMode.valueOf(modeText);
        }
        
        return mode;
    }
    
    private Playlist.ShuffleMode loadShuffleMode()
    {
    	Playlist.ShuffleMode mode = null;
    	SharedPreferences settings = getPrefs();

        if (settings != null)
        {
        	String defaultMode = Playlist.ShuffleMode.SEQUENTIAL.name();
        	String modeText = settings.getString("PLAYLIST_MODE", defaultMode);

        	// A stored name that is not a ShuffleMode constant makes valueOf throw.
        	mode = Playlist.ShuffleMode.valueOf(modeText);
        }
    	
    	return mode;
    }

    /**
     * Applies a repeat mode to the service, the local playlist and the indicator, persists it and
     * optionally shows a message; a null or empty message shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // Change repeat mode
    	if (audioService != null)
    		audioService.setRepeatMode(mode);

    	if (playlist != null)
    	    playlist.repeatMode = mode;
	
        updateRepeatIndicator(mode);
    
		SharedPreferences settings = getPrefs();
	
	    if (settings != null)
	    {
		    SharedPreferences.Editor editor = settings.edit();
	
		    if (editor != null)
		    {
			    editor.putString("REPEAT_MODE", mode.name());
			    // commit writes synchronously, so the next getRepeatMode already reads the new
			    // value.
			    editor.commit();
		    }
	    }
	
        if (message != null && message.length() > 0)
    	    showToast(message);
    }

    /**
     * OFF shows the plain repeat icon in the accent colour; ONE_TRACK shows the repeat-one icon,
     * and ALL_TRACKS the repeat icon, both in iconColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
		ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
		
		if (image == null)
			return;
	
		switch (mode)
		{
	    case OFF:
	    	image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	    	image.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
		    break;
		case ONE_TRACK:
	    	image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
	    	image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		    break;
	    case ALL_TRACKS:
	    	image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
	    	image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		    break;
	    default:
	    	image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	    	image.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
		    break;
		}
    }

    /**
     * Applies a shuffle mode to the local and service playlists, updates the indicator and
     * persists the mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
    	// Update playlist shuffle mode
    	if (playlist != null)
    	{
    		playlist.shuffleMode = mode;

        	// Switching to SHUFFLE reorders the local playlist at once.
        	if (mode == Playlist.ShuffleMode.SHUFFLE)
        		playlist.shuffle();
    	}

        // Change shuffle mode
        Playlist servicePlaylist = null;

    	if (audioService != null)
    		servicePlaylist = audioService.getPlaylist();

	    if (servicePlaylist != null)
	    {
	    	servicePlaylist.shuffleMode = mode;

        	// The service playlist is reshuffled only when there is no local playlist or its order
        	// differs from the local one.
        	if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
        		servicePlaylist.shuffle();
	    }

        updateShuffleIndicator(mode);
    
		SharedPreferences settings = getPrefs();
	
	    if (settings != null)
	    {
		    SharedPreferences.Editor editor = settings.edit();
	
		    if (editor != null)
		    {
			    editor.putString("PLAYLIST_MODE", mode.name());
			    editor.commit();
		    }
	    }
	
        if (message != null && message.length() > 0)
    	    showToast(message);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		
		if (button == null)
			return;
	
		switch (mode)
		{
	    case SEQUENTIAL:
	    	button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	    	button.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
		    break;
		// SHUFFLE keeps the current drawable and only switches to iconColor.
		case SHUFFLE:
	    	button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		    break;
	    default:
	    	button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	    	button.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
		    break;
		}
    }
    
    /**
     * Displays a message indicating the resultant action.
     */
    private void showToast(String message)
    {
        // A single Toast is reused, so a new message replaces the visible text instead of queueing
        // another toast.
        if (message == null || message.length() == 0)
        	return;
        
        if (toast == null)
        	toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        if (toast != null)
        {
	        toast.setText(message);
	    	toast.show();
        }
    }
    
    /**
     * Runs the audio player with the selected track.
     */
    private void playTrack(int position)
    {
        // Sets the local current index, then takes the item from the adapter at the same position.
        if (playlist != null)
	        playlist.setCurrentIndex(position);

        // Get the data item
        AudioItem item = null;

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null)
            item = adapter.getItem(position);

        // Nothing plays without both an item and a service.
        if (item != null && audioService != null)
        {
            // ...start playing it
    		audioService.setPlaylist(playlist);
    		// startIndex 0 and play-on-start off leave starting to the play intent below.
    		audioService.startIndex = 0;
    		audioService.setPlayOnStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

        	intent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", position);

            startService(intent);

            // The title view is looked up again by the next setTrackTitle.
            trackTitleView = null;

            // If not yet bound, it binds with the play intent itself and leaves the refresh to
            // onServiceConnected.
            if (!serviceBound)
            {
            	serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

    		refreshControls();
        }
    }
    
    private boolean isPlayingCurrent()
    {
        // True only when the service holds a playlist that matches ours.
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }
    
    private boolean canWriteSettings()
    {
        // From Android M on, writing system settings needs the user's grant; earlier versions
        // always allow it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        	return Settings.System.canWrite(this);
        
       	return true;
    }
    
    private boolean hasPhoneHardware()
    {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as phone hardware; only PHONE_TYPE_NONE counts as
        // none.
        return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    private static boolean isExternalStorageMounted()
    {
    	// Storage counts as usable only in the MEDIA_MOUNTED state.
    	return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    /**
     * Starts the refresh animation on the action bar, or remembers to start it once the item exists.
     */
    private void startRefreshAnimation()
    {
    	if (refreshMenuItem != null)
    	{
			// Expanding the refresh item's action view shows its progress; the pending flag is
			// cleared because the request is fulfilled.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
    	}
    	else
    	{
    		// Without the menu item yet, the request is remembered for onCreateOptionsMenu.
    		startProgressWhenReady = true;
    	}
    }
    
    /**
     * Stops the refresh animation on the action bar.
     */
    private void stopRefreshAnimation()
    {
    	if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        // Cleared even without a menu item, so a stopped refresh is never replayed later.
        startProgressWhenReady = false;
    }

    /**
     * Hands the current track and player state of the service over to the given playlist
     * and makes it the service's playlist.
     */
	private void mergePlaylists(Playlist newPlaylist)
	{
		// Without a service or a playlist nothing changes, not even the service's playlist.
		if (audioService == null || newPlaylist == null)
			return;

		Playlist servicePlaylist = audioService.getPlaylist();

		if (servicePlaylist != null)
		{
			Playlist.checkState();

			// The playlist field already holds the new playlist at this point, so this checks
			// whether the service already holds the incoming instance. When they are identical,
			// only the player state below is copied.
			if (servicePlaylist != newPlaylist)
			{
				// A service playlist that does not match is left in place: the early return skips
				// setPlaylist below.
				if (!servicePlaylist.matches(newPlaylist))
					return;

				int index = servicePlaylist.getCurrentIndex();

				// If the service playlist's index does not point at the item the service plays,
				// the new playlist is searched for that item, first as an item and then by its
				// url. For example, a current index of 3 that does not hold the playing item is
				// replaced by that item's position in the new playlist.
				if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
				{
					AudioItem current = audioService.getCurrentItem();

					if (current != null)
					{
						index = newPlaylist.indexOf(current);

						if (index == -1)
							index = newPlaylist.indexOfUrl(current.uri);
					}
					else
					{
						index = -1;
					}
				}

				// An index outside the new playlist, including -1, leaves its current index
				// unchanged.
				if (newPlaylist.isValidIndex(index))
					newPlaylist.setCurrentIndex(index);
			}

			// The new playlist takes over the service's playback state.
			newPlaylist.playerState = audioService.getState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.startIndex = 0;
	}

    /**
     * Builds the share text for one item. For example, title "Song", artist "A", year "1999" and
     * no album give "Song (A, 1999)"; a shareable item's uri is appended after a space, and the
     * whole text is wrapped in listening_to. Without a title, only the uri is used.
     */
    private String describeItem(AudioItem ai)
    {
   		String text = "";
   		
   		if (ai != null && ai.title != null && ai.title.length() > 0)
   		{
   			text = ai.title;
   			
    		String author = ai.artist;
    		String year = ai.year;
    		String album = ai.album;
    		
    		boolean hasAuthor = (author != null && author.length() > 0);
    		boolean hasYear = (year != null && year.length() > 0);
    		boolean hasAlbum = (album != null && album.length() > 0);

    		// Parentheses are added only when at least one of artist, year or album is present,
    		// with the present parts joined by ", ".
    		if (hasAuthor || hasYear || hasAlbum)
    		{
    			text += " (";
    			
    			if (hasAuthor)
    			{
    				text += author;
    				
    				if (hasYear)
    					text += ", " + year;
    				
    				if (hasAlbum)
    					text += ", " + album;
    			}
    			else if (hasYear)
    			{
    				text += year;
    				
    				if (hasAlbum)
    					text += ", " + album;
    			}
    			else if (hasAlbum)
    			{
    				text += album;
    			}
    			
    			text += ")";
    		}
   			
	    	if (ai.isShareable())
	    	{
	    		if (text.length() > 0)
	    			text += " ";
	    		
	    		text += ai.uri;
	    	}
   		}
   		else if (ai != null)
   		{
    		// An item without a title falls back to its uri; with neither, the wrapped text is
    		// empty.
    		if (ai.uri != null && ai.uri.length() > 0)
    		{
    			text = ai.uri;
    		}
    	}
		
		return getString(R.string.listening_to, text);
    }

    @Override
    public void onItemClick(int position)
    {
    	// Negative positions, such as RecyclerView's NO_POSITION, are ignored.
    	if (position < 0)
    		return;

    	playTrack(position);

        // Log the event
        eventKey();
        getActivityTitleForAnalytics();

		Analytics.logEvent(EVENT_TYPE, "Play", EVENT_NAME);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
    	// Each entry's group id names the action and its item id carries the row position, which
    	// onContextItemSelected reads back.
    	if (playlist == null || !playlist.isValidIndex(position))
        	return;
    	
    	AudioItem item = playlist.getItem(position);

    	if (item != null)
    	{
   		    menu.setHeaderTitle(item.title);

            // The track-info entry is offered only when the row has an item.
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
    	}
    	else
    	{
    		menu.setHeaderTitle(R.string.audio_context_menu_title);
    	}

        // The ringtone entry also requires phone hardware.
        if (ringtoneAllowed && hasPhoneHardware())
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);

        if (notificationAllowed)
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);

        if (alarmAllowed)
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);

        if (shareAllowed)
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Get the context menu item index
        int position = item.getItemId();

        // An item id of -1 carries no row position, so the base class handles it.
        if (position == -1)
            return super.onContextItemSelected(item);

        // Handle the selected menu item
        switch (item.getGroupId())
        {
    	// Group 6: the item is remembered, and showing dialog 3 makes onPrepareDialog start the
    	// fetch.
    	case 6:
        	if (playlist != null)
        	{
		        AudioItem ai = playlist.getItem(position);

                if (ai != null)
                {
    		        // Show progress dialog while track info is retrieved
    		        pendingItem = ai;
    			    showDialog(3);
                }
        	}

        	return true;
        // Groups 1 to 3 first need the system-settings grant, then storage permission; the group
        // number travels along as the permission type.
        case 1:
            if (ringtoneAllowed)
            {
			    if (!canWriteSettings())
			    	requestWriteSettingsPermission(1, position);
			    else
	                requestStoragePermission(1, position);
            }
            return true;
        case 2:
            if (notificationAllowed)
            {
			    if (!canWriteSettings())
			    	requestWriteSettingsPermission(2, position);
			    else
	                requestStoragePermission(2, position);
            }
            return true;
        case 3:
        	if (alarmAllowed)
        	{
			    if (!canWriteSettings())
			    	requestWriteSettingsPermission(3, position);
			    else
	                requestStoragePermission(3, position);
        	}
            return true;
        // Group 4 shares the item's description through ACTION_SEND, or shows an error if the
        // playlist or item is missing.
        case 4:
            if (shareAllowed)
            {
   			    Intent shareIntent = null;

        	    if (playlist != null)
        	    {
		            AudioItem ai = playlist.getItem(position);

        	        if (ai != null)
   		            {
    			        String text = describeItem(ai);
    			
    			        if (text.length() == 0)
    				        text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
    		
    		            shareIntent = new Intent(Intent.ACTION_SEND);
    		            shareIntent.setType("text/plain");

    		            // Add data to the intent, the receiving app will decide what to do with it
    		            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
   		            }
        	        else
        	        {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        	        }
        	    }
        	    else
        	    {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        	    }

        	    if (shareIntent != null)
        		    startActivity(shareIntent);
            }
            return true;
    	// Group 11 downloads a cacheable, non-live track and plays it once the download finishes,
    	// by handing the cache service a PendingIntent to the play action.
    	case 11:
       		if (playlist != null)
           	{
   		        AudioItem ai = playlist.getItem(position);

                // Download a cacheable track and play it once the download finishes
                if (ai != null && ai.isCacheable() && !ai.type.isLiveStream())
                {
                    // IdGenerator gives each PendingIntent its own request code; intents differing
                    // only in extras would otherwise resolve to the same PendingIntent.
                    int id = IdGenerator.next();
                    Playlist current = playlist;
                    String title = ai.title;

					Intent playIntent = new Intent("com.seltatix.indiafmradios.audio.action.PLAY", null, this, AudioService.class);

					playIntent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);

					if (current != null)
						playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_ID", current.id);

					// The manager's action prefix lets the play intent reach this activity's
					// playlist manager.
					playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_MANAGER_PREFIX", Audio100899_PlaylistManager.getActionPrefix());

					if (title != null && !title.isEmpty())
						playIntent.putExtra("com.seltatix.indiafmradios.extra.TITLE", title);

		        	// Load the saved playlist when playback starts
		        	Intent loadIntent = Audio100899_PlaylistManager.createLoadIntent(this, "Audio100899_playlist.json");

					// A nested PendingIntent that loads the saved playlist, with its own request
					// code.
					playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

					PendingIntent pendingIntent = PendingIntent.getService(this, id, playIntent, 0);

					if (pendingIntent != null)
					{
                    	// Play the requested track once it is downloaded
		        		if (audioCacheService != null)
		        		{
		        			audioCacheService.download(ai.uri, false, true, pendingIntent);
		        		}
		        		else
		        		{
		        			// Unbound cache service: the same request goes through a start intent
		        			// with the autoplay intent as an extra.
		        			Intent downloadIntent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

		        			downloadIntent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", ai.uri);
		        			downloadIntent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY", true);
		        			downloadIntent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY_INTENT", pendingIntent);

		        			startService(downloadIntent);
		        		}

		        		// Log the play event
		        		eventKey();
		        		getActivityTitleForAnalytics();

		        		Analytics.logEvent(EVENT_TYPE, "Play", EVENT_NAME);
					}
					else
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
                }
       		}

       		return true;
    	// Groups 14 and 15 both play the row.
    	case 14:
    	case 15:
    		playTrack(position);

    		// Log the play event
    		eventKey();
    		getActivityTitleForAnalytics();

    		Analytics.logEvent(EVENT_TYPE, "Play", EVENT_NAME);
    		return true;
    	// Group 16 pauses only when the row is the current track of the playlist the service is
    	// playing.
    	case 16:
       		if (audioService != null && playlist != null)
           	{
           	    // Pause the track if it is the current track of the playing playlist
           		if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
	    	    {
           	    	audioService.startIndex = 0;
           	    	audioService.setPlayOnStart(false);

                    String action = audioService.getPauseAction();
           			startService(new Intent(action, null, this, audioService.getClass()));
	    	    }
           	}

       		return true;
    	// Group 17 stops under the same condition as pause.
    	case 17:
       		if (audioService != null && playlist != null)
           	{
	    	    // Stop the track if it is the current track of the playing playlist
        		if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
	        	{
        	    	audioService.startIndex = 0;
            		audioService.setPlayOnStart(false);

                    String action = audioService.getStopAction();
    		    	startService(new Intent(action, null, this, audioService.getClass()));
	        	}
       		}
       		
       		return true;
    	// Group 18 rewinds: for the current track the service seeks to 0, and in every case the
    	// cached progress is reset when the cache service is bound.
    	case 18:
       		if (audioService != null && playlist != null)
           	{
           		boolean changed = false;

           		// Rewind the track and clear its cached position
        		if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
	        	{
        	    	audioService.startIndex = 0;
            		audioService.setPlayOnStart(false);
                	audioService.seekTo(0);

            		if (audioCacheService != null)
            	    	audioCacheService.setItemProgress(playlist.getUri(position), 0);

            		changed = true;
	        	}
        		else if (audioCacheService != null)
        		{
        	    	audioCacheService.setItemProgress(playlist.getUri(position), 0);

        	    	changed = true;
        		}

        		if (changed)
        		{
			        // Notify adapter data has changed so it can update the layout
			        RecyclerView.Adapter adapter = recyclerView.getAdapter();
			        if (adapter != null)
			        	adapter.notifyDataSetChanged();
        		}
       		}

       		return true;
    	// Group 12 downloads only cacheable, non-live tracks, via a start intent when the cache
    	// service is unbound.
    	case 12:
       		if (playlist != null)
           	{
		        AudioItem ai = playlist.getItem(position);

                if (ai != null && ai.isCacheable() && !ai.type.isLiveStream())
				{
		        	if (audioCacheService == null)
		        	{
		        		Intent downloadIntent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

		        		downloadIntent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", ai.uri);
		        		downloadIntent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY", false);

		        		startService(downloadIntent);
		        	}
					else
					{
						audioCacheService.requestDownload(ai.uri);
					}
				}
           	}
       		return true;
    	// Group 13 cancels a download, but only while the cache service is bound.
    	case 13:
       		// Cancel the download of the selected item
		    if (playlist != null && audioCacheService != null)
		    {
		        AudioItem ai = playlist.getItem(position);

		        if (ai != null)
					audioCacheService.cancelDownload(ai.uri);
		    }
       		return true;
    	// Group 19 deletes the cached file, via a start intent when the cache service is unbound.
    	case 19:
       		// Delete the selected item from the disk cache
		    if (playlist != null)
		    {
		        AudioItem ai = playlist.getItem(position);

		        if (ai != null)
		        {
		        	if (audioCacheService == null)
		        	{
		        		Intent deleteIntent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

		        		deleteIntent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", ai.uri);

		        		startService(deleteIntent);
		        	}
		        	else
		        	{
		        		audioCacheService.deleteCached(ai.uri);
		        	}
		        }
		    }
       		return true;
        default:
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Records the request, then acts at once if storage permission is already granted; otherwise
     * it asks, after an explanation dialog when the platform suggests one. The type 1, 2 or 3
     * doubles as the request code that onRequestPermissionsResult maps back.
     */
    @SuppressWarnings("deprecation")
	private void requestStoragePermission(int type, int position)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = position;

    	// Already granted: the sound is set immediately and the pending values are cleared.
    	if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            switch (type)
            {
            case 1:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;

            return;
        }

    	if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
    	{
    		DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
		    {
			    @Override
			    public void onClick(DialogInterface dialog, int which)
			    {
    			    switch (which)
                    {
		            case DialogInterface.BUTTON_POSITIVE:
    			        // The request code comes from the stored pending type, which equals the
    			        // type argument.
    			        ActivityCompat.requestPermissions(Audio100899.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
		                return;
		            default:
			            break;
		            }

    				// Any button other than OK abandons the request.
    				pendingPermissionType = -1;
    				pendingPermissionTrack = -1;
			    }
		    };

		    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		    {
			    @Override
			    public void onCancel(DialogInterface dialog)
			    {
    				pendingPermissionType = -1;
    				pendingPermissionTrack = -1;
			    }
		    };

		    // Cancelling the dialog also abandons the request.
		    showConfirmDialog(getString(R.string.file_save_permission_request), buttonListener, cancelListener);
    	}
    	else
        {
    		// No explanation required; request the permission
    		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
        }
    }

    /**
     * Records the request and asks the user to open the system screen that grants writing
     * settings; the flow resumes in onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(int type, int position)
    {
    	pendingPermissionType = type;
    	pendingPermissionTrack = position;

        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			    switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
            		Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            		
                    // Opens the screen for this app's package.
                    intent.setData(Uri.parse("package:com.seltatix.indiafmradios"));
                    startActivityForResult(intent, 50);
                    return;
	    		default:
		    		break;
			     }

    			// Any button other than OK abandons the request.
    			pendingPermissionType = -1;
    			pendingPermissionTrack = -1;
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
    			pendingPermissionType = -1;
    			pendingPermissionTrack = -1;
			}
		};

        showConfirmDialog(getString(R.string.write_settings_permission_request), buttonListener, cancelListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        // Back from the write-settings screen: if writing is now allowed, the stored request
        // continues with the storage permission step; otherwise it is dropped.
        case 50:
        	if (canWriteSettings())
        	{
        		if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
                    requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
        	}
        	else
        	{
    			pendingPermissionType = -1;
    			pendingPermissionTrack = -1;
        	}
        	break;
        default:
        	break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows a confirmation dialog for a permission request.
     * @param message
     * @param listener
     * @param cancelListener
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
    }

    /**
     * Sets the specified track as a ringtone or system notice.
     * @param index
     * @param type
     */
    private void setAsSound(int index, int type)
    {
        // Checks run in order (mounted storage, playlist, valid item, not a live stream, phone
        // hardware for ringtones), and each failure shows a message and returns.
        boolean externalStorage = isExternalStorageMounted();

        if (!externalStorage)
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        	
        	return;
        }

        // Get the data item
    	AudioItem item = null;
    	
        if (playlist != null)
        {
        	// An invalid index leaves item null, which is reported below.
        	if (playlist.isValidIndex(index))
        		item = playlist.getItem(index);
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        	
        	return;
        }

        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        	
        	return;
        }

        if (item.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        	
        	return;
        }
        
        if (!hasPhoneHardware() && type == RingtoneManager.TYPE_RINGTONE)
        {
    		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

        	return;
        }

    	// Set the sound in SetRingtoneService
    	Intent service = new Intent(this, SetRingtoneService.class);

    	// SetRingtoneService receives the item, the playlist's folder and the RingtoneManager
    	// type.
    	service.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_ITEM", item);
        service.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    	service.putExtra("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_TYPE", type);

    	startService(service);
    }

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type)
	{
		int resId = 0;
		
        switch (type)
        {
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
            throw new IllegalArgumentException("Invalid type: " + type);
        }
		
		return getString(resId);
	}

	/**
	 * Managed dialogs are created once per id until removeDialog; onPrepareDialog runs before each
	 * show.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
		case 2:
			// Inflated without a parent; the dialog becomes its container.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int which)
					{
						// Both closing paths clear showingTrackInfo, so onSaveInstanceState stops
						// saving the dialog as open.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}
				})
				.create();
			break;
		case 3:
			// Indeterminate progress shown while track info is fetched.
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;

			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the running fetch and removes the dialog so
			// it is rebuilt next time.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
					// Abandon the running track info request
					if (pendingTask != null)
					{
						pendingTask.cancel(true);
						pendingTask = null;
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
    
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Fills dialog 2 from the trackInfo fields, or starts the fetch behind dialog 3.
		super.onPrepareDialog(id, dialog);
		
		switch (id)
		{
		case 2:
		{
            // Nothing is filled unless the dialog is meant to be showing and its view exists.
            if (!showingTrackInfo || trackInfoView == null)
                return;

            TextView view = ((TextView) trackInfoView.findViewById(R.id.title_text));

            if (view != null)
            {
                String title = trackInfoTitle;

                // A missing title shows the no-title string instead of blank space.
                if (title == null || title.length() == 0)
                    title = getString(R.string.track_has_no_title);

                view.setText(title);
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);

            View line = trackInfoView.findViewById(R.id.artist_line);

            TextView text = ((TextView) trackInfoView.findViewById(R.id.artist_text));

            // This show-or-hide pattern repeats for artist, album, year, shoutcast and
            // description.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);

                if (line != null)
                    line.setVisibility(View.VISIBLE);

                if (text != null)
                {
                    text.setText(trackInfoArtist);

                    text.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                    heading.setVisibility(View.GONE);

                if (line != null)
                    line.setVisibility(View.GONE);

                if (text != null)
                    text.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.album_heading);

            line = trackInfoView.findViewById(R.id.album_line);

            text = ((TextView) trackInfoView.findViewById(R.id.album_text));

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);

                if (line != null)
                    line.setVisibility(View.VISIBLE);

                if (text != null)
                {
                    text.setText(trackInfoAlbum);

                    text.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                    heading.setVisibility(View.GONE);

                if (line != null)
                    line.setVisibility(View.GONE);

                if (text != null)
                    text.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.year_heading);

            line = trackInfoView.findViewById(R.id.year_line);

            text = ((TextView) trackInfoView.findViewById(R.id.year_text));

            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);

                if (line != null)
                    line.setVisibility(View.VISIBLE);

                if (text != null)
                {
                    text.setText(trackInfoYear);

                    text.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                    heading.setVisibility(View.GONE);

                if (line != null)
                    line.setVisibility(View.GONE);

                if (text != null)
                    text.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);

            line = trackInfoView.findViewById(R.id.shoutcast_line);

            text = ((TextView) trackInfoView.findViewById(R.id.shoutcast_text));

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);

                if (line != null)
                    line.setVisibility(View.VISIBLE);

                if (text != null)
                {
                    text.setText(trackInfoShoutcast);

                    text.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                    heading.setVisibility(View.GONE);

                if (line != null)
                    line.setVisibility(View.GONE);

                if (text != null)
                    text.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.description_heading);

            line = trackInfoView.findViewById(R.id.description_line);

            text = ((TextView) trackInfoView.findViewById(R.id.description_text));

            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);

                if (line != null)
                    line.setVisibility(View.VISIBLE);

                if (text != null)
                {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);
                    // Scrolling is posted so it runs after layout, when the scroll view knows its
                    // content height.
                    final ScrollView sv = ((ScrollView) trackInfoView.findViewById(R.id.scrollview));
                    if (sv != null)
                    {
                        // Restore the saved scroll position
                        sv.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                sv.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
			else
			{
                if (heading != null)
                    heading.setVisibility(View.GONE);

                if (line != null)
                    line.setVisibility(View.GONE);

                if (text != null)
                    text.setVisibility(View.GONE);
			}

			break;
		}
		case 3:
		{
			// Read once; the callbacks below capture this value.
			final AudioItem infoItem = pendingItem;

			// With no item there is nothing to fetch, so the dialog is removed in a later message
			// rather than during its own preparation.
			if (infoItem == null)
			{
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
						}
					});
				}
				
				return;
			}
			
			// Live streams are queried only when their uri differs from lastHtml; a repeat query
			// shows empty info at once.
			if (infoItem.type.isLiveStream())
			{
			    // Only query the stream if it isn't the one last queried
			    if (hasNewHtml(infoItem.uri))
			    {
			    	pendingItem = infoItem;

	    			// Codes -3 and -1 keep the stream's uri in lastHtml.
	    			StreamInfoTask2.ResultListener listener = new TrackInfoDownloadListener(this, infoItem);

		            // Retrieve track info for the stream
				    StreamInfoTask2 task = new StreamInfoTask2(listener);
	                pendingTask = task;
	                // The task runs in the background; pendingTask lets the dialog's cancel stop
	                // it.
	                task.execute(new String[]{infoItem.uri});
	                return;
			    }

			    showTrackInfo(infoItem, TrackInfo.empty());
			    return;
			}

			pendingItem = infoItem;

			// Non-stream items report file tags through this listener, which closes dialog 3 and
			// opens dialog 2.
			TrackInfoListener listener = new TrackInfoListener()
            {
		        @Override
		        public void onTrackInfo(TrackMetadata results)
		        {
		        	// A file's tags: the item's own title and description with the tags' artist,
		        	// album and year (blank when none could be read).
		        	pendingTask = null;
		        	pendingItem = null;
		        	removeDialog(3);
		        	trackInfoTitle = infoItem.title;
		        	// Missing results give blank artist, album and year, which hide those
		        	// sections.
		        	trackInfoArtist = (results != null) ? results.artist : "";
		        	trackInfoAlbum = (results != null) ? results.album : "";
		        	trackInfoYear = (results != null) ? results.year : "";
		        	trackInfoShoutcast = "";
		        	trackInfoDescription = infoItem.description;
		        	// A new track's info always opens at the top.
		        	trackInfoScrollY = 0;
		        	showingTrackInfo = true;
		        	showDialog(2);
		        }
            };

			// Asset items are read through a file descriptor from the app's assets.
			if (infoItem.isAsset())
			{
				AssetInfoTask task = new AssetInfoTask(listener);
		    	pendingTask = task;

				try
				{
					String name = infoItem.uri;
					String folder = playlist != null ? playlist.folder : null;

					// The folder is prefixed when present: folder "audio" and name "a.mp3" give
					// "audio/a.mp3".
					String path = folder != null && !"".equals(folder) ? folder + "/" + name : name;

					// openFd throws IOException when the asset cannot be opened as a file
					// descriptor.
					task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
					
			    	// On failure the fetch is abandoned and the progress dialog removed in a later
			    	// message.
			    	pendingTask = null;
			    	
			    	pendingItem = null;
				    
				    if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
				            public void run()
				            {
				            	removeDialog(3);
				            }
				        });
					}

				    return;
				}
			}

			// Other items have their metadata read from the uri by StreamInfoTask.
			StreamInfoTask task = new StreamInfoTask(listener);
			pendingTask = task;
            task.execute(new String[]{infoItem.uri});
			break;
		}
		default:
			break;
		}
	}

    /**
     * Ends a stream fetch: clears the pending task, then on the handler's thread closes dialog 3,
     * fills the trackInfo fields and opens dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo results)
    {
    	pendingTask = null;
    	pendingItem = null;

    	if (handler != null)
		{
			handler.post(new Runnable()
		    {
				@Override
	            public void run()
	            {
	            	removeDialog(3);

	            	String shoutcastDescription;
	            	
                	// TrackInfo.empty() is compared by identity and means no metadata.
                	if (results == null || results == TrackInfo.empty())
	            	{
	            		trackInfoTitle = item.title;
	            		
		            	shoutcastDescription = "";
	            	}
                	else
                	{
		            	String newline = System.getProperty("line.separator");

                		// A song title from the stream goes under the item title after a blank
                		// line; without one, the item title alone is shown.
                		trackInfoTitle = (results.getSongTitle().length() > 0 ? item.title + newline + newline + results.getSongTitle() : item.title);

		            	// Five lines: online or offline status, current and unique listeners,
		            	// peak, maximum, and bitrate.
		            	shoutcastDescription =
	            			getString(results.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
	            			getString(R.string.metadata_current_listeners, results.currentListeners, results.uniqueListeners) + newline +
	            			getString(R.string.metadata_peak_listeners, results.peakListeners) + newline +
	            			getString(R.string.metadata_max_listeners, results.maxListeners) + newline +
	            			getString(R.string.metadata_bitrate, results.bitrate);
                	}
                	
                	trackInfoShoutcast = shoutcastDescription;
	    			
                	// Streams have no artist, album or year, so those sections are hidden.
                	trackInfoArtist = "";
                	trackInfoAlbum = "";
                	trackInfoYear = "";
                	trackInfoDescription = item.description;
	            	
	            	trackInfoScrollY = 0;
	            	
	    			showingTrackInfo = true;
	    			
	            	showDialog(2);
                    hasNewHtml(item.uri);
	            }
	        });
		}
    }
    
    private boolean hasNewHtml(String html)
    {
    	// True when the uri is non-null and differs from the last stream queried; for example,
    	// with lastHtml null, any uri counts as new.
    	return (html != null && !html.equals(lastHtml));
    }

    /**
     * Request codes 1 to 3 come from requestStoragePermission; a grant sets the pending track as
     * ringtone, notification or alarm sound.
     */
    @Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
        case 1:
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
            }
        }
        break;
        case 2:
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
        }
        break;
        case 3:
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
            }
        }
        break;
        default:
    	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared whatever the result.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Stores the list scroll row plus the playlist's player state and current index in this
     * activity's own preferences.
     */
    private void saveListPosition()
    {
    	if (layoutManager == null)
    		return;
    	
    	// The position stored is the first fully visible row. When no row is fully visible or the
    	// list is empty, NO_POSITION is stored as 0.
    	int index = layoutManager.findFirstCompletelyVisibleItemPosition();
    	
    	if (index == RecyclerView.NO_POSITION)
    		index = 0;
    	
    	SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    	
    	if (preferences == null)
    		return;
    	
    	SharedPreferences.Editor editor = preferences.edit();
    	
    	if (editor == null)
    		return;

    	editor.putInt("listIndex", index);

    	// Requires a non-null playerState, since name() is called on it.
    	if (playlist != null)
    	{
    		editor.putString("playerState", playlist.playerState.name());
    		editor.putInt("currentTrack", playlist.getCurrentIndex());
    	}
    	
    	// commit writes synchronously before the activity can be stopped.
    	editor.commit();
    }
    
    private void restoreListPosition()
    {
    	// Only the scroll row is read back here; a missing value scrolls to row 0.
    	SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    	
    	if (preferences == null)
    		return;

        int index = preferences.getInt("listIndex", 0);

        if (layoutManager != null)
            layoutManager.scrollToPosition(index);
    }
}
