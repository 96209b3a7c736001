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

public class Audio100919 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean defaultFlag = true;
    /**
     * A single static helper is shared by every instance of this screen; isParentReachable asks it
     * whether the parent can be reached, passing the fixed key "material".
     */
    private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();

    private static String getEventName()
    {
        // Lower-cases the fixed word and appends the suffix, so the result is "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    // ---------------------------------------------------------------------------------------------
    // Activity configuration
    // ---------------------------------------------------------------------------------------------

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    @Override
    protected boolean isToolbarEnabled() { return true; }
    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from the activity_000_classes string array resource, not
        // from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isParentReachable() { return navigationHelper.isReachable(this, "material"); }
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio100919_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    // ---------------------------------------------------------------------------------------------
    // Layout
    // ---------------------------------------------------------------------------------------------

    @Override
    protected void setContentView()
    {
        // The audio_main layout supplies the views looked up later: the music_controls ViewStub,
        // the recycler, the seek bar, the time and title texts and the ad container.
        setContentView(R.layout.audio_main);
    }

    /**
     * Holds the muted swatch color from onToolbarSwatchReady, which is painted as the background
     * of the music controls bar.
     */
    private int toolbarColor;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private boolean retained;
    /**
     * All receivers of this screen are registered with this app-local manager in onStart and
     * removed in onStop.
     */
    private LocalBroadcastManager localBroadcast;
    /**
     * -1 until onCreate fills it from AppInfo.getAppNameId. It is later passed to
     * AppInfo.getAppName for the fallback share text.
     */
    int appNameId = -1;
    /**
     * The last text passed to setTrackTitle, even when no title view exists. It is saved in the
     * instance state and compared with the no_track string to decide whether service text may
     * replace it.
     */
    private String statusText;

    // Context menu groups
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    /**
     * Group ids tell onContextItemSelected which action an entry stands for, while each entry's
     * item id carries the playlist row. onCreateItemContextMenu adds entries from groups 1, 2, 3,
     * 4 and 6. The ringtone, notification and alarm handlers pass the literal request codes 1, 2
     * and 3 to checkStoragePermission and requestWriteSettings.
     */
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_NOW = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESTART = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE = 19;

    /**
     * Ids for the managed dialogs: onCreateDialog builds them, onPrepareDialog fills or starts
     * them, and removeDialog discards the progress one so it is rebuilt next time.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // ---------------------------------------------------------------------------------------------
    // Lifecycle methods
    // ---------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The manager is fetched before anything else because onStart registers the receivers with
        // it and onStop unregisters them.
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio100919_activity_title);

        {
            // The controls bar is inflated into the stub at runtime; if inflation yields no view,
            // the stub is hidden so it takes no space.
            ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
            if (stub != null)
            {
                stub.setLayoutResource(R.layout.music_controls);
                // View.NO_ID leaves the inflated root with the id from its own layout, which
                // onToolbarSwatchReady relies on when it looks up music_controls.
                stub.setInflatedId(View.NO_ID);
                View inflated = stub.inflate();
                if (inflated == null)
                    stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseVisibility swaps their
        // visibility. The other transport buttons only need this activity as click listener, and
        // onClick tells them apart by view id.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        {
            ImageButton button = (ImageButton) findViewById(R.id.prev);
            if (button != null)
                button.setOnClickListener(this);
        }

        {
            ImageButton button = (ImageButton) findViewById(R.id.next);
            if (button != null)
                button.setOnClickListener(this);
        }

        {
            ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
            if (button != null)
                button.setOnClickListener(this);
        }

        {
            ImageButton button = (ImageButton) findViewById(R.id.indicator_repeat);
            if (button != null)
                button.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so
        // the frequent notifyDataSetChanged calls do not relayout the parent.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // The guard fills appNameId once per instance; the share actions pass it to
        // AppInfo.getAppName as the last fallback text.
        if (appNameId == -1)
            appNameId = AppInfo.getAppNameId(this);

        // Becomes true when a track info lookup was running at save time, because
        // onSaveInstanceState writes pendingItem only while it is non-null.
        boolean hasTrackInfo = false;
        // These keys must match the ones written in onSaveInstanceState, including the
        // "LastBad7Html" spelling; a missing key yields false, null or the given default.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null)
                hasTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is written back at once so the bar does not briefly show the
            // service's text or no_track.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        {
            Intent intent = getIntent();
            // Launch extras are read only on a fresh start. After recreation the saved state is
            // used instead, so a rotation does not replay the AutoPlayTrack request.
            if ((intent != null) && (savedInstanceState == null))
            {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
                fromNotification = intent.getBooleanExtra("fromNotification", false);
            }
        }

        // Autoplay of the first track is armed only for a fresh launch that did not come from a
        // notification; for example, a rotation gives a non-null bundle and leaves it false.
        autoPlayOnStart = ((savedInstanceState == null) && !fromNotification);

        // The manager being idle means this instance must start the work itself; if it is already
        // loading or expanding, its pending broadcast will deliver the list instead.
        if (! Audio100919_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio100919_track_types,
                                               R.array.Audio100919_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 1000 * 60 * 60 * 24 is 86,400,000 ms, one day, passed as the allowed age of the
                // saved copy. When a track info dialog was showing or being fetched, 0 is passed
                // instead.
                loadPlaylist((! showingTrackInfo && ! hasTrackInfo) ? (1000 * 60 * 60 * 24) : 0);
            }
            else
            {
                // A list that needs no expansion is built synchronously from the files, titles,
                // descriptions and types arrays, so the adapter can be filled before the services
                // connect.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // id and ownerClassName must stay identical to the values used in expandPlaylist, so
                // both ways of building the list describe the same playlist.
                expander.id = "Audio100919/playlist_40";
                Playlist.PlaylistExpander resourceExpander =
                        expander.addTracks(this, R.array.Audio100919_track_files,
                                      R.array.Audio100919_track_titles,
                                      R.array.Audio100919_track_descriptions,
                                      R.array.Audio100919_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Both modes go through the effective getters, so the values stored in shared
                // preferences override whatever the resources would give.
                resourceExpander.shuffleMode = getEffectiveShuffleMode();
                resourceExpander.repeatMode = getEffectiveRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // On a fresh start the flags are recomputed from the resources; after recreation the
            // restored values are kept. An expansion in progress shows the refresh progress,
            // deferred if the menu is not built yet.
            if (savedInstanceState == null)
                needRefreshAction = (playlistExpandable = Playlist.isExpandable(this, R.array.Audio100919_track_types, R.array.Audio100919_track_files));
            if (Audio100919_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        {
            // Volume keys on this screen adjust the music stream rather than the ringer.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);

            AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

            // The display rotation is recorded in displayRotation; a missing display leaves it at
            // -1.
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null)
                displayRotation = display.getRotation();
        }

        // -1 asks applyColorTheme for the toolbar theme's text color, since no palette swatch
        // exists yet; onToolbarSwatchReady calls it again with real colors.
        applyColorTheme(-1);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The preferred player type is read on each start into playerType.
        playerType = PodcastPreferences.getPlayerType(this);
        // bindPending blocks a second bind while one is outstanding. Both flags are cleared only
        // in onStop, so each start/stop cycle binds at most once. BIND_AUTO_CREATE creates the
        // service if it is not running.
        if (!serviceBound && !bindPending)
        {
            bindPending = true;
            Intent intent = new Intent("com.seltatix.indiafmradios.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache connection's callback loads the cache files once the service is bound.
        if (!cacheServiceBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // A receiver is created only when the field is null; onStop unregisters it and nulls the
        // field, so each start registers exactly one instance per kind.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.seltatix.indiafmradios.broadcast.STATE_CHANGED");
            filter.addAction("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.seltatix.indiafmradios.broadcast.POSITION_CHANGED");
            filter.addAction("com.seltatix.indiafmradios.broadcast.TRACK_CHANGED");
            filter.addAction("com.seltatix.indiafmradios.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcast.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.seltatix.indiafmradios.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.seltatix.indiafmradios.Audio100919.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.seltatix.indiafmradios.Audio100919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.seltatix.indiafmradios.Audio100919.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.seltatix.indiafmradios.Audio100919.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.seltatix.indiafmradios.Audio100919.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcast.registerReceiver(playlistReceiver, filter);
        }

        // The service is usually not bound yet, so this first refresh shows the idle state;
        // onServiceConnected refreshes again with live data.
        updatePlaybackUi();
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

        // The scroll position and playlist state are written here, before the activity may be
        // stopped or killed.
        saveListPosition();

        retained = false;
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable list is written back through the manager, unless the manager is already
        // saving or expanding and would overwrite or race this save.
        if (playlistExpandable && ! Audio100919_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // A running cache sync is cancelled so its onPostExecute does not touch views after the
        // stop.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Receivers are removed in the order they were added; nulling each field lets onStart
        // recreate it.
        if (audioReceiver != null)
        {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped here; setTrackTitle and updatePlaybackUi look them up again on
        // the next use.
        titleView = null;
        seekBar = null;

        // Collapses the refresh progress and clears the deferred request, so a restart does not
        // replay a stale progress state.
        hideRefreshAction();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only an expandable list is refreshed on return: EXPANDED status starts a new expansion,
        // SAVED reloads the file with a one-day age limit, and any other status leaves the current
        // list in place.
        if (playlistExpandable)
        {
            AdHelper.reset();

            PlaylistStatus status = Audio100919_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(1000 * 60 * 60 * 24);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onSaveInstanceState(Bundle info)
    {
        super.onSaveInstanceState(info);

        // pendingItem is written only while a lookup runs, which is how onCreate sets hasTrackInfo
        // after recreation.
        if (pendingItem != null)
            info.putParcelable("GettingTrackInfo", pendingItem);

        info.putString("LastBad7Html", lastBadHtml);

        info.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read only while it is showing; otherwise the last stored
        // trackInfoScrollY is not rewritten into the bundle.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null)
            {
                trackInfoScrollY = sv.getScrollY();
                info.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        info.putString("TrackInfoTitle", trackInfoTitle);
        info.putString("TrackInfoAlbum", trackInfoAlbum);
        info.putString("TrackInfoArtist", trackInfoArtist);
        info.putString("TrackInfoYear", trackInfoYear);
        info.putString("TrackInfoShoutcast", trackInfoShoutcast);
        info.putString("TrackInfoDescription", trackInfoDescription);

        info.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        info.putBoolean("NeedRefreshAction", needRefreshAction);

        info.putBoolean("PlaylistIsExpandable", playlistExpandable);
        info.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onDestroy()
    {
        // Cancelling the lookup and clearing pendingItem stops a late result from showing a dialog
        // on a destroyed activity.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        // The service reference is dropped so the destroyed activity stops using it.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int mutedColor, int vibrantColor)
    {
        // -1 stands for "no muted swatch"; the controls then keep their layout background and
        // toolbarColor keeps its previous value.
        if (mutedColor != -1)
        {
            toolbarColor = mutedColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }

        // The vibrant color becomes the active tint; -1 makes applyColorTheme fall back to the
        // theme's toolbar text color.
        applyColorTheme(vibrantColor);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // The ad is requested into the same contentAdLayout container that onCreate used.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * True when the resources call for expansion; the list then comes from the manager and is
     * saved back in onStop, and needRefreshAction follows it.
     */
    private boolean playlistExpandable;
    /**
     * Consumed by whichever of onServiceConnected and refreshPlaylistView first sees both a list
     * and a service.
     */
    private boolean autoPlayOnStart;
    /**
     * The list shown by the adapter. It may be replaced by the service's own instance when the two
     * match, or by the manager's loaded list.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private LoadTask cacheListener;

    private CacheSyncTask cacheSyncTask;

    // ---------------------------------------------------------------------------------------------
    // Transport control methods
    // ---------------------------------------------------------------------------------------------

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Tint for play, pause, prev, next, title and time texts; applyColorTheme replaces this
     * initial value with a theme or swatch color.
     */
    private int activeColor = -536870913;
    /**
     * Tint for shuffle and repeat when they are off; applyColorTheme sets it to activeColor or to
     * the toolbar theme's secondary color derived from it.
     */
    private int inactiveColor = -536870913;

    /**
     * serviceBound is true between onServiceConnected and onStop or a disconnect; bindPending is
     * true from bindService until onStop.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Taken from the binder's serviceRef in onServiceConnected; most paths check it for null
     * before sending intents to the service's class.
     */
    private AudioService audioService;
    private ServiceConnection playerConnection =
            new ServiceConnection()
            {
                @Override
                public final void onServiceConnected(ComponentName className,
                                                     IBinder service)
                {
                    // We've bound to the player, so cast the IBinder and get the object.
                    ServiceBinder binder = (ServiceBinder) service;
                    // The service object is reached through the binder's serviceRef; get may yield
                    // null, which the null checks below handle.
                    audioService = (AudioService) binder.serviceRef.get();
                    serviceBound = true;

                    // Now that the service is known, the seek bar, times, title and play/pause
                    // state reflect its real state.
                    updatePlaybackUi();

                    // A service paused on this list makes the elapsed time blink, as the Paused
                    // broadcast does.
                    if ((audioService != null) && isCurrentPlaylistPlaying())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                            if (blinker != null)
                                blinker.start();
                    }

                    // An empty service receives this list without starting playback. A matching
                    // service list is adopted in place of the local one, so both sides share
                    // indices and state, and the adapter is pointed at it. A different list in the
                    // service is left alone.
                    if ((playlist != null) && (audioService != null))
                    {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist == null || servicePlaylist.size() == 0)
                        {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                            audioService.setPlayOnStart(false);
                        }
                        else if (playlist.matches(servicePlaylist))
                        {
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setPlayOnStart(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(servicePlaylist);
                        }

                        // An explicit AutoPlayTrack from the launching intent wins over
                        // autoplay-on-start. Both are consumed here, so a later rebind does not
                        // start playback again. Nothing starts while the playlist is still null;
                        // refreshPlaylistView tries again once it arrives. As there, a service
                        // that is playing, or paused on this list, is not interrupted.
                        boolean sameList = playlist.matches(audioService.getPlaylist());
                        boolean mayStart = audioService.isStopped() || (audioService.isPaused() && !sameList);
                        if (autoPlayTrack >= 0)
                        {
                            if (mayStart)
                                playTrack(autoPlayTrack);
                            autoPlayTrack = -1;
                            autoPlayOnStart = false;
                        }
                        else if (autoPlayOnStart)
                        {
                            if (mayStart)
                                playTrack(0);
                            autoPlayOnStart = false;
                        }
                    }

                    // Icons are refreshed last because adopting the service list may have changed
                    // which modes the effective getters fall back to.
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());
                }

                @Override
                public final void onServiceDisconnected(ComponentName className)
                {
                    // Only the flag is cleared; audioService keeps the object it last held.
                    serviceBound = false;
                }
            };

    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection =
            new ServiceConnection()
            {
                @Override
                public final void onServiceConnected(ComponentName className,
                                                     IBinder service)
                {
                    // The cache service is reached the same way as the player, through the
                    // binder's serviceRef.
                    cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                    cacheServiceBound = true;
                    // The current file is set before the merge call, so "Audio100919_cache.dat" is
                    // merged while "audio_cache.dat" is the current file.
                    cacheService.setCurrentFilename("audio_cache.dat");
                    cacheService.loadAndMerge("Audio100919_cache.dat");
                }

                @Override
                public final void onServiceDisconnected(ComponentName className)
                {
                    // Disconnection clears the bound flag and cacheListener; cacheService keeps
                    // its last value.
                    cacheServiceBound = false;
                    cacheListener = null;
                }
            };

    /**
     * Despite the name, true whenever the service holds a list that matches this one, whether it
     * is playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return (audioService != null) &&
                (playlist != null) &&
                playlist.matches(audioService.getPlaylist());
    }

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private void updatePlaybackUi()
    {
        // The seek bar is looked up on every call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // With no service or a service on another list, every control is reset to the idle
            // state and the title shows no_track.
            if ((audioService == null) || !isCurrentPlaylistPlaying())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseVisibility(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                resetBlinker();

                // Rows are redrawn so any playing or paused marker the adapter draws disappears.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                seekBar.setEnabled(true);

                // Without a loaded track the seek bar stays enabled but at 0 and its max is not
                // changed.
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // Service text replaces the title only when no title view is cached, no status
                    // is known, or the status is no_track. A message set by an ERROR or
                    // NOW_PLAYING broadcast therefore survives while the view stays cached.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    {
                        // The service reports -1 for an unknown position, shown as 0:00.
                        int pos = audioService.getPosition();
                        if (pos != -1)
                        {
                            seekBar.setProgress(pos);
                            setCurrentTime(TimeFormatter.format(pos));
                        }
                        else
                        {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    {
                        int dur = audioService.getDuration();
                        if (dur != -1)
                            setTotalTime(TimeFormatter.format(dur));
                        else
                            setTotalTime("0:00");
                    }

                    // The ticker is started only while playing; it posts itself again every second
                    // until playback stops or the seek bar is dropped.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressTicker, 1000);
                }
                else
                    seekBar.setProgress(0);

                // A new listener is installed on each refresh. User drags seek the service only
                // when it holds this list, while the time label follows the drag whenever a
                // service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isCurrentPlaylistPlaying())
                                    audioService.seekTo(progress);

                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });

                // The final play/pause state comes from the service's isPlaying, filtered again by
                // updatePlayPauseVisibility.
                updatePlayPauseVisibility(audioService.isPlaying());
            }
        }
    }

    private void updatePlayPauseVisibility(boolean playing)
    {
        // Pause is shown only when playback is running on this list, so a service busy with
        // another list still offers play here. Exactly one of the two buttons is visible
        // afterwards.
        boolean showPause = playing && isCurrentPlaylistPlaying();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(final View view)
    {
        if (view != null)
        {
            int id = view.getId();

            // Play hands the service this list, even if it is null, and asks it to play the list's
            // current index, or 0 without a list. PLAYER_TYPE is sent as 0.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    // Each play path logs the same "Audio", "Play", "Audio100919" analytics event.
                    Analytics.logEvent("Audio", "Play", "Audio100919");
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // If the service holds this list it performs the step and broadcasts the change.
                // Otherwise only the local current index moves and the rows are redrawn to show
                // it. Without a list the user gets a toast.
                if (isCurrentPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next)
            {
                if (isCurrentPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between the two modes: SEQUENTIAL becomes SHUFFLE, and any other mode
                // becomes SEQUENTIAL.
                if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                switch (repeatMode)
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
    }

    private SharedPreferences getPrefs()
    {
        // One private preferences file holds the PLAYLIST_MODE and REPEAT_MODE keys written here
        // and read by the getSaved methods.
        return getSharedPreferences("com.seltatix.indiafmradios.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            // The local list takes the mode first and is reordered at once when shuffling is
            // turned on.
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // The service's list is updated too. It is reshuffled only when hasSameOrder does not
        // report the order the local list just took, for example when both fields hold one object.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
        }

        updateShuffleIcon(mode);

        // commit writes synchronously, so the next getEffectiveShuffleMode call reads the new
        // value.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu paths pass null to change the mode without a toast; the buttons pass a message.
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * SHUFFLE keeps the current drawable and uses the active tint; SEQUENTIAL resets the drawable
     * and uses the inactive tint. The default branch applies its filter itself and returns.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            int color;
            switch (mode)
            {
                case SHUFFLE:
                {
                    color = activeColor;
                    break;
                }

                case SEQUENTIAL:
                {
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }

                default:
                {
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // The service is told first, then the local list, so both agree even when they are
        // distinct objects.
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // The enum name is stored, and getSavedRepeatMode turns it back with valueOf.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat drawable
     * and differ only in tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeat != null)
        {
            int color;
            switch (mode)
            {
                case OFF:
                {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                }

                case ONE_TRACK:
                {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                }

                case ALL_TRACKS:
                {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                }

                default:
                {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private Playlist.RepeatMode getEffectiveRepeatMode()
    {
        // The saved preference wins. getSavedRepeatMode returns OFF when nothing is stored, so the
        // playlist, service and OFF fallbacks apply only when getPrefs returns null.
        Playlist.RepeatMode result = getSavedRepeatMode();
        if (result == null)
        {
            if (playlist != null)
                result = playlist.repeatMode;
            else if (audioService != null)
                result = audioService.getRepeatMode();
            else
                result = Playlist.RepeatMode.OFF;
        }

        return result;
    }

    private Playlist.ShuffleMode getEffectiveShuffleMode()
    {
        // Same order as the repeat mode: preference first, then the local list, then the service,
        // then SEQUENTIAL. With readable preferences the unset case already yields SEQUENTIAL.
        Playlist.ShuffleMode result = getSavedShuffleMode();
        if (result == null)
        {
            if (playlist != null)
                result = playlist.shuffleMode;
            else if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return result;
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // Unset keys give OFF's name; a stored name that is not a RepeatMode constant makes
            // valueOf throw IllegalArgumentException.
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(name);
        }

        return result;
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // Unset keys give SEQUENTIAL's name; valueOf throws IllegalArgumentException for a
            // name that is not a ShuffleMode constant.
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(name);
        }

        return result;
    }


    /**
     * One Toast is created lazily and reused, so rapid mode changes update its text instead of
     * stacking separate toasts. Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyColorTheme(int color)
    {
        // -1 means "use the theme": the toolbar theme's text color becomes activeColor. If the
        // theme attribute does not resolve, activeColor keeps its value and color stays -1.
        if (color == -1)
        {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeResId));
                activeColor = color;
            }
        }
        else
            activeColor = color;

        // inactiveColor starts equal to activeColor and is replaced by the theme's secondary color
        // derived from it when the toolbar theme resolves.
        inactiveColor = activeColor;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0)
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarThemeResId), activeColor);

        // Transport controls and texts get the active tint, and shuffle and repeat get the
        // inactive one; updateShuffleIcon and updateRepeatIcon tint those two again from the
        // current mode.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null)
            title.setTextColor(activeColor);

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(activeColor);

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(activeColor);
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView's -1 for a row no longer bound, are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio100919");
    }

    private void playTrack(int index)
    {
        // The local index moves even when no service is bound, so the list highlights the chosen
        // row.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        // The item is taken from the adapter, so nothing plays if the adapter has no item at that
        // index or the service is missing.
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if ((item != null) && (audioService != null))
        {
            // The service receives this list without autoplay, then an explicit PLAY intent with
            // the row index starts the track.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPlayOnStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", index);
            startService(intent);

            // The title view is forgotten so the next setTrackTitle looks it up again.
            titleView = null;

            // With a service object but no binding, the same play intent is used to bind again;
            // onServiceConnected then refreshes the UI, so this call returns early.
            if (!serviceBound)
            {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    private void expandPlaylist()
    {
        // The intent targets the manager through the application context.
        Intent intent = new Intent("com.seltatix.indiafmradios.Audio100919.PlaylistManager.action.EXPAND",
                                   null, getApplicationContext(), Audio100919_PlaylistManager.class);

        {
            // The manager is seeded with an empty list carrying this screen's id, modes and owner
            // class; expansion fills it from the resource arrays passed below.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.id = "Audio100919/playlist_40";
            expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
            expander.shuffleMode = getEffectiveShuffleMode();
            expander.repeatMode = getEffectiveRepeatMode();
            expander.ownerClassName = getClass().getName();
            Audio100919_PlaylistManager.setCurrentPlaylist(expander.build());
        }

        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID", R.array.Audio100919_track_files);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio100919_track_titles);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio100919_track_descriptions);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio100919_track_types);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", "Audio100919_playlist.json");
        // SAVE_AFTER_EXPANDING makes the manager write the result to the JSON file, which is why
        // the PLAYLIST_EXPANDED handler does not save again.
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Progress stays visible until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast calls
        // hideRefreshAction.
        showRefreshAction();
    }

    private void refreshPlaylistView()
    {
        if (recycler == null)
            return;

        // The adapter is created on the first call with this activity as click and context-menu
        // listener; later calls only swap its list.
        if (recycler.getAdapter() == null)
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio100919));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // The scroll position saved by saveListPosition is restored after each list change.
        restoreListPosition();

        // Autoplay only when the service is stopped or is paused on a different list, so a
        // service already playing something is not interrupted. autoPlayTrack is consumed even if
        // nothing starts.
        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending first-track autoplay there is nothing more to start;
                // autoPlayOnStart is already false here.
                if (!autoPlayOnStart)
                    return;

                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    playTrack(0);
            }
            // Reached after either branch, so both kinds of autoplay are consumed once a list and
            // a service meet.
            autoPlayOnStart = false;
        }
    }

    private void restoreListPosition()
    {
        // Uses the activity-private preferences, separate from the mode file; an unset listIndex
        // scrolls to the top.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is stored; -1, meaning none is fully visible or the list
            // is empty, is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        // The playlist's player state name and current index are stored next to
                        // the scroll index in the same commit.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Set from the default display in onCreate; -1 when no display was found.
     */
    private int displayRotation = -1;
    /**
     * -1 means no request. It is set only from the AutoPlayTrack extra of a fresh launch and reset
     * to -1 once a list and a service are both present.
     */
    private int autoPlayTrack = -1;

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // No menu is built for an invalid row, so onContextItemSelected only receives rows the
        // list reported as valid at that moment.
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                // Track info is offered only when the row has an item; otherwise the header falls
                // back to the generic title.
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // With the field defaults the menu holds track info and share; ringtone also needs
            // telephony, and notification and alarm need their flags.
            if (ringtoneAllowed && hasTelephony())
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(CONTEXT_MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    private String buildShareText(AudioItem item)
    {
        String itemText = "";
        // A titled item gives "title (artist, album, year)" with missing parts left out and the
        // parentheses dropped when all three are empty. For example title "Song", artist "A", no
        // album, year "1999" gives "Song (A, 1999)".
        if ((item != null) && (item.title != null) && (item.title.length() > 0))
        {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean hasArtist = ((artist != null) && (artist.length() > 0));
            boolean hasAlbum = ((album != null) && (album.length() > 0));
            boolean hasYear = ((year != null) && (year.length() > 0));

            itemText = item.title;

            if (hasArtist || hasAlbum || hasYear)
            {
                itemText += " (";

                if (hasArtist)
                {
                    itemText += artist;
                    if (hasAlbum)
                    {
                        itemText += ", ";
                        itemText += album;
                    }
                    if (hasYear)
                    {
                        itemText += ", ";
                        itemText += year;
                    }
                }
                else if (hasAlbum)
                {
                    itemText += album;
                    if (hasYear)
                    {
                        itemText += ", ";
                        itemText += year;
                    }
                }
                else if (hasYear)
                    itemText += year;

                itemText += ")";
            }

            // Streamable items also get their uri after a space, so the shared text can be opened.
            if (item.isStreamable())
            {
                if (itemText.length() > 0) itemText += " ";
                itemText += item.uri;
            }
        }
        else if ((item != null) && (item.uri != null) && (item.uri.length() > 0))
            itemText = item.uri;
        // The text is always wrapped in the listening_to format, even when it is empty.
        String trackInfo = getString(R.string.listening_to, itemText);
        return trackInfo;
    }

    private void checkStoragePermission(int requestCode, int itemIndex)
    {
        // The code and row are stored because the rationale dialog and the permission result
        // arrive later, in callbacks that have only the request code.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        int hasWriteExternalPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteExternalPermission != PackageManager.PERMISSION_GRANTED)
        {
            // When Android asks for a rationale, the request is made only after the user confirms;
            // cancelling or declining clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener()
                                  {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which)
                                      {
                                          switch (which)
                                          {
                                              case DialogInterface.BUTTON_POSITIVE:
                                              {
                                                  ActivityCompat.requestPermissions(Audio100919.this,
                                                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                    pendingRequestCode);
                                                  break;
                                              }

                                              case DialogInterface.BUTTON_NEGATIVE:
                                              default:
                                              {
                                                  pendingRequestCode = -1;
                                                  pendingItemIndex = -1;
                                                  break;
                                              }
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener()
                                  {
                                      @Override
                                      public void onCancel(DialogInterface dialogInterface)
                                      {
                                          pendingRequestCode = -1;
                                          pendingItemIndex = -1;
                                      }
                                  }
                );
            }
            else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
        else
        {
            // With permission already held, codes 1, 2 and 3 start setting a ringtone,
            // notification or alarm sound, any other code does nothing, and the pending pair is
            // cleared.
            switch (requestCode)
            {
                case 1:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // The same click listener serves both buttons and tells them apart by the which argument;
        // cancelling the dialog goes to the separate cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
               .setMessage(message)
               .setPositiveButton(android.R.string.ok, clickListener)
               .setNegativeButton(android.R.string.cancel, clickListener)
               .setOnCancelListener(cancelListener)
               .create()
               .show();
    }

    private boolean canWriteSettings()
    {
        // From API 23 writing system settings needs the user's explicit grant; earlier versions
        // count as allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this) : true;
    }

    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    private static boolean isStorageMounted()
    {
        // True only when external storage is mounted read-write.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean hasTelephony()
    {
        // Only a present manager reporting PHONE_TYPE_NONE counts as no telephony; a missing
        // manager counts as having it.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if ((tm != null) && (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE))
            return false;
        return true;
    }

    private boolean isCachedFileAvailable(String path)
    {
        // Needs the bound cache service and a non-empty path; the file checked is the cache
        // service's mapping of that path.
        return (cacheService != null) && (path != null) && (path.length() > 0)
                && new File(cacheService.getCachedPath(path)).exists();
    }

    private String getRingtoneTypeLabel(int ringtoneType)
    {
        int resId = 0;

        // The three RingtoneManager types map to their labels; any other type throws
        // IllegalArgumentException.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);

    }

    /**
     * Non-null while a track info lookup is requested or running; written to and read from the
     * saved state so a recreated screen knows about it.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, cancelled by onDestroy and by cancelling the progress dialog.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared by isNewBadHtml against a live stream's uri; it is saved and restored with the
     * instance state.
     */
    volatile String lastBadHtml;

    /**
     * Text shown by the track info dialog; onPrepareDialog hides each optional section whose field
     * is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's scroll view, saved while the dialog is showing and reapplied
     * after it is filled.
     */
    int trackInfoScrollY;
    /**
     * True from showTrackInfo until the info dialog is confirmed or cancelled; onCreate restores
     * it.
     */
    boolean showingTrackInfo;

    private Toast toast = null;

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // result true means handled; any case that sets it false also passes the item to the
        // superclass.
        boolean result = true;

        switch (item.getItemId())
        {
            case R.id.repeat_mode_off:
            {
                // Repeat entries need a list; without one they fall through to the superclass.
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    result = false;
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    result = false;
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    result = false;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                // Shuffle entries change the mode silently and still report false, so the
                // superclass also sees the item.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            }

            case R.id.goto_current_track:
            {
                // This entry only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.share:
            {
                String trackInfo = "";

                // Share text comes from the service's current title, plus the uri for items with
                // details. Failing that it comes from the local list's current item, and finally
                // from the app label resolved with appNameId.
                if ((audioService != null) && audioService.hasTrack())
                {
                    // This local statusText shadows the field, which keeps its value.
                    String statusText = audioService.getNowPlayingText();
                    if ((statusText != null) && (statusText.length() > 0) &&
                            !statusText.equals(getString(R.string.no_track)))
                        trackInfo = getString(R.string.listening_to, statusText);

                    // Only streamable current items add their uri, after a space when text already
                    // exists.
                    AudioItem item1 = audioService.getCurrentItem();
                    if ((item1 != null) && item1.isStreamable())
                    {
                        if (trackInfo.length() > 0) trackInfo += " ";
                        trackInfo += item1.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    trackInfo = buildShareText(playlist.getCurrentItem());

                // When neither the service nor the local list produced text, the app's name is
                // shared instead.
                if (trackInfo.length() == 0)
                    trackInfo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(intent);

                break;
            }

            case R.id.refresh:
            {
                // The scroll position is saved before expansion replaces the list, so
                // refreshPlaylistView can restore it.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio100919");
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            default:
            {
                result = false;
                break;
            }
        }

        if (!result)
            result = super.onOptionsItemSelected(item);

        return result;
    }

    /**
     * The refresh menu item whose action view shows expansion progress; null until the menu is
     * built, or when the menu has no refresh entry.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a showRefreshAction call made before the menu existed; onCreateOptionsMenu replays
     * it, and it is kept across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Set for expandable lists; decides whether the refresh entry stays in the menu.
     */
    private boolean needRefreshAction;

    private void showRefreshAction()
    {
        // Expanding the action view shows the progress at once; without a menu item the request is
        // deferred through startProgressWhenReady.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else startProgressWhenReady = true;
    }

    private void hideRefreshAction()
    {
        if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        {
            // Each time the menu opens, the radio entry matching the effective shuffle mode is
            // checked, so changes made with the buttons are reflected.
            MenuItem smodeItem = menu.findItem(R.id.shuffle_mode);
            if (smodeItem != null)
            {
                SubMenu smodeMenu = smodeItem.getSubMenu();
                if (smodeMenu != null)
                {
                    Playlist.ShuffleMode smode = getEffectiveShuffleMode();

                    int resId = (smode == Playlist.ShuffleMode.SEQUENTIAL)
                            ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                    MenuItem radio = smodeMenu.findItem(resId);
                    if (radio != null) radio.setChecked(true);
                }
            }
        }

        {
            MenuItem rmodeItem = menu.findItem(R.id.repeat_mode);
            if (rmodeItem != null)
            {
                SubMenu rmodeMenu = rmodeItem.getSubMenu();
                if (rmodeMenu != null)
                {
                    Playlist.RepeatMode rmode = getEffectiveRepeatMode();

                    // OFF, and any mode not listed, checks the repeat_mode_off entry.
                    int resId = R.id.repeat_mode_off;
                    switch (rmode)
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

                    MenuItem radio = rmodeMenu.findItem(resId);
                    if (radio != null) radio.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // A visible share entry is pinned to the action bar with its icon; otherwise it is removed
        // from the menu.
        if (shareVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        // The refresh entry exists only for expandable lists. Its item is captured so progress can
        // be shown, and a request made before the menu existed is replayed here.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Created with the activity, so posted track info results run on the thread that created it.
     */
    private final Handler handler = new Handler();

    // Reconciles the cache state of each playlist item with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be assigned before execute; doInBackground reads its fields without a null check.
         */
        Audio100919 activity;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            // The activity's list and services are read from the background thread.
            Playlist currentPlaylist = activity.playlist;
            boolean result = false;
            if ((currentPlaylist != null) &&
                (activity.cacheService != null))
            {
                // Network state is sampled once per run, so every item is judged against the same
                // connection.
                boolean onWifi = NetworkState.isWifi();
                boolean onMobile = NetworkState.isMobileConnected();

                if (activity.audioService != null)
                {
                    boolean servicePlaylistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service holds another list, AudioItem.empty() stands in for the
                    // playing item; the status update at the end of the loop also requires
                    // servicePlaylistPlaying.
                    AudioItem playingItem = servicePlaylistPlaying
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, n = activity.playlist.size(); (i < n) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String itemUri = item.uri;
                            boolean itemIsPlaying = item.isSameAs(playingItem);
                            if (activity.cacheService.hasItem(itemUri))
                            {
                                CacheItem info = activity.cacheService.getCacheItem(itemUri);
                                // A downloaded flag survives only on Wi-Fi with the cached file
                                // present. For example, a downloaded item seen on mobile data gets
                                // its flag cleared and marks the list for redraw.
                                if (info.downloaded)
                                {
                                    if (!(onWifi && activity.isCachedFileAvailable(info.fileName)))
                                    {
                                        activity.cacheService.setItemFlag(itemUri, false);
                                        result = true;
                                    }
                                }
                                else if (info.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (onWifi && activity.isCachedFileAvailable(info.fileName))
                                        activity.cacheService.setItemFlag(itemUri, true);
                                    else
                                        activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    result = true;
                                }

                                CacheItem.CacheState state = info.state;

                                // On mobile data a queued item is requested again, but only if it
                                // is cacheable and not a live stream.
                                if (onMobile && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                        activity.cacheService.requestDownload(item.uri);
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) &&
                                        (!servicePlaylistPlaying || !itemIsPlaying))
                                {
                                    activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The item the service is playing from this list gets STREAMING or
                            // PLAYING, or PAUSED when paused; a stopped service writes nothing
                            // here.
                            if (servicePlaylistPlaying && itemIsPlaying)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    activity.cacheService.setItemStatus(itemUri,
                                            activity.audioService.isStreaming()
                                                    ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    result = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(itemUri,
                                                                        CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a player only the downloaded flags are reconciled. The continue
                    // statements skip items whose state is already consistent, so result is set
                    // only for changed items.
                    for (int i = 0, n = activity.playlist.size(); (i < n) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem info = activity.cacheService.getCacheItem(uri);
                                if (info.downloaded)
                                {
                                    if (onWifi && activity.isCachedFileAvailable(info.fileName))
                                        continue;

                                    activity.cacheService.setItemFlag(uri, false);
                                }
                                else
                                {
                                    if (info.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;

                                    if (onWifi && activity.isCachedFileAvailable(info.fileName))
                                        activity.cacheService.setItemFlag(uri, true);
                                    else
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                        }
                    }
                }
            }

            // true when any item's cache state changed, which tells onPostExecute to redraw.
            return result;
        }

        @Override
        protected final void onCancelled()
        {}

        @Override
        protected final void onPostExecute(Object result)
        {
            // doInBackground returns an autoboxed boolean, so the cast and unboxing never see
            // null.
            Boolean updateUi = (Boolean) result;

            if (!isCancelled())
            {
                if (updateUi && (activity.recycler != null))
                {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void loadPlaylist(long maxAgeMillis)
    {
        // Asks the manager to load the JSON file, passing maxAgeMillis as the allowed age. The
        // answer arrives as a broadcast, and PLAYLIST_NOT_LOADED leads to expandPlaylist.
        Intent intent = new Intent("com.seltatix.indiafmradios.Audio100919.PlaylistManager.action.LOAD", null,
                this, Audio100919_PlaylistManager.class);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", "Audio100919_playlist.json");
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.seltatix.indiafmradios.Audio100919.PlaylistManager.action.SAVE", null,
                this, Audio100919_PlaylistManager.class);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", "Audio100919_playlist.json");
        // The intent carries only the file name; the list itself is handed over through the
        // manager's static current playlist before the service starts.
        Audio100919_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setTrackTitle(String text)
    {
        // statusText is recorded even when no title view exists, so saved state and later
        // comparisons still see it.
        statusText = text;

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Cached lookups of the control texts and seek bar; titleView and seekBar are nulled in onStop
     * and other paths, and reloaded on demand.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Confirming or cancelling ends the showing state, so a recreated
                                // screen does not reopen the dialog.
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
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                result = dialog;
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the lookup and removes the dialog so the next request builds a
                // fresh one; nothing happens if no task is pending.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:
            {
                // Unknown ids are left to the superclass.
                result = super.onCreateDialog(id);
                break;
            }
        }

        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            // The info dialog is filled only while showingTrackInfo is set and the view exists.
            if (showingTrackInfo && (trackInfoView != null))
            {
                View heading, line;
                TextView text;

                // The title row is always shown, falling back to the track_has_no_title text.
                if ((text = (TextView) trackInfoView.findViewById(R.id.title_text)) != null)
                    text.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                            ? trackInfoTitle : getString(R.string.track_has_no_title));

                // Artist, album, year, shoutcast and description sections follow one pattern:
                // heading, divider and text are all shown when the text is non-empty and all
                // hidden otherwise.
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a post, after the new text has
                        // been laid out, and only when the description section is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(
                                    new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                        }
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // Preparing the progress dialog is what starts the lookup, so showDialog must be
            // called after pendingItem is set.
            final AudioItem pendingItemCopy = pendingItem;
            if (pendingItemCopy != null)
            {
                // Live streams are queried with StreamInfoTask2 when their uri differs from
                // lastBadHtml; otherwise the dialog is shown at once with empty info.
                if (pendingItemCopy.type.isLiveStream())
                {
                    if (isNewBadHtml(pendingItemCopy.uri))
                    {
                        pendingItem = pendingItemCopy;
                        StreamInfoTask2 task = new StreamInfoTask2(
                                new Audio100919StreamResultListener(this, pendingItemCopy));
                        pendingTask = task;
                        task.execute(new String[]{pendingItemCopy.uri});
                        return;
                    }

                    showTrackInfo(pendingItemCopy, TrackInfo.empty());
                    return;
                }

                pendingItem = pendingItemCopy;
                TrackInfoListener listener =
                        new Audio100919TrackMetadataListener(this, pendingItemCopy);

                // Assets are read from a file descriptor under the playlist folder when one is
                // set; for example folder "audio" and uri "a.mp3" open "audio/a.mp3".
                if (pendingItemCopy.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    pendingTask = assetTask;
                    try
                    {
                        String assetUri     = pendingItemCopy.uri;
                        String assetFolder  = (playlist != null) ? playlist.folder : null;
                        if ((assetFolder != null) && !"".equals(assetFolder))
                            assetUri = assetFolder + "/" + assetUri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetUri)});
                    }
                    catch (IOException e)
                    {
                        // A missing asset clears the lookup and posts the fallback that shows info
                        // for the item without metadata.
                        e.printStackTrace();

                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null)
                            handler.post(
                                    new Audio100919ShowTrackInfoRunnable(this, pendingItemCopy)
                            );
                    }
                    return;
                }

                // Any other item is queried by its uri with StreamInfoTask.
                StreamInfoTask task = new StreamInfoTask(listener);
                pendingTask = task;
                task.execute(new String[]{pendingItemCopy.uri});
                return;
            }

            // With no pending item the progress dialog is removed and a toast shown; posting runs
            // this after the current showDialog call has finished.
            if (handler != null)
                handler.post(
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Audio100919.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        });
        }
    }

    private boolean isNewBadHtml(String html)
    {
        // true for a non-null uri that differs from lastBadHtml; for example a null lastBadHtml
        // and any uri gives true, while a null uri gives false.
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Called with the fetch result, TrackInfo.empty() or null. It clears the pending fetch at once
     * and, on the handler, swaps the progress dialog for the info dialog.
     */
    // The split-out track info helpers (Audio100919StreamResultListener,
    // Audio100919TrackMetadataListener, Audio100919ShowTrackInfoRunnable) reach the activity's
    // steps through these.
    void handleTrackInfo(AudioItem item, TrackInfo result)
    {
        showTrackInfo(item, result);
    }

    // Ends the lookup.
    void reEnableListeners()
    {
        pendingTask = null;
        pendingItem = null;
    }

    // The filled dialog starts at its top.
    void setIncludeySpaceBeforeTrackInfoShoutcast()
    {
        // Resets trackInfoScrollY to 0.
        trackInfoScrollY = 0;
    }

    // Nothing is left to prepare before showDialog: onPrepareDialog fills the dialog from the fields.
    void disableChoicesMenuInputs()
    {
    }

    private void showTrackInfo(final AudioItem item, final TrackInfo result)
    {
        // The pending lookup is cleared immediately, before the posted runnable runs.
        pendingTask = null;
        pendingItem = null;

        if (handler != null)
            handler.post(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The progress dialog is removed first so the info dialog replaces it.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                            String metadata;

                            // Metadata is used only when the result is non-null and not the same
                            // object TrackInfo.empty() returns.
                            if ((result != null) && (result != TrackInfo.empty()))
                            {
                                String lssp = System.getProperty("line.separator");

                                // A non-empty song title is appended after a blank line; for
                                // example "Radio One" and "Song X" give "Radio One", an empty
                                // line, then "Song X".
                                trackInfoTitle = (result.getSongTitle().length() > 0)
                                        ? ((item.title + lssp) + lssp + result.getSongTitle())
                                        : item.title;

                                // The metadata text lists online or offline status, current and
                                // unique listeners, peak, maximum and bitrate, one per line.
                                metadata = getString((result.status != 0)
                                                ? R.string.metadata_status_online
                                                : R.string.metadata_status_offline)
                                        + lssp
                                        + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                        + lssp
                                        + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                        + lssp
                                        + getString(R.string.metadata_max_listeners, result.maxListeners)
                                        + lssp
                                        + getString(R.string.metadata_bitrate, result.bitrate);
                            }
                            else
                            {
                                trackInfoTitle = item.title;
                                metadata = "";
                            }

                            // Artist, album and year are cleared, so onPrepareDialog hides those
                            // sections; the description comes from the item.
                            trackInfoShoutcast = metadata;
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;

                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);

                            isNewBadHtml(item.uri);
                        }
                    });
    }

    private View trackInfoView;

    /**
     * Each tick flips the elapsed time between visible and invisible, giving the blinking shown
     * while paused.
     */
    private Blinker blinker = new Blinker(
            new Runnable()
            {
                @Override
                public void run()
                {
                    if (currentTimeView != null)
                    {
                        currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                        blinkState = !blinkState;
                    }
                }
            }
    );

    private boolean blinkState = false;

    /**
     * Stops the blinking and makes the time visible again; nothing happens if the time view has
     * not been looked up yet.
     */
    private void resetBlinker()
    {
        if ((blinker != null) && (currentTimeView != null))
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates the seek bar and elapsed time once per second and posts itself again only while the
     * service is playing, so it ends when playback stops or onStop nulls the seek bar.
     */
    private Runnable progressTicker =
            new Runnable()
            {
                @Override
                public void run()
                {
                    if (audioService == null)
                        return;

                    if (seekBar != null)
                    {
                        int pos = audioService.getPosition();
                        if (pos != -1)
                        {
                            seekBar.setProgress(pos);
                            setCurrentTime(TimeFormatter.format(pos));
                        }
                        else
                        {
                            seekBar.setProgress(pos);
                            setCurrentTime("0:00");
                        }
                        if (audioService.isPlaying())
                            seekBar.postDelayed(progressTicker, 1000);
                    }
                }
            };

    /**
     * Feature switches read both when building the context menu and when handling its entries.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem)
    {
        // The item id is the playlist row set in onCreateItemContextMenu; -1 goes straight to the
        // superclass.
        int row = menuItem.getItemId();

        if (row != -1)
        {
            int groupId = menuItem.getGroupId();
            switch (groupId)
            {
                case CONTEXT_MENU_GROUP_TRACK_INFO:
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(row);
                        if (item != null)
                        {
                            // pendingItem must be set before showDialog, because onPrepareDialog
                            // reads it to start the lookup.
                            pendingItem = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_GROUP_RINGTONE:
                {
                    if (ringtoneAllowed)
                    {
                        // When system settings may not be written yet, the user is first asked for
                        // that; the storage check follows in onActivityResult.
                        if (canWriteSettings())
                            checkStoragePermission(1, row);
                        else
                            requestWriteSettings(1, row);
                    }
                    break;
                }

                case CONTEXT_MENU_GROUP_NOTIFICATION:
                {
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                            checkStoragePermission(2, row);
                        else
                            requestWriteSettings(2, row);
                    }
                    break;
                }

                case CONTEXT_MENU_GROUP_ALARM:
                {
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                            checkStoragePermission(3, row);
                        else
                            requestWriteSettings(3, row);
                    }
                    break;
                }

                case CONTEXT_MENU_GROUP_SHARE:
                {
                    Intent intent = null;
                    if (shareAllowed)
                    {
                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(row);
                            if (item != null)
                            {
                                // Share text is built from the row's item, with the app name as
                                // fallback when it comes out empty.
                                String trackInfo = buildShareText(item);
                                if (trackInfo.length() == 0)
                                    trackInfo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                }

                case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
                {
                    if (playlist != null)
                    {
                        AudioItem item1 = playlist.getItem(row);
                        if ((item1 != null) && item1.isCacheable() && !item1.type.isLiveStream())
                        {
                            // Each PendingIntent gets a fresh request code from IdGenerator,
                            // because Android treats PendingIntents with equal intents and request
                            // code as one, ignoring extras.
                            int autoRequestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = item1.title;

                            // The PLAY intent carries the row, playlist id, manager prefix, title
                            // and a PendingIntent that reloads the playlist file, so it can start
                            // playback when fired later.
                            Intent playIntent = new Intent("com.seltatix.indiafmradios.audio.action.PLAY", null,
                                    this,
                                    AudioService.class);
                            playIntent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", row);
                            playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                                playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_ID", currentPlaylist.id);
                            playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_MANAGER_PREFIX", Audio100919_PlaylistManager.getPrefix());
                            if ((title != null) && !title.isEmpty())
                                playIntent.putExtra("com.seltatix.indiafmradios.extra.TITLE", title);

                            Intent loadIntent = Audio100919_PlaylistManager.createLoadIntent(this, "Audio100919_playlist.json");
                            playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent playPendingIntent = PendingIntent.getService(this,
                                     autoRequestCode, playIntent, 0);
                            // A bound cache service downloads directly and fires the play intent;
                            // otherwise a DOWNLOAD intent with the autoplay extras asks the cache
                            // service to do the same.
                            if (playPendingIntent != null)
                            {
                                if (cacheService != null)
                                {
                                    cacheService.download(item1.uri, false, true, playPendingIntent);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", item1.uri);
                                    intent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY", true);
                                    intent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio100919");
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_GROUP_DOWNLOAD:
                {
                    if (playlist != null)
                    {
                        AudioItem item1 = playlist.getItem(row);
                        // Only cacheable items that are not live streams can be downloaded.
                        if ((item1 != null) && item1.isCacheable() && !item1.type.isLiveStream())
                        {
                            if (cacheService == null)
                            {
                                Intent intent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else
                                cacheService.requestDownload(item1.uri);
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_GROUP_CANCEL:
                {
                    // Cancelling needs the bound cache service.
                    if (playlist != null && (cacheService != null))
                    {
                        AudioItem item1 = playlist.getItem(row);
                        if (item1 != null) cacheService.cancelDownload(item1.uri);
                    }
                    break;
                }

                case CONTEXT_MENU_GROUP_PLAY:
                case CONTEXT_MENU_GROUP_PLAY_NOW:
                {
                    playTrack(row);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio100919");
                    break;
                }

                case CONTEXT_MENU_GROUP_PAUSE:
                {
                    // Pause, and stop below, act only when the service holds this list and the row
                    // is its current track.
                    if ((audioService != null) && (playlist != null) &&
                            playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(row))
                    {
                        audioService.startIndex = 0;
                        audioService.setPlayOnStart(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }

                    break;
                }

                case CONTEXT_MENU_GROUP_STOP:
                {
                    if ((audioService != null) && (playlist != null) &&
                            playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(row))
                    {
                        audioService.startIndex = 0;
                        audioService.setPlayOnStart(false);

                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }

                    break;
                }

                case CONTEXT_MENU_GROUP_RESTART:
                {
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean doRestart = false;

                        // For the current track the service seeks to the start and the cached
                        // progress is reset. For any other row only the cached progress is reset,
                        // which needs the cache service.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(row))
                        {
                            audioService.startIndex = 0;
                            audioService.setPlayOnStart(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                                cacheService.setItemProgress(playlist.getUri(row), 0);
                            doRestart = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getUri(row), 0);
                            doRestart = true;
                        }

                        if (doRestart)
                        {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }

                    break;
                }

                case CONTEXT_MENU_GROUP_DELETE:
                {
                    if (playlist != null)
                    {
                        AudioItem item1 = playlist.getItem(row);
                        if (item1 != null)
                        {
                            // Without a bound cache service the deletion is sent as a DELETE
                            // intent.
                            if (cacheService == null)
                            {
                                Intent intent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DELETE", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", item1.uri);

                                startService(intent);
                            }
                            else
                            {
                                cacheService.deleteCached(item1.uri);
                            }
                        }
                    }
                    break;
                }

                default:
                {
                    // Unknown groups go to the superclass; every handled group returns true.
                    return super.onContextItemSelected(menuItem);
                }
            }

            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    private void requestWriteSettings(int requestCode, int row)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = row;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                              new DialogInterface.OnClickListener()
                              {
                                  @Override public void onClick(DialogInterface dialog, int which)
                                  {
                                      switch (which)
                                      {
                                          case DialogInterface.BUTTON_POSITIVE:
                                          {
                                              Intent intent =
                                                      new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                              // Opens the system write-settings page for this
                                              // package with request code 50, which
                                              // onActivityResult checks.
                                              intent.setData(Uri.parse("package:com.seltatix.indiafmradios"));
                                              startActivityForResult(intent, 50);
                                              break;
                                          }

                                          case DialogInterface.BUTTON_NEGATIVE:
                                          default:
                                          {
                                              pendingRequestCode = -1;
                                              pendingItemIndex = -1;
                                              break;
                                          }
                                      }
                                  }
                              },
                              new DialogInterface.OnCancelListener()
                              {
                                  @Override
                                  public void onCancel(DialogInterface dialogInterface)
                                  {
                                      pendingRequestCode = -1;
                                      pendingItemIndex = -1;
                                  }
                              }
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            // If the grant was given, the stored request continues with the storage permission
            // check; otherwise it is dropped.
            if (canWriteSettings())
            {
                if ((pendingRequestCode != -1) && (pendingItemIndex != -1))
                    checkStoragePermission(pendingRequestCode, pendingItemIndex);
            }
            else  // User didn't grant the necessary permission
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void startSetRingtone(int i, int t)
    {
        // Setting a sound needs mounted external storage, a list, a valid row and an item that is
        // not a live stream, each failing case showing its own toast.
        if (isStorageMounted())
        {
            Playlist servicePlaylist = playlist;
            if (servicePlaylist != null)
            {
                AudioItem item = (servicePlaylist.isValidIndex(i))
                        ? servicePlaylist.getItem(i) : null;

                if (item != null)
                {
                    if (item.type.isLiveStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(t)),
                                Toast.LENGTH_LONG).show();
                    else
                    {
                        // A ringtone is refused on a device without telephony; notification and
                        // alarm sounds are still allowed.
                        if (!hasTelephony() && (t == RingtoneManager.TYPE_RINGTONE))
                        {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }

                        // The service receives the item, the list's folder and the RingtoneManager
                        // type; its outcome comes back as broadcasts to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_FOLDER", servicePlaylist.folder);
                        intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_TYPE", t);
                        startService(intent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(t)), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        boolean granted;

        switch (requestCode)
        {
            case 1:
            {
                // Codes 1, 2 and 3 start the matching sound type on grant, using the row stored by
                // checkStoragePermission; a denial or empty result does nothing.
                granted = ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED));
                if (granted)
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case 2:
            {
                granted = ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED));
                if (granted)
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case 3:
            {
                granted = ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED));
                if (granted)
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending pair is cleared whatever the result, so a later unrelated result cannot
        // replay it.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {}
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts about another list are ignored, so this screen reacts only while the
            // service plays its own list.
            if (! isCurrentPlaylistPlaying())
                return;

            if ("com.seltatix.indiafmradios.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.seltatix.indiafmradios.extra.STATE");
                int type = intent.getIntExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws for null or
                // any other name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState)
                {
                    // Preparing shows pause early, stops the blink and resets progress while the
                    // track loads.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseVisibility(true);

                        resetBlinker();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // The seek bar is looked up again because onStop may have nulled it.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        updatePlayPauseVisibility(false);
                        resetBlinker();
                        // A stop clears the title unless it already shows no_track.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        // Playing goes through the full refresh, which also restarts the progress
                        // ticker.
                        updatePlaybackUi();

                        updatePlayPauseVisibility(true);

                        resetBlinker();
                        break;

                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (blinker != null)
                            blinker.start();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so their markers match.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.seltatix.indiafmradios.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are dropped while no seek bar is cached; SEEK_POSITION defaults
                // to 0.
                if (seekBar != null)
                {
                    int pos = intent.getIntExtra("com.seltatix.indiafmradios.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            }
            else if ("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String newText = intent.getStringExtra("com.seltatix.indiafmradios.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, new text is blanked
                // unless the current status is no_track; for example status "Song" with a stopped
                // service and new text "Song" gives "".
                if ((newText == null) || (newText.length() == 0))
                    newText = getString(R.string.no_track);
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        newText = "";

                setTrackTitle(newText);
            }
            else if ("com.seltatix.indiafmradios.broadcast.TRACK_CHANGED".equals(action))
            {}
            else if ("com.seltatix.indiafmradios.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.seltatix.indiafmradios.extra.ERROR_MESSAGE");
                // The error message is shown in the title bar; since it is not no_track,
                // updatePlaybackUi keeps it while the title view stays cached.
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if ("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET".equals(action))
            {}
            else if ("com.seltatix.indiafmradios.SetRingtoneService.ERROR".equals(action))
            {}
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, final Intent intent)
        {
            String action = intent.getAction();

            if ("com.seltatix.indiafmradios.Audio100919.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the local list is replaced: the service is synced only when it
                // exists and its list is null or matches the old local list.
                boolean syncAudioService = true;
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                        !audioService.getPlaylist().matches(playlist)))
                    syncAudioService = false;

                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                // The loaded list arrives through the manager's static field, and the effective
                // modes read above are imposed on it.
                Playlist loadedPlaylist = Audio100919_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // break sync leaves a service holding an unrelated list untouched.
                    sync: {
                        Playlist savePlaylist = playlist;

                        if ((audioService != null) && (savePlaylist != null))
                        {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (servicePlaylist != null)
                            {
                                Playlist.checkState();

                                // When the service holds another list object that is sameAs the
                                // loaded one, the current position is carried over. The service's
                                // own current index is kept if it still points at the item being
                                // played. Otherwise the playing item is looked up in the loaded
                                // list, first as an item and then by its uri. A lookup that finds
                                // nothing (-1) leaves the loaded list's current index as it is.
                                if (servicePlaylist != savePlaylist)
                                {
                                    if (!servicePlaylist.matches(savePlaylist))
                                        break sync;

                                    int restoreIndex = servicePlaylist.getCurrentIndex();
                                    if ((restoreIndex == -1) ||
                                            !AudioItem.areSame(servicePlaylist.getItem(restoreIndex),
                                                    audioService.getCurrentItem()))
                                    {
                                        AudioItem item = audioService.getCurrentItem();
                                        if (item != null)
                                        {
                                            restoreIndex = savePlaylist.indexOf(item);
                                            if (restoreIndex == -1)
                                                restoreIndex = savePlaylist.indexOfUrl(item.uri);
                                        }
                                        else
                                            restoreIndex = -1;
                                    }
                                    if (savePlaylist.isValidIndex(restoreIndex))
                                        savePlaylist.setCurrentIndex(restoreIndex);
                                }

                                // The loaded list takes over the service's playback state.
                                savePlaylist.playerState = audioService.getState();
                            }

                            // The service gets the loaded list whenever it had no list, the same
                            // object, or a matching one.
                            audioService.setPlaylist(savePlaylist);
                            audioService.startIndex = 0;
                        }
                    }

                    refreshPlaylistView();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());

                    // The loaded list, with its new modes and position, is written back to the
                    // file.
                    savePlaylist();

                    if (syncAudioService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // After the swap the controls are refreshed, and a service paused on this list
                    // makes the time blink.
                    updatePlaybackUi();
                    if ((audioService != null) && isCurrentPlaylistPlaying())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            }
            else if ("com.seltatix.indiafmradios.Audio100919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else if ("com.seltatix.indiafmradios.Audio100919.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Handled like a loaded list, except that the expansion already saved the file and
                // the playback controls are not refreshed here.
                boolean syncAudioService = true;
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                        !audioService.getPlaylist().matches(playlist)))
                    syncAudioService = false;

                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                Playlist loadedPlaylist = Audio100919_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    sync: {
                        Playlist savePlaylist = playlist;

                        if ((audioService != null) && (savePlaylist != null))
                        {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (servicePlaylist != null)
                            {
                                Playlist.checkState();

                                if (servicePlaylist != savePlaylist)
                                {
                                    if (!servicePlaylist.matches(savePlaylist))
                                        break sync;

                                    int restoreIndex = servicePlaylist.getCurrentIndex();
                                    if ((restoreIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(restoreIndex), audioService.getCurrentItem()))
                                    {
                                        AudioItem item = audioService.getCurrentItem();
                                        if (item != null)
                                        {
                                            restoreIndex = savePlaylist.indexOf(item);
                                            if (restoreIndex == -1) restoreIndex = savePlaylist.indexOfUrl(item.uri);
                                        }
                                        else
                                            restoreIndex = -1;
                                    }
                                    if (savePlaylist.isValidIndex(restoreIndex))
                                        savePlaylist.setCurrentIndex(restoreIndex);
                                }

                                savePlaylist.playerState = audioService.getState();
                            }

                            audioService.setPlaylist(savePlaylist);
                            audioService.startIndex = 0;
                        }
                    }

                    refreshPlaylistView();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());

                    if (syncAudioService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Progress is hidden even when the manager had no list to hand over.
                hideRefreshAction();
            }
            else if ("com.seltatix.indiafmradios.Audio100919.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {}
            else if ("com.seltatix.indiafmradios.Audio100919.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra names a PlaylistStatus; only ERROR_EXPANDING needs action,
                // hiding the refresh progress.
                String errorString = intent.getStringExtra("com.seltatix.indiafmradios.PlaylistManager.extra.STATUS");
                if (errorString != null)
                {
                    PlaylistStatus errorType = PlaylistStatus.valueOf(errorString);
                    switch (errorType)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
}
