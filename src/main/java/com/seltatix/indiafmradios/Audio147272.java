/*
 * Shows one audio playlist with a playback control strip, per-row context actions and a track info
 * dialog. Playback runs in AudioService and downloads run in AudioCacheService. The activity binds
 * to both in onStart, unbinds in onStop, and follows their state through local broadcasts, acting
 * only when the service holds a playlist that matches its own. The list comes from
 * Audio147272_PlaylistManager, either loaded from a saved JSON file or expanded from resource
 * arrays, or it is built straight from those arrays. Shuffle and repeat modes persist in shared
 * preferences, and a permission flow hands a track to SetRingtoneService as a ringtone,
 * notification or alarm sound.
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
import android.text.format.DateUtils;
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
 * Serves as the click listener for every control-strip button and as the PlaylistAdapter's
 * row-click and row context-menu listener, which is why refreshList passes this for all of those
 * adapter callbacks. Most state lives in plain fields used on the UI thread. Only CacheSyncTask
 * reads them from a background thread.
 */
public class Audio147272 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Ids for the managed dialogs created in onCreateDialog.
     */
    private static final int SHOW_TRACK_INFO_DIALOG = 2;
    /**
     * The progress dialog shown while a lookup runs. Its onPrepareDialog step is the only place a
     * lookup task is created, so every track info request starts with a call to showDialog with
     * this id.
     */
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * These codes are both runtime permission request codes and selectors for the RingtoneManager
     * sound type.
     */
    private static final int PERMISSIONS_REQUEST_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_NOTIFICATION = 2;
    /**
     * The values 1, 2 and 3 also appear as literal context-menu group ids for the same three
     * actions in onCreateItemContextMenu and onContextItemSelected. Changing a value here does not
     * change those groups.
     */
    private static final int PERMISSIONS_REQUEST_ALARM = 3;

    /**
     * Activity result code for the system write-settings screen. It is kept apart from the
     * permission request codes.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Static, so every instance of this screen shares one helper. isParentReachable is its only
     * caller in this class.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Root of the inflated track info layout, created in onCreateDialog. It stays null until that
     * dialog has been built once, which is why onPrepareDialog and onSaveInstanceState check it
     * before reading rows or the scroll offset.
     */
    private View trackInfoView;

    /**
     * Resource id of the app name, resolved once in onCreate. The two share paths pass it to
     * AppInfo.getAppName when there is no track text to share.
     */
    int appNameId = -1;

    /**
     * -1 means no sound request is pending.
     */
    private int pendingPermissionCode = -1;
    /**
     * Row index that goes with pendingPermissionCode. Every path that sets or clears one of them
     * does the same to the other, so either both are -1 or both describe one request.
     */
    private int pendingTrackIndex = -1;

    /**
     * Toolbar colour last received in onToolbarSwatchReady and copied onto the control strip
     * background.
     */
    private int toolbarColor;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Copy of the text last passed to setTrackTitle. Several places compare it with the no_track
     * string to decide whether a stopped state, a now-playing broadcast or updateSeekBar may
     * replace the title. It is saved as StatusText across recreation.
     */
    private String statusText;
    private boolean retainingInstance;
    /**
     * True only for a fresh creation that did not come from the notification. Whichever of
     * onServiceConnected and refreshList first finds both a playlist and a connected service
     * consumes it, so track 0 is started at most once per launch.
     */
    private boolean autoPlayOnStart;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can still hold the previous
     * instance while the activity is stopped. The service may be playing a list other than this
     * screen's, and isPlayingThisPlaylist tells the two cases apart.
     */
    private AudioService audioService;
    /**
     * This screen's list. It is replaced whenever the manager delivers a loaded or expanded list,
     * and by the service's own instance when the two match on connect. Code should read the field
     * again rather than keep an earlier reference.
     */
    private Playlist playlist;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The three receivers are non-null exactly while registered. onStart creates and registers
     * each one only when it is null, and onStop unregisters and nulls it, so a second onStart
     * cannot register a duplicate.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Whether the resource arrays describe a list the playlist manager can expand. It chooses
     * between the manager path and the direct build in onCreate, and it gates the save in onStop
     * and the resync in onRestart. It is saved as PlaylistIsExpandable.
     */
    private boolean playlistExpandable;

    private CacheSyncTask cacheSyncTask;

    // Track info dialog
    int trackInfoScrollY;
    /**
     * Row texts for the track info dialog, written by setTrackInfo and read by onPrepareDialog.
     * itemTitle fills the title row, trackName the artist row, trackArtist the album row,
     * trackAlbum the year row, trackExtra the shoutcast row and itemUrl the description row. All
     * six survive recreation through the saved state.
     */
    String itemTitle;
    String trackArtist;
    String trackName;
    String trackAlbum;
    String trackExtra;
    String itemUrl;
    /**
     * Item whose lookup is in progress. A non-null value marks a pending lookup: it is saved under
     * GettingTrackInfo, it makes onCreate treat the dialog as pending, and it is cleared when the
     * result is shown or the lookup is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task. It is kept so that cancelling the progress dialog, or onDestroy,
     * can cancel it with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * String that isNewBadHtml compares a live-stream uri against. onCreate restores it and
     * onSaveInstanceState saves it, so it survives rotation.
     */
    volatile String errorMessage;

    /**
     * Bound cache service, or null before the first connection. The context-menu download actions
     * call it directly when it is set and fall back to intents to AudioCacheService otherwise.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private LoadTask loadTask;

    /**
     * Created in onCreate. saveListState stores its first fully visible row, and restoreListIndex
     * scrolls back to that row after each list change.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The refresh action, kept only when onCreateOptionsMenu found needRefreshAction set. The
     * spinner is shown by expanding its action view, and a null value means there is nothing to
     * animate yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed. It is saved as
     * StartProgressWhenActionReady, so after a rotation in the middle of an expansion
     * onCreateOptionsMenu still starts the spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It becomes true only together with an
     * expandable list and is saved as NeedRefreshAction.
     */
    private boolean needRefreshAction;
    /**
     * True while the filled track info dialog is on screen. showTrackInfo sets it, the dialog's OK
     * button and cancel clear it, and it is saved as ShowingTrackInfo.
     */
    boolean trackInfoReady;
    /**
     * Re-read from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Single toast reused by showToast. It is created on the first non-empty message.
     */
    private Toast toast = null;

    /**
     * ARGB tints for the controls. applyTheme replaces both during onCreate.
     */
    private int primaryTint = 0xDFFFFFFF;
    private int secondaryTint = 0xDFFFFFFF;

    // Set once the audio service is connected / once binding has been requested
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Fixed switches for the context-menu sound and share entries. The ringtone entry also needs
     * telephony, and each flag is checked again when its entry is chosen.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Used both by the bind in onStart and by the bind playTrack makes when the service is not yet
     * bound, so either route ends in the same setup below.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected (ComponentName name, IBinder iBinder)
        {
            // The binder is expected to be a ServiceBinder. reference.get() can yield null, which
            // every later use checks.
            ServiceBinder serviceBinder = (ServiceBinder)iBinder;

            audioService = (AudioService)serviceBinder.serviceRef.get();
            // serviceBound is set even when the reference came back null, so onStop still unbinds
            // this connection.
            serviceBound = true;

            // The strip is rebuilt before the playlist hand-over below, so it reflects the
            // service's list as found at connect time.
            updateSeekBar();

            // After a rebind, for example after rotation, a paused session on this playlist
            // resumes the blinking elapsed time.
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
                startBlink();

            if ((playlist != null) && (audioService != null))
            {
                Playlist serviceList = audioService.getPlaylist();

                // If the service has no list or an empty one, it is given ours. startIndex is
                // reset to 0 and play-on-start is turned off so the service does not begin
                // playback by itself.
                if ((serviceList == null) || (serviceList.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayOnStart(false);
                }
                else if (playlist.matches(serviceList))
                {
                    // When the service already holds an equivalent list, the activity adopts the
                    // service's instance. Both then share one current index and playback state,
                    // and the adapter is rebound to that instance.
                    playlist = serviceList;
                    audioService.startIndex = 0;
                    audioService.setPlayOnStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.setPlaylist(serviceList);
                }

                // Auto-play happens at most once per launch. An explicit track from the launch
                // intent takes precedence over autoPlayOnStart, and both flags are cleared so a
                // later reconnect does not restart playback. If playlist is still null at connect
                // time, refreshList performs this step once the list arrives.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && ! playlist.matches(audioService.getPlaylist()));

                // Example: the service is paused on another screen's list, so canAutoPlay is true
                // and this screen's track starts. If it is paused on a matching list, canAutoPlay
                // is false and the user's pause is kept.
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart)
                {
                    if (canAutoPlay)
                        playTrack(0);

                    autoPlayOnStart = false;
                }
            }

            // The shuffle and repeat indicators are redrawn last, once both the playlist and the
            // service are settled.
            updateIndicators();
        }

        @Override
        public void onServiceDisconnected (ComponentName name)
        {
            // Only the flag is cleared. audioService keeps its old reference until the next
            // connect or onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Local broadcasts from the audio service. Every action is ignored unless the service is
     * playing this activity's playlist, so another list's state never overwrites these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();

            if (! isPlayingThisPlaylist())
                return;

            if ("com.seltatix.indiafmradios.broadcast.STATE_CHANGED".equals(action))
            {
                // The STATE extra holds the name of a PlaybackState constant.
                String state = intent.getStringExtra("com.seltatix.indiafmradios.extra.STATE");
                intent.getIntExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);

                // valueOf throws IllegalArgumentException for a state that is not a PlaybackState
                // name. A missing STATE extra makes it throw as well.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    case Preparing :

                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        // Pause is shown from Preparing onward, before any Playing state arrives,
                        // and the elapsed label is reset to 0:00 for the new track.
                        updatePlayButtons(true);
                        stopBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        break;

                    case Playing :

                        // Playing rebuilds the whole strip through updateSeekBar, which also posts
                        // the one-second progress polling again.
                        updateSeekBar();
                        updatePlayButtons(true);
                        stopBlink();
                        break;

                    case Paused :

                        // Paused shows play and starts the blinking elapsed time. The next
                        // Preparing, Playing or Stopped state stops the blink.
                        updatePlayButtons(false);
                        startBlink();
                        break;

                    case Stopped :

                        // resetSeekBar zeroes the bar and the elapsed label but leaves the total
                        // time showing the last duration.
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlink();

                        // On Stopped the title is blanked, unless it is currently showing the
                        // no-track text, which stays visible.
                        if ((statusText != null) && ! statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;

                    default :

                        break;
                }

                // The adapter is redrawn after every state change so the per-row playback
                // indicators follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.seltatix.indiafmradios.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position both sets the bar progress and is formatted for the elapsed
                    // label, so it must use the same units as getDuration, which set the bar's
                    // max.
                    int position = intent.getIntExtra("com.seltatix.indiafmradios.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.seltatix.indiafmradios.extra.NOW_PLAYING_TEXT");

                if ((nowPlaying == null) || (nowPlaying.length() == 0))
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && ! statusText.equals(getString(R.string.no_track)))
                {
                    // Now-playing text that arrives while the service is stopped is blanked,
                    // unless the title already shows the placeholder. Empty text maps to the
                    // no-track placeholder.
                    nowPlaying = "";
                }

                setTrackTitle(nowPlaying);
            }
            else if ("com.seltatix.indiafmradios.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.seltatix.indiafmradios.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.seltatix.indiafmradios.extra.ERROR_MESSAGE");

                // An error message replaces the title, and with it statusText. A null message
                // leaves both unchanged.
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Index of a track to play once the playlist and service are ready, or -1 for none.
     */
    private int autoPlayTrack = -1;

    /**
     * Rebuilds the whole control strip from the service state. The seek bar is looked up on every
     * call because onStop clears it. A position or duration of -1 shows as 0:00. Progress polling
     * starts only while the service is playing.
     */
    private void updateSeekBar ()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar == null)
            return;

        if ((audioService != null) && isPlayingThisPlaylist())
        {
            seekBar.setEnabled(true);

            if (audioService.hasTrack())
            {
                int duration;
                int position;
                String durationStr;

                // Max is set from getDuration before progress is applied. Position and duration
                // are read separately, so a -1 in either one shows 0:00 only in its own label.
                seekBar.setMax(audioService.getDuration());

                // The title is rewritten only when nothing meaningful is shown: no cached view, no
                // text, or the no-track placeholder. An error message set by a broadcast therefore
                // stays visible.
                if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());

                position = audioService.getPosition();

                if (position != -1)
                {
                    seekBar.setProgress(position);
                    durationStr = TimeFormatter.format(position);
                }
                else
                {
                    seekBar.setProgress(0);
                    durationStr = "0:00";
                }

                setCurrentTime(durationStr);

                duration = audioService.getDuration();

                if (duration != -1)
                    durationStr = TimeFormatter.format(duration);
                else
                    durationStr = "0:00";

                setTotalTime(durationStr);

                // progressRunnable reposts itself every 1000 ms only while the service keeps
                // playing, so polling stops by itself after a pause or stop.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);
            }
            else
            {
                // With the service on this list but no track loaded, the bar stays enabled at zero
                // and the time labels keep their last text.
                seekBar.setProgress(0);
            }

            // A fresh listener replaces the previous one on every call. It reads audioService and
            // the playlist check at drag time, not when it is installed.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only user drags are acted on. The service seeks only when it holds this
                    // playlist, but the elapsed label follows the drag either way.
                    if (fromUser && (audioService != null))
                    {
                        if (isPlayingThisPlaylist())
                            audioService.seekTo(progress);

                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch (SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch (SeekBar seekBar)
                {
                }
            });

            // The play and pause buttons follow the service's live playing state rather than the
            // last broadcast.
            updatePlayButtons(audioService.isPlaying());
        }
        else
        {
            // With no service, or with the service on another list, the controls are disabled and
            // show the no-track text. The list is also redrawn so no row looks active.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            // setCurrentTime above has looked up currentTimeView, so stopBlink can force the label
            // visible again.
            stopBlink();

            // recyclerView is set in onCreate, which always runs before the onStart call to this
            // method.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Zeroes the bar and the elapsed label after a stop. It looks the bar up only when the cached
     * reference is null and leaves the title and total time alone.
     */
    private void resetSeekBar ()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTime("0:00");
    }

    /**
     * The time and title setters cache their view on first use. A missing view is looked up again
     * on the next call instead of raising an error, and onStop clears titleView so the lookup
     * repeats after a restart.
     */
    private void setTotalTime (String duration)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(duration);
    }

    private void setCurrentTime (String elapsed)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(elapsed);
    }

    private void setTrackTitle (String title)
    {
        // statusText mirrors the title even when the view is missing. It is saved in instance
        // state, and other code compares it with the no-track string.
        statusText = title;

        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(title);
    }

    private void updatePlayButtons (boolean playing)
    {
        // Exactly one of play and pause is visible. Pause shows only while playing and only when
        // the service holds this playlist.
        boolean visible = playing && isPlayingThisPlaylist();

        // Example: playing is true but the service holds another list, so visible is false, play
        // is shown and pause is hidden.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
        {
            if (visible)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (visible)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
        }
    }

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        // Called when the activity connects to the audio cache service
        @Override
        public void onServiceConnected (ComponentName name, IBinder iBinder)
        {
            ServiceBinder serviceBinder = (ServiceBinder)iBinder;

            // The cache's current file name is set before this activity's own cache file is passed
            // to loadAndMerge.
            audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio147272_cache.dat");
        }

        // Called when the activity disconnects, for example if
        // the audio cache service crashes
        @Override
        public void onServiceDisconnected (ComponentName name)
        {
            // loadTask is dropped together with the connection.
            cacheServiceBound = false;
            loadTask = null;
        }
    };

    /**
     * Background pass that reconciles cache entries with the playlist and the player's state.
     * activity must be assigned before execute, because doInBackground dereferences it. The result
     * is always a Boolean saying whether anything was changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        Audio147272 activity;

        /**
         * Walks every row of the playlist on a background thread and edits cache entries through
         * audioCacheService. The returned flag tells onPostExecute whether the rows need
         * redrawing.
         */
        @Override
        protected Object doInBackground (Object[] args)
        {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if ((playlist != null) && (activity.audioCacheService != null))
            {
                // Storage and download permission are read once per run, so a change during the
                // loop is seen only on the next run.
                final boolean storageReady = NetworkState.isStorageAvailable();
                final boolean autoDownloadEnabled = NetworkState.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    boolean isThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // For a foreign playlist, currentItem is only a placeholder. Every use of
                    // isThisTrack below is guarded by isThisPlaylist, so no track here is treated
                    // as current.
                    AudioItem currentItem = (isThisPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();

                    // isCancelled is checked before each item, so a cancel from onStop ends the
                    // walk between items rather than partway through one.
                    for (int i = 0; (i < trackCount) && ! isCancelled(); ++ i)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null)
                            continue;

                        String uri = item.uri;
                        boolean isThisTrack = item.isSameAs(currentItem);

                        if (activity.audioCacheService.hasItem(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            CacheItem.CacheState status;

                            if (cacheItem.downloaded)
                            {
                                // A pinned entry loses its pin when the cache storage can't be used or when its
                                // cached file no longer exists on disk.
                                if (! storageReady || ! activity.isCached(cacheItem.fileName))
                                {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // An unpinned entry marked DOWNLOADED is pinned only with
                                // its file present. Otherwise it drops back to NONE. Either way
                                // the list counts as changed.
                                if (storageReady && activity.isCached(cacheItem.fileName))
                                    activity.audioCacheService.setItemFlag(uri, true);
                                else
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);

                                changed = true;
                            }

                            status = cacheItem.state;

                            // When auto-download is allowed and the entry is QUEUED, the download
                            // is requested again for downloadable, non-live tracks. In every other
                            // case a PLAYING or STREAMING state left on any track other than the
                            // service's current one is reset to STOPPED.
                            if (! (autoDownloadEnabled && (status == CacheItem.CacheState.QUEUED)))
                            {
                                // Example: a STREAMING entry on row 3 while the service plays row
                                // 5 of this list is reset to STOPPED. The entry on row 5 is left
                                // alone here and stamped again below.
                                if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
                                        && ! (isThisPlaylist && isThisTrack))
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            else if (item.isDownloadable() && ! item.type.isLiveStream())
                            {
                                // This request repeats on every pass for as long as the entry
                                // stays QUEUED and downloads are allowed.
                                activity.audioCacheService.requestDownload(item.uri);
                            }
                        }

                        // The service's current track is then stamped STREAMING or PLAYING while
                        // it plays, or PAUSED. A stopped current track keeps whatever state the
                        // cache already holds.
                        if (isThisPlaylist && isThisTrack)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                activity.audioCacheService.setItemStatus(uri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                changed = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a connected audio service, only the pin and downloaded
                    // reconciliation runs. Playback states in the cache are left untouched.
                    int trackCount = activity.playlist.size();

                    for (int i = 0; (i < trackCount) && ! isCancelled(); ++ i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        String uri;

                        if (item == null)
                            continue;

                        uri = item.uri;

                        if (! activity.audioCacheService.hasItem(uri))
                            continue;

                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                        if (cacheItem.downloaded)
                        {
                            if (! storageReady || ! activity.isCached(cacheItem.fileName))
                            {
                                activity.audioCacheService.setItemFlag(uri, false);
                                changed = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            if (storageReady && activity.isCached(cacheItem.fileName))
                                activity.audioCacheService.setItemFlag(uri, true);
                            else
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);

                            changed = true;
                        }
                    }
                }
            }

            // Autoboxed to Boolean, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected void onCancelled ()
        {
        }

        @Override
        protected void onPostExecute (Object result)
        {
            boolean changed = ((Boolean)result);

            // The adapter is refreshed only when something changed and the task was not cancelled.
            // onStop cancels the task, so a stopped screen is not redrawn.
            if (!isCancelled() && changed)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Null or empty paths and a missing cache service count as not cached. Otherwise the file at
     * the resolved cache path must exist.
     */
    private boolean isCached (String path)
    {
        return (audioCacheService != null) && (path != null) && (path.length() > 0) && new File(audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * Lower-cases the literal and appends _event, giving audio_event.
     */
    private static String getEventName ()
    {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * True for a uri other than the last one whose live-stream info lookup failed, so a failing
     * stream is not queried again. errorMessage is saved under the LastBad7Html key.
     */
    private boolean isNewBadHtml (String html)
    {
        // Example: with errorMessage holding uri A, isNewBadHtml(A) is false and isNewBadHtml(B)
        // is true. A null argument always gives false.
        return ((html != null) && ! html.equals(errorMessage));
    }

    /**
     * The playlist's current index moves before the item is checked, so the selection changes even
     * if playback cannot start. The method returns silently when the adapter has no item at that
     * index or no service is connected.
     */
    private void playTrack (int trackIndex)
    {
        Intent intent;
        PlaylistAdapter adapter;
        AudioItem trackItem;

        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        // The item comes from the adapter, not the playlist, so trackIndex must be a valid adapter
        // position for playback to start.
        adapter = (PlaylistAdapter)recyclerView.getAdapter();
        trackItem = (adapter != null) ? adapter.getItem(trackIndex) : null;

        if (trackItem == null)
            return;

        if (audioService == null)
            return;

        // The service is handed this list on every play request, with startIndex at 0 and no
        // play-on-start. The TRACK_INDEX extra then selects the track.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setPlayOnStart(false);

        // The intent targets the running service's own class and play action, so the request
        // reaches the instance this activity is bound to.
        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", trackIndex);

        // Starting the service, not only binding it, keeps it alive after onStop unbinds.
        startService(intent);

        // Cleared so that the next title update looks the view up again.
        titleView = null;

        // If not yet bound, the same intent is used to bind, and onServiceConnected refreshes the
        // controls once the connection arrives.
        if (! serviceBound)
        {
            bindRequested = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            return;
        }

        // When the service is already bound, the strip is rebuilt straight away from its current
        // state.
        updateSeekBar();
    }

    /**
     * The permission request code equals type (1, 2 or 3), and the pending values are stored
     * first. The result comes back later through the dialog callbacks or
     * onRequestPermissionsResult, which read them and then reset both to -1.
     */
    private void setSoundWithPermission (int type, int trackIndex)
    {
        pendingPermissionCode = type;
        pendingTrackIndex = trackIndex;

        // Only the storage permission is checked here. Write-settings access is handled by the
        // caller through canWriteSettings before this method runs.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog is shown only when the system asks for one. Its negative button
            // or a cancel clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick (DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE :

                                ActivityCompat.requestPermissions(Audio147272.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionCode);

                                break;

                            case DialogInterface.BUTTON_NEGATIVE :
                            default :

                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel (DialogInterface dialog)
                    {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                this.showPermissionDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            }
            else
            {
                // When no rationale is needed, the system prompt is shown directly. Its answer
                // reaches onRequestPermissionsResult under this same code.
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionCode);
            }
        }
        else
        {
            // When permission is already granted, the sound is applied at once and the pending
            // state is cleared.
            switch (type)
            {
            // Example: type 2 (PERMISSIONS_REQUEST_NOTIFICATION) applies
            // RingtoneManager.TYPE_NOTIFICATION to the row in pendingTrackIndex.
            case PERMISSIONS_REQUEST_RINGTONE: this.applySound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE); break;
            case PERMISSIONS_REQUEST_NOTIFICATION: this.applySound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
            case PERMISSIONS_REQUEST_ALARM: this.applySound(pendingTrackIndex, RingtoneManager.TYPE_ALARM); break;
            }

            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks run in a fixed order: external storage mounted, playlist present, valid index, not a
     * live stream, and telephony available for ringtones. Each failure shows a toast and returns.
     * The actual work is done by SetRingtoneService.
     */
    private void applySound (int trackIndex, int type)
    {
        if (! isStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // isValidIndex guards getItem, so an out-of-range index ends with the could-not-get-item
        // toast.
        AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);

        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Ringtones need a phone. Notification and alarm sounds are allowed without one.
        if (! hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // SetRingtoneService receives everything it needs in the intent: the item, the playlist's
        // folder and the RingtoneManager type.
        Intent intent = new Intent(this, SetRingtoneService.class);

        intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_TYPE", type);

        startService(intent);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();

            if (! "com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.seltatix.indiafmradios.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Gives the display name for a RingtoneManager type, used to fill the toasts in applySound.
     */
    private String getSoundName (int type)
    {
        switch (type)
        {
        case RingtoneManager.TYPE_RINGTONE : return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
        // Only the three RingtoneManager types used by applySound are expected, so any other value
        // throws.
        default : throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Builds the share text for an item. Example: title Song, artist A, no album, year 1999 gives
     * "Song (A, 1999)". A stream then appends a space and its uri. An item without a title uses
     * its uri alone, or an empty string.
     */
    private String getNowPlayingText (AudioItem item)
    {
        final String SPACE = " ";

        String track = "";
        String nowPlaying;
        String trackTitle = ((item != null) ? item.title : null);

        if ((trackTitle != null) && (trackTitle.length() > 0))
        {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean haveArtist = (artist != null) && (artist.length() > 0);
            boolean haveAlbum = (album != null) && (album.length() > 0);
            boolean haveYear = (year != null) && (year.length() > 0);

            // Example: no artist, album B and no year gives "Song (B)". With all three empty there
            // are no parentheses, only "Song".
            if (haveArtist || haveAlbum || haveYear)
            {
                track = trackTitle + " (";

                if (haveArtist)
                {
                    track += artist;

                    if (haveAlbum)
                        track += ", " + album;

                    if (haveYear)
                        track +=  ", " + year;
                }
                else if (haveAlbum)
                {
                    track += album;

                    if (haveYear)
                        track +=  ", " + year;
                }
                else if (haveYear)
                    track += year;

                track += ")";
            }
            else
            {
                track = trackTitle;
            }

            if (item.isStreamable())
            {
                if (track.length() > 0)
                    track += SPACE;

                track += item.uri;
            }
        }
        else
        {
            // A null item leaves track empty, and the resulting text is listening_to formatted
            // with it.
            if ((item != null) && (item.uri != null) && (item.uri.length() > 0))
                track = item.uri;
        }

        nowPlaying = getString(R.string.listening_to, track);

        return nowPlaying;
    }

    @Override
    protected String getActivityTitleForAnalytics ()
    {
        return getString(R.string.Audio147272_activity_title);
    }

    private SharedPreferences getAppPreferences ()
    {
        // The file name is fixed rather than derived from this class, so every activity opening
        // this name shares shuffle and repeat settings.
        return getSharedPreferences("com.seltatix.indiafmradios.AudioActivity", MODE_PRIVATE);
    }

    /**
     * readShufflePref supplies SEQUENTIAL when nothing is stored, so the playlist, service and
     * default fallbacks are reached only when it returns null.
     */
    private Playlist.ShuffleMode getShuffleMode ()
    {
        Playlist.ShuffleMode mode = readShufflePref();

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
     * Works like getShuffleMode. readRepeatPref returns OFF when nothing is stored, so the
     * playlist, service and OFF fallbacks run only when it returns null.
     */
    private Playlist.RepeatMode getRepeatMode ()
    {
        Playlist.RepeatMode mode = readRepeatPref();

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
     * Both indicators use the same mode lookup as the options menu, so the buttons and the menu
     * checks agree.
     */
    private void updateIndicators ()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void updateShuffleIndicator (Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton == null)
            return;

        // Unknown modes fall through to the SEQUENTIAL look. SHUFFLE keeps the current drawable
        // and changes only the tint.
        switch (mode)
        {
        default:
        case SEQUENTIAL:
            shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
            break;

        case SHUFFLE:
            shuffleButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
            break;
        }
    }

    /**
     * Picks the repeat drawable and tint for the mode. The view is looked up on every call rather
     * than cached.
     */
    private void updateRepeatIndicator (Playlist.RepeatMode mode)
    {
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatView == null)
            return;

        switch (mode)
        {
        default:
        case OFF:

            repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
            break;

        // ONE_TRACK and ALL_TRACKS both use primaryTint and differ only in drawable. OFF uses the
        // dimmer secondaryTint.
        case ONE_TRACK:

            repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            repeatView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
            break;

        case ALL_TRACKS:

            repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            repeatView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
            break;
        }
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name is no longer a RepeatMode
     * constant. The names come from setRepeatMode's mode.name(), so renaming a constant breaks
     * already stored values.
     */
    private Playlist.RepeatMode readRepeatPref ()
    {
        SharedPreferences prefs = getAppPreferences();
        Playlist.RepeatMode mode = null;

        if (prefs != null)
        {
            // Defaults to OFF, so a first run gets OFF rather than null.
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        return mode;
    }

    /**
     * Same scheme as readRepeatPref, under the PLAYLIST_MODE key and defaulting to SEQUENTIAL. A
     * stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode readShufflePref ()
    {
        SharedPreferences prefs = getAppPreferences();
        Playlist.ShuffleMode mode = null;

        if (prefs != null)
        {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        return mode;
    }

    /**
     * The activity's list is shuffled first. The service's list is shuffled only when it is not
     * the same as ours, so a shared list is not shuffled twice. With no local list, the service
     * list is always shuffled.
     */
    private void setShuffleMode (Playlist.ShuffleMode mode, String toast)
    {
        Playlist servicePlaylist;
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            // Switching to SEQUENTIAL only changes the mode field. Nothing here restores an
            // earlier order.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Example: with a local list A and a service list that matches A, the service list
                // is not shuffled. A service list from another screen, or no local list at all,
                // means the service list is shuffled too.
                boolean mustShuffle = (playlist != null) ? ! servicePlaylist.matches(playlist) : true;

                if (mustShuffle)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Preferences are written after both lists and the indicator change, so the stored mode
        // follows the visible one.
        prefs = getAppPreferences();

        if (prefs != null)
        {
            editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the new mode is stored before the method
                // returns.
                editor.commit();
            }
        }

        // A null or empty message, as the options menu passes, shows no toast. The indicator
        // buttons pass a message.
        if ((toast != null) && (toast.length() > 0))
            showToast(toast);
    }

    /**
     * The mode goes to both the service and the local list, then the indicator, then preferences.
     * The toast appears only for a non-empty message.
     */
    private void setRepeatMode (Playlist.RepeatMode mode, String toast)
    {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        // The service receives the mode through its setter, while the local list's field is
        // assigned directly.
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        prefs = getAppPreferences();

        if (prefs != null)
        {
            editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0))
            showToast(toast);
    }

    // Toggles the visibility of the elapsed time while playback is paused
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run ()
        {
            // A tick does nothing until the elapsed label has been looked up.
            if (currentTimeView != null)
            {
                // Each tick flips visibility, so the elapsed time blinks at the Blinker's rate
                // while paused.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * Next visibility to apply. Starting at false makes the first tick hide the label.
     */
    private boolean blinkVisible = false;

    /**
     * Starting does not change visibility itself. The first tick of the blinker hides the elapsed
     * label.
     */
    private void startBlink ()
    {
        if (blinker != null)
            blinker.start();
    }

    /**
     * The view is forced visible so that stopping mid-cycle never leaves the time hidden.
     */
    private void stopBlink ()
    {
        if ((blinker != null) && (currentTimeView != null))
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Created with the activity on the UI thread, so runnables posted to it run there.
     * showTrackInfo and onPrepareDialog post their dialog changes through it.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the service position once a second while playing. onStop clearing seekBar also ends
     * the loop.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run ()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();

                    // An unknown position (-1) shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        // The -1 position goes to setProgress unchanged. Only the label is mapped
                        // to 0:00.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * True only with a connected service and a local list that matches the service's list.
     */
    private boolean isPlayingThisPlaylist ()
    {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    // Hands a freshly loaded playlist to the audio service, keeping the current track where possible
    private void updateServicePlaylist (Playlist newPlaylist)
    {
        // Hands a loaded playlist to the service, carrying over its current track where the
        // contents still match. A null list or a missing service does nothing.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.checkState();

                // When the service already holds this activity's own playlist object, no index
                // mapping is needed and only the playback state is copied. When it holds a
                // different list that does not match the new one, the method returns without
                // handing anything over, so the service keeps playing its own list.
                if (servicePlaylist != newPlaylist)
                {
                    if (! servicePlaylist.matches(newPlaylist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();

                    // The service list's own current index is trusted only if it still points at
                    // the item the service is actually on. Otherwise the service's current item is
                    // looked up in the new list, first as an item and then by uri. With no current
                    // item the index becomes -1 and nothing is carried over.
                    if ((index == -1) || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            // Example: the service is on item X, which was at index 2 of its list
                            // and is at index 4 of the reloaded one, so indexOf gives 4. If
                            // indexOf misses, the lookup by uri is tried.
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1)
                                index = newPlaylist.indexOfUrl(currentItem.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1, or one outside the new list, leaves the new list's own
                    // current index as it is.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The playback state is copied so the new list's rows show what the service is
                // doing.
                newPlaylist.playerState = audioService.getState();
            }

            // startIndex goes back to 0, as in every other hand-over to the service in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * PLAYLIST_LOADED adopts the saved list, and PLAYLIST_NOT_LOADED falls back to expanding from
     * resources. PLAYLIST_EXPANDED adopts the list and stops the refresh spinner. An ERROR with
     * ERROR_EXPANDING also stops the spinner, and PLAYLIST_SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean dataReady = "com.seltatix.indiafmradios.Audio147272.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);

            if (dataReady)
            {
                // isThisPlaylist is worked out against the previous list, before playlist is
                // replaced. A service with no list also counts. When true, the new list is pushed
                // to the service again even if updateServicePlaylist declined it because the
                // contents no longer match.
                boolean isThisPlaylist = (audioService != null) ? ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)) : false;
                // Both modes are read before playlist is replaced, because getRepeatMode and
                // getShuffleMode can fall back to the old list's fields. The loaded list then
                // takes them over, so reloading never changes the user's repeat or shuffle choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager's static holder supplies the loaded list. A null holder leaves this
                // screen's list and the service untouched.
                Playlist currentPlaylist = Audio147272_PlaylistManager.getCurrentPlaylist();
    
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);

                    // refreshList runs after the service hand-over, so any auto-play it starts
                    // acts on the list the service now holds.
                    refreshList();
                    updateIndicators();
                    // Only a loaded list is saved from here. The expand request already asks the
                    // manager to save afterwards.
                    savePlaylist();
    
                    if (isThisPlaylist && (audioService != null))
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    
                    // The strip is rebuilt only after the playlist and the service agree.
                    updateSeekBar();
                    
                    // The same paused-blink check as on connect, needed because the list swap can
                    // make isPlayingThisPlaylist true only now.
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
                        startBlink();
                }
            }
            else
            {
                boolean dataNotReady = "com.seltatix.indiafmradios.Audio147272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action);
    
                if (dataNotReady)
                {
                    expandPlaylist();
                }
                else
                {
                    boolean dataExpanded = "com.seltatix.indiafmradios.Audio147272.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action);
    
                    if (dataExpanded)
                    {
                        // Same hand-over as PLAYLIST_LOADED, but without savePlaylist,
                        // updateSeekBar or the blink check.
                        boolean isThisPlaylist = (audioService != null) ? ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)) : false;
                        Playlist.RepeatMode repeatMode = getRepeatMode();
                        Playlist.ShuffleMode shuffleMode = getShuffleMode();
                        Playlist currentPlaylist = Audio147272_PlaylistManager.getCurrentPlaylist();
    
                        if (currentPlaylist != null)
                        {
                            playlist = currentPlaylist;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;
                            updateServicePlaylist(playlist);
    
                            refreshList();
                            updateIndicators();
    
                            if (isThisPlaylist && (audioService != null))
                            {
                                audioService.setPlaylist(playlist);
                                audioService.startIndex = 0;
                            }
                        }
    
                        // The spinner stops even when the holder was null, so a failed adoption
                        // does not leave it running.
                        stopRefreshProgress();
                    }
                    else
                    {
                        boolean dataSaved = "com.seltatix.indiafmradios.Audio147272.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action);
    
                        if (! dataSaved && "com.seltatix.indiafmradios.Audio147272.PlaylistManager.broadcast.ERROR".equals(action))
                        {
                            // STATUS carries a PlaylistStatus name. An ERROR broadcast without it
                            // does nothing.
                            String status = intent.getStringExtra("com.seltatix.indiafmradios.PlaylistManager.extra.STATUS");
    
                            if (status != null)
                            {
                                // valueOf throws IllegalArgumentException on a status name that is
                                // not a PlaylistStatus.
                                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
    
                                switch (playlistStatus)
                                {
                                case ERROR_EXPANDING:

                                    stopRefreshProgress();
                                    break;

                                default:

                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private boolean hasTelephony ()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE means no
        // phone.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isStorageMounted ()
    {
        // Only the fully mounted state passes. Read-only storage is rejected.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    @Override
    protected String getActivityTypeForAnalytics ()
    {
        return "Audio";
    }

    private void showToast (String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            // One Toast is reused, so quick repeated toggles replace its text instead of queueing
            // new toasts.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON file, with maxAgeMilliseconds passed
     * through unchanged.
     */
    private void loadPlaylistFile (long maxAgeMilliseconds)
    {
        Intent intent = new Intent("com.seltatix.indiafmradios.Audio147272.PlaylistManager.action.LOAD", null, this, Audio147272_PlaylistManager.class);

        // savePlaylist, expandPlaylist and the download-and-play load intent use this same file
        // name, so all of them refer to one saved list.
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", "Audio147272_playlist.json");
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Sends the current playlist to the manager to be written to the JSON file.
     */
    private void savePlaylist ()
    {
        Intent intent = new Intent("com.seltatix.indiafmradios.Audio147272.PlaylistManager.action.SAVE", null, this, Audio147272_PlaylistManager.class);

        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", "Audio147272_playlist.json");
        // The playlist goes through the manager's static holder before the SAVE intent is sent,
        // because the intent itself carries only the file name.
        Audio147272_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays. The result comes back as
     * PLAYLIST_EXPANDED, or as an ERROR broadcast with ERROR_EXPANDING, and both stop the spinner
     * started at the end.
     */
    private void expandPlaylist ()
    {
        Intent intent = new Intent("com.seltatix.indiafmradios.Audio147272.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio147272_PlaylistManager.class);

        // An empty placeholder list with this screen's name, modes and id is registered before
        // expansion. The track data travel as resource array ids in the intent.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        // Same id as the direct build in onCreate, so expanded and directly built lists carry one
        // id.
        builder.id = "Audio147272/playlist_0";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio147272_PlaylistManager.setCurrentPlaylist(builder.build());

        // Only the resource array ids travel as extras. The manager reads the arrays themselves.
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID", R.array.Audio147272_track_files);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio147272_track_titles);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio147272_track_descriptions);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio147272_track_types);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", "Audio147272_playlist.json");
        // The manager saves the expanded list itself, so PLAYLIST_EXPANDED does not trigger
        // savePlaylist.
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshProgress();
    }

    /**
     * Shows the current playlist, then gives auto-play its chance. It runs after every list
     * change: the direct build in onCreate and both manager broadcasts that deliver a list.
     */
    private void refreshList ()
    {
        // Can run while playlist is still null. The adapter then receives null, and a later call
        // swaps in the real list.
        if (recyclerView == null)
            return;

        // The adapter is created once. Later refreshes only swap its playlist, so the view keeps
        // its adapter and scroll state.
        if (recyclerView.getAdapter() == null)
        {
            // The adapter takes this activity as its context and as both row listeners, plus this
            // screen's row layout.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio147272));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // The scroll position saved by saveListState is reapplied after every list change.
        restoreListIndex();

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                // The requested track is started only if the service is stopped, or paused on a
                // different list. It never interrupts playback in progress. autoPlayTrack is
                // consumed either way.
                if (audioService.isStopped() || (audioService.isPaused() && ! samePlaylist))
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            }
            else
            {
                // The early return leaves autoPlayOnStart untouched. It is cleared below only once
                // a connected service has had the chance to act on it.
                if (! autoPlayOnStart)
                    return;

                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && ! samePlaylist))
                    playTrack(0);
            }

            // Reached after either branch once a service is connected, so an explicit track also
            // clears autoPlayOnStart.
            autoPlayOnStart = false;
        }
    }

    private void startRefreshProgress ()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            // Before the options menu exists there is no item to animate. The request is
            // remembered and replayed in onCreateOptionsMenu.
            startProgressWhenReady = true;
        }
    }

    /**
     * Also drops a remembered request, so a spinner asked for before the menu existed is not
     * started afterwards.
     */
    private void stopRefreshProgress ()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        startProgressWhenReady = false;
    }

    /**
     * Wires the control strip, restores saved dialog and screen state, and then decides how the
     * playlist arrives. It can load the manager's saved file, wait for a request already running,
     * or build the list directly. Service binding and receivers wait for onStart.
     */
    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        Intent intent;
        boolean newInstance;
        boolean trackInfoPending;

        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio147272_activity_title);

        // The control strip is inflated from a ViewStub. With NO_ID, the inflated root keeps the
        // id from its own layout instead of taking a new one.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Play and pause are cached here and reused by updatePlayButtons.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton)findViewById(R.id.prev);

        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.next);

        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_repeat);

        if (button != null)
            button.setOnClickListener(this);

        // The recycler must exist in the layout. It is used at once and, in several later methods,
        // without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // Item changes do not change the size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not yet resolved.
        if (appNameId == -1)
            appNameId = AppInfo.getAppNameId(this);

        if (savedInstanceState != null)
        {
            // trackInfoPending is true when the dialog was showing or a lookup was in progress. It
            // only selects the max age for the playlist load below.
            trackInfoReady = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = trackInfoReady;
            // This key must match the one written in onSaveInstanceState.
            errorMessage = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null)
                trackInfoPending = true;

            itemTitle = savedInstanceState.getString("TrackInfoTitle");
            // The keys pair the same way as in onSaveInstanceState: trackArtist round-trips under
            // TrackInfoAlbum, trackName under TrackInfoArtist and trackAlbum under TrackInfoYear.
            trackArtist = savedInstanceState.getString("TrackInfoAlbum");
            trackName = savedInstanceState.getString("TrackInfoArtist");
            trackAlbum = savedInstanceState.getString("TrackInfoYear");
            trackExtra = savedInstanceState.getString("TrackInfoShoutcast");
            itemUrl = savedInstanceState.getString("TrackInfoDescription");
            // With no saved offset this gives 0, so the dialog opens at its top.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        intent = getIntent();

        // AutoPlayTrack is read only on a fresh creation, so a rotation never replays the
        // requested track.
        boolean fromNotification = false;

        if (intent != null)
        {
            // -1 means no track was requested.
            if (savedInstanceState == null)
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        newInstance = (savedInstanceState == null);
        // Playback starts automatically only on a fresh creation that did not come from the
        // notification. Rotation and tapping the notification therefore never restart the track.
        autoPlayOnStart = newInstance && ! fromNotification;

        // If the playlist manager is already loading, for example when the activity is recreated
        // mid-load, no second load is started. The result arrives through PlaylistManagerReceiver,
        // which is registered in onStart.
        if (! Audio147272_PlaylistManager.isLoadingOrExpanding(this))
        {
            // isExpandable decides from the type and file arrays whether the manager path is used.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio147272_track_types, R.array.Audio147272_track_files);

            if (playlistExpandable)
            {
                boolean keepSnapshotCache = trackInfoReady || trackInfoPending;

                // Refresh means expanding again, so the refresh item is kept only for expandable
                // lists.
                needRefreshAction = true;
                // The manager gets a max age of 0 rather than one day (86,400,000 ms) while the
                // track info dialog is showing or pending.
                loadPlaylistFile(keepSnapshotCache ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else
            {
                // A list that cannot be expanded is built straight from the four resource arrays
                // and shown without going through the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.id = "Audio147272/playlist_0";

                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Audio147272_track_files, R.array.Audio147272_track_titles, R.array.Audio147272_track_descriptions, R.array.Audio147272_track_types);

                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();

                // This path builds the list at once, so refreshList can show it before the service
                // connects. Auto-play then waits for onServiceConnected.
                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        else
        {
            // Only a fresh instance recomputes these flags. A recreated one keeps the values
            // restored from the bundle above.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio147272_track_types, R.array.Audio147272_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A recreated activity whose expansion is still running shows the spinner again.
            if (Audio147272_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // onDelayedAdLoad can request the ad for this same layout again later.
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (defaultDisplay != null)
            displayRotation = defaultDisplay.getRotation();

        // -1 makes applyTheme derive the tint from the toolbar theme until onToolbarSwatchReady
        // supplies a colour.
        applyTheme(-1);
    }

    /**
     * Inflates the options menu, then keeps or removes the share and refresh items according to
     * this screen's flags.
     */
    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        MenuItem item;

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is promoted to an always-shown action with its own icon, or removed when
        // shareMenuVisible is false.
        if (shareMenuVisible)
        {
            item = menu.findItem(R.id.share);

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
            menu.removeItem(R.id.share);

        // refreshMenuItem is kept only when a refresh action is needed, and otherwise the item is
        // removed. The progress methods treat null as no menu.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Replays a spinner start that was requested before the menu existed.
            if (startProgressWhenReady)
                startRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Runs before each menu display, so the radio checks follow mode changes made through the
     * indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu;

        if (item != null)
        {
            subMenu = item.getSubMenu();

            if (subMenu != null)
            {
                item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null)
        {
            subMenu = item.getSubMenu();

            if (subMenu != null)
            {
                // Defaults to the off item, so any mode other than ONE_TRACK and ALL_TRACKS checks
                // off.
                int resId = R.id.repeat_mode_off;

                switch (getRepeatMode())
                {
                case ONE_TRACK:
                    resId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    resId = R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }

                item = subMenu.findItem(resId);

                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles refresh, stop, shuffle, repeat, go-to-current and share. It returns true when this
     * method or the base activity handled the item.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        boolean handled = false;
        String nowPlaying = "";

        switch (item.getItemId())
        {
        case R.id.refresh:

            // The scroll position is saved first because the list is rebuilt when the expansion
            // result arrives, and refreshList restores it.
            saveListState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Refresh", "Audio147272");
            handled = true;
            break;

        case R.id.stop:

            // Stop from the menu sends the service's own stop action, as the control strip does.
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

            handled = true;
            break;

        // The shuffle cases leave handled false, so super.onOptionsItemSelected also sees the
        // item.
        case R.id.shuffle_mode_off :

            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on :

            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.repeat_mode_off :

            // The repeat items count as handled only when a playlist exists. Without one nothing
            // is set and super.onOptionsItemSelected sees the item.
            if (playlist != null)
            {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }

            break;

        case R.id.repeat_mode_single :

            if (playlist != null)
            {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }

            break;

        case R.id.repeat_mode_all :

            if (playlist != null)
            {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }

            break;

        case R.id.goto_current_track :

            // On this screen this item always shows the no-current-track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.share :

            // Share text prefers the service's current title. A stream also gets its uri.
            // Otherwise the playlist's current item is used, and the app title is the last resort.
            if ((audioService != null) && audioService.hasTrack())
            {
                String title = audioService.getNowPlayingText();

                // The no_track placeholder is never shared as a title.
                if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
                    nowPlaying = getString(R.string.listening_to, title);

                AudioItem item2 = audioService.getCurrentItem();

                boolean isStream = (item2 != null) && item2.isStreamable();

                // If no title qualified, nowPlaying is still empty here and the stream uri alone
                // is shared.
                if (isStream)
                    nowPlaying += ((nowPlaying.length() > 0) ? " " : "") + item2.uri;
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
            {
                // Without a service track, the playlist's current item is formatted by
                // getNowPlayingText.
                AudioItem audioItem = playlist.getCurrentItem();

                nowPlaying = getNowPlayingText(audioItem);
            }

            // An empty result falls back to the app title so the shared text is never blank.
            if (nowPlaying.length() == 0)
                nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

            // ACTION_SEND with text/plain lets the user choose any app that accepts shared text.
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

            startActivity(sendIntent);
            handled = true;
            break;
        }

        // Items not handled here go to the base activity.
        if (handled || super.onOptionsItemSelected(item))
            return true;

        return false;
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the track info dialog state, the spinner and refresh flags, the expandable flag and
     * the title text. onCreate reads them back under the same keys.
     */
    @Override
    public void onSaveInstanceState (Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // trackInfoItem is written only while a lookup is pending, so on restore its presence
        // alone marks one.
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);

        outState.putString("LastBad7Html", errorMessage);
        outState.putBoolean("ShowingTrackInfo", trackInfoReady);

        // The scroll offset is read only while the dialog is shown. Otherwise the last stored
        // value is saved again.
        if (trackInfoReady && (trackInfoView != null))
        {
            View trackInfoScroll = trackInfoView.findViewById(R.id.scrollview);

            if (trackInfoScroll != null)
            {
                trackInfoScrollY = trackInfoScroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", itemTitle);
        // Same key pairing as onCreate reads back.
        outState.putString("TrackInfoAlbum", trackArtist);
        outState.putString("TrackInfoArtist", trackName);
        outState.putString("TrackInfoYear", trackAlbum);
        outState.putString("TrackInfoShoutcast", trackExtra);
        outState.putString("TrackInfoDescription", itemUrl);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onResume ()
    {
        super.onResume();
    }

    @Override
    public void onPause ()
    {
        super.onPause();
        // The list scroll position and playback state are persisted every time the activity leaves
        // the foreground.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart ()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.reset();

            PlaylistStatus status = Audio147272_PlaylistManager.getStatus(this);

            // For expandable lists the manager's last status decides how to resync. An EXPANDED
            // status expands again, and a SAVED status reloads the file with a one-day max age.
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance ()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds both services, registers the three receivers and redraws the strip. onStop undoes each
     * of these steps.
     */
    @Override
    public void onStart ()
    {
        super.onStart();

        // Re-read on every start, so a preference change applies after returning to this screen.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested stops a second bindService call in the gap between requesting the bind and
        // onServiceConnected arriving.
        if (! serviceBound && ! bindRequested)
        {
            Intent intent;

            bindRequested = true;

            // The bind intent carries the START action and player type 0. BIND_AUTO_CREATE creates
            // the service if it is not running.
            intent = new Intent("com.seltatix.indiafmradios.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);

            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // The cache service is bound whenever no connection is recorded. Its connection callback
        // loads the cache files.
        if (! cacheServiceBound)
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);

        // All three receivers are registered here and unregistered in onStop, so broadcasts are
        // handled only while the activity is started.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.seltatix.indiafmradios.broadcast.STATE_CHANGED");

            filter.addAction("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.seltatix.indiafmradios.broadcast.POSITION_CHANGED");
            filter.addAction("com.seltatix.indiafmradios.broadcast.TRACK_CHANGED");
            filter.addAction("com.seltatix.indiafmradios.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.seltatix.indiafmradios.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.seltatix.indiafmradios.Audio147272.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.seltatix.indiafmradios.Audio147272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.seltatix.indiafmradios.Audio147272.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.seltatix.indiafmradios.Audio147272.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.seltatix.indiafmradios.Audio147272.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // The strip is rebuilt from whatever service reference is held. onServiceConnected
        // rebuilds it again once the new binding arrives.
        updateSeekBar();
    }

    /**
     * Saves an expandable list, cancels the sync task, unbinds both services, unregisters the
     * receivers and drops cached views, undoing onStart step by step.
     */
    @Override
    public void onStop ()
    {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving, which avoids two
        // overlapping SAVE requests.
        if (playlistExpandable && !Audio147272_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // The sync task is cancelled so it does not finish against a stopped activity.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested is reset together with serviceBound so that the next onStart binds again.
        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached view references are dropped so the next updateSeekBar and setTrackTitle look
        // the views up again.
        titleView = null;
        seekBar = null;

        // Collapses the refresh spinner and forgets any remembered request. An expansion still
        // running is shown again by onCreate, and onRestart starts a new one when the last status
        // was EXPANDED.
        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint ()
    {
    }

    @Override
    public void onDestroy ()
    {
        // A running track info lookup is cancelled so its result never reaches a destroyed
        // activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // audioService is dropped only here, not in onStop, so a stopped activity that still
        // exists keeps its last reference.
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Dispatches the control-strip buttons by view id. Play, pause and stop go to the service as
     * start intents, previous and next depend on which list the service holds, and shuffle and
     * repeat toggle modes.
     */
    @Override
    public void onClick (View v)
    {
        Intent intent;

        if (v == null)
            return;

        switch (v.getId())
        {
        case R.id.play :

            // Play hands the current list to the service and starts its current index, or 0
            // without a list.
            if (audioService != null)
            {
                // The service is given this list on every Play press, replacing whatever it held.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio147272");
            }

            break;

        case R.id.pause :

            // Pause and stop send the service's own action strings and do nothing without a
            // connected service.
            if (audioService != null)
            {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                startService(intent);
            }

            break;

        case R.id.stop :

            if (audioService != null)
            {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                startService(intent);
            }

            break;

        case R.id.prev :

            // When the service holds this list, the service changes track. Otherwise only the
            // local selection moves and the rows are redrawn.
            if (isPlayingThisPlaylist())
            {
                intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());

                startService(intent);
            }
            else if (playlist != null)
            {
                // When the service is not on this list, previous and next only move the local
                // selection and start no playback.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            break;

        case R.id.next :

            if (isPlayingThisPlaylist())
            {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            break;

        case R.id.indicator_shuffle:

            // Example: SEQUENTIAL switches to SHUFFLE with the shuffle-on toast, and SHUFFLE
            // switches back to SEQUENTIAL with the shuffle-off toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

            break;

        case R.id.indicator_repeat:

            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and then back to OFF.
            switch (getRepeatMode())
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

            break;
        }
    }

    /**
     * Completes a storage permission request started in setSoundWithPermission.
     */
    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        // The request code equals the sound type code stored in setSoundWithPermission.
        case PERMISSIONS_REQUEST_RINGTONE:

            // grantResults can be empty when the request is interrupted, so both its length and
            // its first entry are checked.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                this.applySound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);

            break;

        case PERMISSIONS_REQUEST_NOTIFICATION :

            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                this.applySound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);

            break;

        case PERMISSIONS_REQUEST_ALARM:

            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                this.applySound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);

            break;

        default:

            // Codes other than 1 to 3 belong to the base activity.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // The pending request is cleared in every case, including codes handled by super.
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        // The system settings screen returns here. If write access is now granted, the stored
        // request resumes with the storage permission check. Otherwise it is dropped.
        if (requestCode == PERMISSIONS_REQUEST_WRITE_SETTINGS)
        {
            if (this.canWriteSettings())
            {
                // Both pending values must be set. On resume, setSoundWithPermission may still
                // show the storage permission prompt before the sound is applied.
                if ((pendingPermissionCode != -1) && (pendingTrackIndex != -1))
                    setSoundWithPermission(pendingPermissionCode, pendingTrackIndex);
            }
            else
            {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // super runs for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks the user to open the system write-settings page before a sound can be set. OK leaves
     * the pending request for onActivityResult, while Cancel or back clears it.
     */
    private void requestWriteSettings (int type, int ringtoneIndex)
    {
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick (DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE :
                        {
                            // Opens this package's write-settings page. The result returns through
                            // onActivityResult with code 50.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                            intent.setData(Uri.parse("package:com.seltatix.indiafmradios"));
                            startActivityForResult(intent, PERMISSIONS_REQUEST_WRITE_SETTINGS);
                        }
                        break;

                    case DialogInterface.BUTTON_NEGATIVE :
                    default :
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel (DialogInterface dialog)
            {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        };

        // Stored before the dialog so onActivityResult can resume the same request.
        pendingPermissionCode = type;
        pendingTrackIndex = ringtoneIndex;

        this.showPermissionDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which value. Back
     * presses and outside taps go to the cancel listener.
     */
    private void showPermissionDialog (String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean canWriteSettings ()
    {
        // Before Android 6.0 (API 23), writing system settings needs no runtime grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    private void restoreListIndex ()
    {
        // getPreferences is private to this activity class, separate from getAppPreferences.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);

        if (settings != null)
        {
            // With nothing stored, the list scrolls to row 0.
            int index = settings.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Stores the first fully visible row, and when a playlist exists its player state and current
     * index, in this activity's own preferences.
     */
    private void saveListState ()
    {
        if (layoutManager != null)
        {
            // NO_POSITION, for example with an empty list, is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences settings = getPreferences(MODE_PRIVATE);

            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        // Playback state and current index are stored next to the scroll position
                        // only when a playlist exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the state is stored before this method
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onItemClick (int index)
    {
        // Negative indexes, such as a row with no position, are ignored.
        if (index < 0)
            return;

        // A row tap always sends a fresh play request, even for the track already playing.
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio147272");
    }

    /**
     * Builds the long-press menu for one row. Nothing is added for an invalid index or a missing
     * playlist.
     */
    @Override
    public void onCreateItemContextMenu (ContextMenu menu, int index)
    {
        if ((playlist != null) && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // The group id encodes the action and the item id the track index.
                // onContextItemSelected decodes both.
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                // A valid index whose item is null still gets the sound and share entries below,
                // under a generic header.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Example: group 1 with item id 5 means set row 5 as the ringtone.
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);

            if (notificationMenuEnabled)
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);

            if (alarmMenuEnabled)
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);

            if (shareMenuEnabled)
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches the long-press actions: 6 opens track info, 1 to 3 set sounds, 4 shares, and 11
     * to 19 drive downloads and playback of that row.
     */
    @Override
    public boolean onContextItemSelected (MenuItem item)
    {
        // The item id carries the track index set in onCreateItemContextMenu. -1 goes to super.
        int index = item.getItemId();

        // Item ids are row indexes, so -1 is never one of this screen's entries and goes to super.
        if (index != -1)
        {
            boolean handled = true;
            int groupId = item.getGroupId();
            AudioItem trackItem;
            Intent intent = null;

            // Track info stores the item and opens the progress dialog. onPrepareDialog then
            // starts the actual lookup.
            if (groupId == 6) // Track info
            {
                if ((playlist != null) && (trackItem = playlist.getItem(index)) != null)
                {
                    trackInfoItem = trackItem;
                    // showDialog runs onPrepareDialog for the progress dialog, which reads
                    // trackInfoItem, so the item must be stored first.
                    showDialog(GETTING_TRACK_INFO_DIALOG);
                }

                return handled;
            }

            switch (groupId)
            {
            case 1 : // Set ringtone
        
                // Each sound action re-checks its menu flag, then needs write-settings access
                // before the storage permission step.
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                        this.setSoundWithPermission(PERMISSIONS_REQUEST_RINGTONE, index);
                    else
                        requestWriteSettings(PERMISSIONS_REQUEST_RINGTONE, index);
                }

                break;
        
            case 2 : // Set notification sound
        
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                        this.setSoundWithPermission(PERMISSIONS_REQUEST_NOTIFICATION, index);
                    else
                        this.requestWriteSettings(PERMISSIONS_REQUEST_NOTIFICATION, index);
                }

                break;
                
            case 3 : // Set alarm sound

                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                        this.setSoundWithPermission(PERMISSIONS_REQUEST_ALARM, index);
                    else
                        this.requestWriteSettings(PERMISSIONS_REQUEST_ALARM, index);
                }

                break;

            case 4 : // Share

                if (shareMenuEnabled)
                {
                    if (playlist != null)
                    {
                        trackItem = playlist.getItem(index);

                        if (trackItem != null)
                        {
                            // The app name is used when the formatted text comes back empty.
                            String nowPlaying = getNowPlayingText(trackItem);

                            if (nowPlaying.length() == 0)
                                nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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

                    // The share chooser starts only when text was built. The failure branches have
                    // shown a toast instead.
                    if (intent != null)
                        startActivity(intent);
                }

                break;

            case 11 : // Download and play

                if ((playlist != null) && (trackItem = playlist.getItem(index)) != null)
                {
                    // Only downloadable, non-live tracks are downloaded. Anything else is ignored
                    // without a message.
                    if (trackItem.isDownloadable() && ! trackItem.type.isLiveStream())
                    {
                        // Each callback PendingIntent gets a fresh request code. Pending intents
                        // that differ only in extras compare equal, so a reused code would make a
                        // second download-and-play reuse the first one's track index.
                        int callbackIndex = IdGenerator.next();
                        // The list reference is captured so that its id goes into the play
                        // request.
                        Playlist callbackList = playlist;
                        String title = trackItem.title;

                        Intent playIntent = new Intent("com.seltatix.indiafmradios.audio.action.PLAY", null, this, AudioService.class);

                        playIntent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);

                        if (callbackList != null)
                            playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_ID", callbackList.id);

                        playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_MANAGER_PREFIX", Audio147272_PlaylistManager.getActionPrefix());

                        if ((title != null) && ! title.isEmpty())
                            playIntent.putExtra("com.seltatix.indiafmradios.extra.TITLE", title);

                        Intent loadIntent = Audio147272_PlaylistManager.createLoadIntent(this, "Audio147272_playlist.json");
                        // The playlist load intent also goes in as a PendingIntent with its own
                        // fresh request code. This lets the play intent carry a way to reload this
                        // activity's playlist file when it fires later.
                        playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // The play request fires only when the download delivers it. Without a
                        // PendingIntent nothing is downloaded and an error toast is shown.
                        PendingIntent callback = PendingIntent.getService(this, callbackIndex, playIntent, 0);

                        if (callback != null)
                        {
                            // A bound cache service is called directly. Otherwise the download
                            // goes through an intent to AudioCacheService with AUTOPLAY set and
                            // the callback attached.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(trackItem.uri, false, true, callback);
                            }
                            else
                            {
                                intent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY", true);
                                intent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY_INTENT", callback);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio147272");
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;

            case 12 : // Download

                if ((playlist != null) && (trackItem = playlist.getItem(index)) != null)
                {
                    if (trackItem.isDownloadable() && ! trackItem.type.isLiveStream())
                    {
                        // As with download-and-play, a bound cache service is called directly.
                        // Otherwise an intent with AUTOPLAY false goes to AudioCacheService.
                        if (audioCacheService == null)
                        {
                            intent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else
                        {
                            audioCacheService.requestDownload(trackItem.uri);
                        }
                    }
                }

                break;

            case 13 : // Cancel download

                // Cancel needs a bound cache service. Without one nothing happens.
                if ((playlist != null) && (audioCacheService != null))
                {
                    if ((trackItem = playlist.getItem(index)) != null)
                        audioCacheService.cancelDownload(trackItem.uri);
                }

                break;

            case 14 : // Play
            case 15 : // Play stream

                // Play and play-stream make the same request here.
                this.playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio147272");
                break;

            case 16 : // Pause

                if ((audioService != null) && (playlist != null))
                {
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                    // Pause, stop and restart act on the service only when it holds this list and
                    // the playlist allows changes at that index.
                    if (samePlaylist && playlist.isPlayableAt(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setPlayOnStart(false);

                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    
                        startService(intent);
                    }
                }

                break;

            case 17 : // Stop
                
                if ((audioService != null) && (playlist != null))
                {
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                    if (samePlaylist && playlist.isPlayableAt(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setPlayOnStart(false);

                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(intent);
                    }
                }

                break;

            case 18 : // Start from the beginning

                if ((audioService != null) && (playlist != null))
                {
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    boolean modified = false;

                    if (samePlaylist && playlist.isPlayableAt(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setPlayOnStart(false);
                        // seekTo(0) restarts the current track, and the stored progress for this
                        // uri is zeroed as well.
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);

                        modified = true;
                    }
                    else if (audioCacheService != null)
                    {
                        // Even when the service is not on this track, the cached progress is reset
                        // so the next play starts from 0.
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        modified = true;
                    }

                    if (modified)
                    {
                        // The rows are redrawn so the reset progress shows at once.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }

                break;

            case 19 : // Delete download

                if ((playlist != null) && (trackItem = playlist.getItem(index)) != null)
                {
                    // Delete works like download: a direct call when the cache service is bound, a
                    // DELETE intent otherwise.
                    if (audioCacheService == null)
                    {
                        intent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                        intent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", trackItem.uri);
                        startService(intent);
                    }
                    else
                    {
                        audioCacheService.deleteCached(trackItem.uri);
                    }
                }

                break;

            default:

                return super.onContextItemSelected(item);
            }

            return handled;
        }
        else
            return super.onContextItemSelected(item);
    }

    // Fills the track info dialog fields from the item and its stream metadata
    private void setTrackInfo (AudioItem item, TrackInfo info)
    {
        // The check below uses !=, a reference comparison, so only the instance TrackInfo.empty()
        // returns counts as no stream info.
        String shoutcast;

        // Example: title X with song Y gives X, a blank line, then Y. Without stream info only the
        // item title is used and the listener section is blank.
        if ((info != null) && (info != TrackInfo.empty()))
        {
            String newline = System.getProperty("line.separator");

            itemTitle = (info.getSongTitle().length() > 0) ? item.title + newline + newline + info.getSongTitle() : item.title;
            // Example: status 1 with 3 current and 2 unique listeners gives the online line, then
            // the listener line formatted with 3 and 2, then the peak, max and bitrate lines,
            // joined by newlines.
            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + newline
                    + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            itemTitle = item.title;
            shoutcast = "";
        }

        trackExtra = shoutcast;
        // Artist, album and year are blanked so their rows stay hidden in the dialog.
        trackName = "";
        trackArtist = "";
        trackAlbum = "";
        // The description goes to itemUrl, which fills the description row.
        itemUrl = item.description;
    }

    /**
     * Replaces the progress dialog with the result dialog for one item. It is reached from
     * applyStreamInfo and from onPrepareDialog, and the posted runnable does the dialog work on
     * the handler's thread.
     */
    private void showTrackInfo (final AudioItem item, final TrackInfo info)
    {
        // The pending lookup is cleared first, so a later onSaveInstanceState no longer records it
        // as pending.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            // The dialog work runs through handler, which was created on the UI thread with the
            // activity.
            handler.post(new Runnable()
            {
                @Override
                public void run ()
                {
                    // Removing the progress dialog makes the next lookup build a fresh one through
                    // onCreateDialog.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    setTrackInfo(item, info);
                    // Each new result opens at the top. Only a restore after recreation brings
                    // back a saved offset.
                    trackInfoScrollY = 0;
                    trackInfoReady = true;
                    // showDialog runs onPrepareDialog, which reads the fields set just above.
                    showDialog(SHOW_TRACK_INFO_DIALOG);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    // The split-out track info helpers (Audio147272StreamResultListener,
    // Audio147272TrackMetadataListener, Audio147272ShowTrackInfoRunnable) reach the activity's
    // private steps through these.
    static void applyStreamInfo (Audio147272 activity, AudioItem item, TrackInfo info)
    {
        // No status could be had at all: the failure toast instead of the dialog.
        if (info == null)
        {
            resetTrackInfo(activity);
            new Audio147272TrackInfoErrorRunnable(activity).run();
        }
        else
            activity.showTrackInfo(item, info);
    }

    // Ends the lookup.
    static void resetTrackInfo (Audio147272 activity)
    {
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
    }

    // The filled dialog starts at its top.
    static void updateTrackInfoView (Audio147272 activity)
    {
        activity.trackInfoScrollY = 0;
    }

    // Nothing is left to prepare before showDialog: onPrepareDialog fills the dialog from the fields.
    static void clearPlayback (Audio147272 activity)
    {
    }

    /**
     * Builds each of the two managed dialogs once. Their contents are filled in onPrepareDialog on
     * every show.
     */
    @Override
    protected Dialog onCreateDialog (int id)
    {
        Dialog dialog = null;

        switch (id)
        {
        case GETTING_TRACK_INFO_DIALOG:
            {
                ProgressDialog progress = new ProgressDialog(this);

                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                // Indeterminate, since no progress is ever reported to it.
                progress.setIndeterminate(true);
                // Cancelling the progress dialog also cancels the lookup, so no result dialog
                // appears afterwards.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel (DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            // Cancelling interrupts the task, and removeDialog discards the
                            // progress dialog so the next request creates a new one.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
            }

            break;

        case SHOW_TRACK_INFO_DIALOG:
            {
                LayoutInflater inflater;

                inflater = LayoutInflater.from(this);
                // The view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick (DialogInterface dialogInterface, int i)
                        {
                            // OK and cancel both clear trackInfoReady, so the dialog is no longer
                            // saved as showing.
                            trackInfoReady = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel (DialogInterface dialogInterface)
                        {
                            trackInfoReady = false;
                        }
                    })
                    .create();
            }

            break;

        default:

            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * For the result dialog, fills the rows from the track info fields. For the progress dialog,
     * starts the lookup, choosing the live-stream, asset or remote path from the item.
     */
    @Override
    protected void onPrepareDialog (int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
        case SHOW_TRACK_INFO_DIALOG:

            // Fields are refreshed on every show. Nothing is filled unless trackInfoReady is set
            // and the view exists.
            if (! trackInfoReady || (trackInfoView == null))
                break;

            // Example: an empty or null itemTitle shows the track_has_no_title text instead.
            TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);

            if (text != null)
                text.setText(((itemTitle != null) && (itemTitle.length() > 0)) ? itemTitle : getString(R.string.track_has_no_title));

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);

            text = (TextView)trackInfoView.findViewById(R.id.artist_text);

            // Every section hides its heading, divider and text together when the value is null or
            // empty.
            if ((trackName != null) && (trackName.length() > 0))
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);

                if (line != null)
                    line.setVisibility(View.VISIBLE);

                if (text != null)
                {
                    text.setText(trackName);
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

            text = (TextView)trackInfoView.findViewById(R.id.album_text);

            if ((trackArtist != null) && (trackArtist.length() > 0))
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);

                if (line != null)
                    line.setVisibility(View.VISIBLE);

                if (text != null)
                {
                    text.setText(trackArtist);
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

            text = (TextView)trackInfoView.findViewById(R.id.year_text);

            if ((trackAlbum != null) && (trackAlbum.length() > 0))
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);

                if (line != null)
                    line.setVisibility(View.VISIBLE);

                if (text != null)
                {
                    text.setText(trackAlbum);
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

            text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

            // trackExtra holds the listener statistics built in setTrackInfo. It is empty when
            // there was no stream info.
            if ((trackExtra != null) && (trackExtra.length() > 0))
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);

                if (line != null)
                    line.setVisibility(View.VISIBLE);

                if (text != null)
                {
                    text.setText(trackExtra);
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

            text = (TextView)trackInfoView.findViewById(R.id.description_text);

            if ((itemUrl != null) && (itemUrl.length() > 0))
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);

                if (line != null)
                    line.setVisibility(View.VISIBLE);

                if (text != null)
                {
                    text.setText(itemUrl);
                    text.setVisibility(View.VISIBLE);

                    // The saved offset is reapplied only in this description branch, so an item
                    // without a description opens at the top.
                    final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                    if (scroll != null)
                    {
                        // The scroll is posted so it runs after the new text has been laid out. A
                        // direct scrollTo could be clamped to the old content height.
                        scroll.post(new Runnable()
                        {
                            @Override
                            public void run ()
                            {
                                scroll.scrollTo(0, trackInfoScrollY);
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

        case GETTING_TRACK_INFO_DIALOG:

            // Preparing the progress dialog is what starts the lookup for trackInfoItem. A null
            // item only has the dialog removed below.
            final AudioItem item = this.trackInfoItem;

            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // A live stream is queried only when its uri is not the last one that failed.
                    // A repeat of a failed uri shows empty info straight away.
                    if (isNewBadHtml(item.uri))
                    {
                        // The failed uri is recorded (codes -1 and -3) so the next request for it
                        // skips the network lookup.
                        final StreamInfoTask2.ResultListener listener = new Audio147272StreamResultListener(this, item);

                        // The item is stored again, so it stays marked as pending while the task
                        // runs.
                        this.trackInfoItem = item;

                        StreamInfoTask2 task = new StreamInfoTask2(listener);

                        this.trackInfoTask = task;
                        task.execute(new String[]{ item.uri });
                        return;
                    }

                    // TrackInfo.empty() makes setTrackInfo fall back to the plain item title.
                    showTrackInfo(item, TrackInfo.empty());
                    return;
                }

                this.trackInfoItem = item;

                // One metadata listener serves both the asset lookup and the remote lookup below.
                final TrackInfoListener listener = new Audio147272TrackMetadataListener(this, item);

                // Assets are read through a file descriptor, with the playlist's audio folder as a
                // prefix when set. openFd throws IOException for a missing asset or one stored
                // compressed.
                if (item.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(listener);

                    // The task is stored before openFd, and the catch below clears it again.
                    this.trackInfoTask = task;

                    try
                    {
                        String filename = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;

                        // Example: folder audio and uri a.mp3 give audio/a.mp3. A null or empty
                        // folder leaves a.mp3.
                        if ((folder != null) && ! "".equals(folder))
                            filename = folder + "/" + filename;

                        // openFd gives a descriptor for the asset, which the task then reads.
                        task.execute(new AssetFileDescriptor[]{ getAssets().openFd(filename) });
                        return;
                    }
                    catch (IOException e)
                    {
                        // On failure the pending state is cleared and empty info is shown.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;

                        if (handler != null)
                        {
                            // Posted rather than run inline, so the dialog change happens after
                            // onPrepareDialog returns.
                            handler.post(new Audio147272ShowTrackInfoRunnable(this, item));
                        }

                        return;
                    }
                }

                // Items that are neither live streams nor assets go to StreamInfoTask with their
                // uri.
                StreamInfoTask task = new StreamInfoTask(listener);

                this.trackInfoTask = task;
                task.execute(new String[]{ item.uri });
                return;
            }

            // A null item has nothing to look up, so the progress dialog is removed in a posted
            // runnable.
            if (handler != null)
            {
                // Posting defers the removal until the dialog being prepared has been shown.
                handler.post(new Runnable()
                {
                    @Override
                    public void run ()
                    {
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                });
            }

            break;
        }
    }

    @Override
    protected boolean isParentReachable ()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled ()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor ()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity ()
    {
        return false;
    }

    @Override
    protected void setContentView ()
    {
        // audio_main supplies R.id.recycler, which onCreate needs, and optionally the
        // music_controls stub and contentAdLayout.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed ()
    {
        super.onBackPressed();
    }

    @Override
    public String[] getParentClassNamesArray ()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad ()
    {
        super.onDelayedAdLoad();
        // A delayed ad load fills the same content ad layout as onCreate.
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady (int toolbarBackgroundColor, int darkBackgroundColor)
    {
        // -1 means no toolbar colour was found, and the controls keep their background.
        if (toolbarBackgroundColor != -1)
        {
            toolbarColor = toolbarBackgroundColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        // darkBackgroundColor becomes the primary tint, or the theme colour is used when it is -1.
        applyTheme(darkBackgroundColor);
    }

    private void applyTheme (int baseColor)
    {
        // -1 takes the primary tint from the contrast colour of the toolbar theme. Otherwise the
        // supplied colour is used.
        if (baseColor == -1)
        {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeRes != 0)
                primaryTint = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeRes));
        }
        else
        {
            primaryTint = baseColor;
        }

        // secondaryTint starts equal to primaryTint and is tinted only when a toolbar theme
        // exists. The shuffle and repeat indicators use it until updateIndicators runs.
        secondaryTint = primaryTint;
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeRes != 0)
            secondaryTint = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeRes), primaryTint);

        ImageView playImageView = (ImageView)findViewById(R.id.play);

        // SRC_IN replaces each icon's colour with the tint while keeping its alpha.
        if (playImageView != null)
            playImageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

        playImageView = (ImageView)findViewById(R.id.pause);

        if (playImageView != null)
            playImageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

        TextView trackTitleText = (TextView)findViewById(R.id.track_title);

        if (trackTitleText != null)
            trackTitleText.setTextColor(primaryTint);

        TextView currentTimeText = (TextView)findViewById(R.id.time_current);

        if (currentTimeText != null)
            currentTimeText.setTextColor(primaryTint);

        ImageView prevImageView = (ImageView)findViewById(R.id.prev);

        if (prevImageView != null)
            prevImageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

        ImageView nextImageView = (ImageView)findViewById(R.id.next);

        if (nextImageView != null)
            nextImageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);

        if (shuffle != null)
            shuffle.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeat != null)
            repeat.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);

        TextView totalTimeText = (TextView)findViewById(R.id.time_total);

        if (totalTimeText != null)
            totalTimeText.setTextColor(primaryTint);
    }

    /**
     * Display rotation recorded in onCreate, -1 until then.
     */
    private int displayRotation = -1;
}
