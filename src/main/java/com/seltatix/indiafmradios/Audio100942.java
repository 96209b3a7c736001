/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * controls playback by binding to AudioService and sending it action intents through startService.
 * onStart binds AudioService and AudioCacheService and registers local broadcast receivers for
 * playback, ringtone and playlist-manager events; onStop undoes each of these and drops cached
 * views, so the two must stay paired. The playlist comes either straight from string-array
 * resources or, when expandable, from Audio100942_PlaylistManager, which loads, expands and saves
 * a JSON file and answers with broadcasts that replace the playlist field and re-sync it with the
 * service. Shuffle and repeat modes live in a named SharedPreferences file, and context-menu
 * choices drive caching, a track info dialog and setting a track as ringtone, notification or
 * alarm sound behind permission checks.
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

public class Audio100942 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so all instances share one helper; in this class it is used only by
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper sharedHelper = new AndromoActivity.ActivityHelper();
    private static boolean enabledByDefault = true;
    /**
     * Mirrors the last text given to setTrackTitleText, even when the title view is missing, so it
     * can be saved under "StatusText" and compared against the no_track placeholder by the
     * receivers and updatePlayerUi.
     */
    private String statusText;
    /**
     * Set true when the activity hands over a non-configuration instance and reset to false in
     * every onPause.
     */
    private boolean retainingInstance;
    /**
     * Non-null only between onStart and onStop; onStart registers a new receiver only when this is
     * null, and onStop unregisters it and sets it back to null.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only in
     * that case and removes it otherwise.
     */
    private boolean refreshNeeded;
    /**
     * True when the playlist is owned by Audio100942_PlaylistManager; then onStop saves it and
     * onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item, so show/hideRefreshProgress must cope
     * with a menu that is not built yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before the menu existed;
     * onCreateOptionsMenu replays it once refreshMenuItem is set.
     */
    private boolean progressWhenReady;

    /**
     * The list shown on screen; it may be replaced by the service's own instance when they match,
     * or by one the playlist manager loads.
     */
    private Playlist playlist;
    /**
     * True on a fresh launch not coming from the notification; refreshPlaylistView or
     * onServiceConnected plays track 0 once and then clears it.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the "AutoPlayTrack" extra; -1 means none, and any value at or above 0 wins
     * over autoPlayPending.
     */
    private int autoPlayTrack = -1;

    /**
     * Created once in showToast and reused, so each new message replaces the text of the same
     * toast.
     */
    private Toast infoToast = null;
    private TrackInfoTask ringtoneTask;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and track index kept across the
     * permission dialogs and system screens; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    /**
     * These flags gate both the context menu entries and their handlers; only sharing starts
     * enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * -1 until onCreate resolves it through AppInfo.getAppNameId; used to put the app name into
     * share text.
     */
    int appNameId = -1;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set from the toolbar swatch and painted behind the music controls.
     */
    private int backgroundColor;
    /**
     * Starting tint for the controls until applyToolbarColors replaces it with a theme or swatch
     * colour.
     */
    private int accentColor = -536870913;
    /**
     * Tint for indicators in their off state; applyToolbarColors derives it from accentColor and
     * the toolbar theme's secondary colour.
     */
    private int shuffleOffColor = -536870913;
    private boolean shareMenuVisible = true;
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Flipped on every tick of blinkTimer to alternate the current-time view between visible and
     * invisible.
     */
    private boolean timeBlinkVisible = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * True only between onServiceConnected and either unbinding in onStop or
     * onServiceDisconnected.
     */
    private boolean audioBound = false;
    private LocalBroadcastManager broadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private View trackInfoView;
    /**
     * True while the track info dialog (id 2) is open; saved across recreation so the dialog
     * content and scroll position come back.
     */
    boolean showingTrackInfo;

    /**
     * Content of the track info dialog, kept in fields rather than in views so onSaveInstanceState
     * can store it and onPrepareDialog can refill a recreated dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null means a lookup is running and, after recreation,
     * makes onCreate pass a maximum age of 0 to loadPlaylist.
     */
    AudioItem pendingTrack;
    /**
     * Running lookup task; cancelling the progress dialog or destroying the activity cancels it.
     */
    TrackInfoTask pendingTask;
    /**
     * Volatile, so a write made on one thread is seen by reads on another; isNewBadHtml compares
     * track uris against it.
     */
    volatile String lastBadHtml;
    /**
     * Cancelled and cleared in onStop so its results do not reach a stopped screen.
     */
    private CacheSyncTask syncTask;
    /**
     * True only while AudioCacheService is connected; cacheService is the instance taken from its
     * binder.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * Looked up lazily and cached, because updatePlayPauseButtons toggles their visibility many
     * times.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Ticks the shuffle and repeat submenu entries that match the current modes each time the menu
     * is about to show, so a mode changed by the indicator buttons is reflected the next time the
     * menu opens. A missing item or submenu is skipped.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu subMenu;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Only SEQUENTIAL maps to the off entry; any other shuffle mode checks the on
                // entry.
                int childItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem childItem = subMenu.findItem(childItemId);

                if (childItem != null) {
                    childItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Starts at the off entry so a mode outside the three cases still ticks an entry.
                int childItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        childItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        childItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        childItemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem childItem = subMenu.findItem(childItemId);
                if (childItem != null) {
                    childItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reports "Audio" as this screen's type; the same literal is the category of the
     * Analytics.logEvent calls below.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Parent class names are read from the activity_000_classes string array on each call.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Restart only matters for an expandable playlist, whose content belongs to
     * Audio100942_PlaylistManager and may have changed while this screen was stopped.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            // readStatus reports what the manager last did: EXPANDED leads to a fresh
            // expand-and-save, SAVED reloads the file with a maximum age of 86400000 ms (24
            // hours), and any other status leaves the current playlist in place.
            PlaylistStatus refreshStatus = Audio100942_PlaylistManager.readStatus(this);
            if (refreshStatus == PlaylistStatus.EXPANDED) {
                // Expand and save the playlist
                expandPlaylist();
            } else if (refreshStatus == PlaylistStatus.SAVED) {
                // Load the playlist
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reachability of the parent screen is decided by the static sharedHelper with the "material"
     * argument.
     */
    @Override
    protected boolean isParentReachable() {
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio100942_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Connects this screen to the audio and cache services and subscribes to their broadcasts;
     * every step here has a matching undo in onStop, and each is guarded so a repeated onStart
     * does not bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read again on each start so a preference changed while the screen was stopped takes
        // effect; the intents below send a fixed PLAYER_TYPE of 0.
        playerType = PodcastPreferences.getPlayerType(this);

        // audioBound turns true only in onServiceConnected, so bindRequested stops a second
        // bindService call while the first connection is still pending. onStop clears both after
        // unbinding.
        if (!audioBound && !bindRequested) {
            bindRequested = true;

            final Intent startAudioServiceIntent =
                    new Intent("com.seltatix.indiafmradios.audio.action.START", null, this, AudioService.class);
            startAudioServiceIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);

            // BIND_AUTO_CREATE creates the service if it is not running; the binder arrives later
            // in audioConnection.onServiceConnected, not during this call.
            bindService(startAudioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // cacheBound is set only when the connection arrives, and cacheConnection then sets the
        // cache file names.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Playback broadcasts come through LocalBroadcastManager, so only senders in this process
        // reach the receiver. A new receiver is made only when onStop has cleared the old one.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.seltatix.indiafmradios.broadcast.STATE_CHANGED");

            filter.addAction("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.seltatix.indiafmradios.broadcast.POSITION_CHANGED");
            filter.addAction("com.seltatix.indiafmradios.broadcast.TRACK_CHANGED");
            filter.addAction("com.seltatix.indiafmradios.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Receives the two result actions of SetRingtoneService started by setTrackAsSound.
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.seltatix.indiafmradios.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Listens for every outcome of LOAD, SAVE and EXPAND requests sent to
        // Audio100942_PlaylistManager.
        if (playlistReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.seltatix.indiafmradios.Audio100942.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.seltatix.indiafmradios.Audio100942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.seltatix.indiafmradios.Audio100942.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.seltatix.indiafmradios.Audio100942.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.seltatix.indiafmradios.Audio100942.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Draws the controls from whatever audioService holds now; onServiceConnected calls this
        // again once a new binding completes.
        updatePlayerUi();
    }

    /**
     * Tears down in step with onStart: saves the playlist, stops background work, unbinds both
     * services and unregisters all three receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skips the save while the manager is already writing the file, so two SAVE requests do
        // not overlap.
        if (playlistExpandable && !Audio100942_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // bindRequested is reset with audioBound so the next onStart binds again; audioService
        // itself stays set.
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Each receiver field goes back to null, which is what lets onStart register a fresh one.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these views makes the setters and updatePlayerUi look them up again; a null
        // trackTitleView also lets updatePlayerUi take the title from the service.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * so onCreateOptionsMenu can apply it once the item is available.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Clears the deferred request in both cases, so a hide issued before the menu exists also
     * cancels an earlier show.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Builds the controls and the list, restores saved dialog and refresh state, decides whether
     * the playlist comes from the manager or from resources, and sets up auto-play for a fresh
     * launch. The audio service is not bound yet on a new instance, so playback decisions that
     * need it wait for onServiceConnected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the BroadcastManager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio100942_activity_title);

        // Inflate the music controls and set click handlers
        final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The music controls live in a ViewStub; NO_ID leaves the inflated root with the id from
        // its own layout instead of one assigned by the stub.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(ViewStub.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Cached here and reused by updatePlayPauseButtons; both clicks route to onClick.
        if (playButton == null) {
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

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; this method and many later ones use recyclerView
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use a linear layout manager
        recyclerView.setHasFixedSize(true);

        // A vertical linear layout; saveListState and restoreListPosition read and set its first
        // visible position.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; -1 marks it as not looked up yet.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // Becomes true when a track info lookup was running before recreation; it forces a maximum
        // playlist age of 0 below.
        boolean retrievingTrackInfo = false;
        // Keys here must match the ones written in onSaveInstanceState, including the
        // "LastBad7Html" spelling.
        if (savedInstanceState != null) {
            // we are being restored: put views in correct state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            retrievingTrackInfo = (pendingTrack != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Missing when the dialog was closed at save time, so the default 0 starts any
            // reopened dialog at its top.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Repaints the title straight away so the restored screen does not flash the
            // placeholder.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            // Restored flags feed onCreateOptionsMenu, which decides whether the refresh item
            // exists and whether to show progress on it.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Intent extras are read only on a fresh launch; after recreation the saved state rules
        // and auto-play stays off.
        boolean previouslyPlayed = false;
        final Intent intent = getIntent();
        // "fromNotification" marks a return to audio that is already playing, which must not be
        // restarted.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            previouslyPlayed = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a fresh launch without extras gives autoPlayTrack -1 and autoPlayPending true,
        // so track 0 starts once the service connects; a launch from the notification gives
        // autoPlayPending false.
        autoPlayPending = (savedInstanceState == null) && !previouslyPlayed;

        // When the manager is idle this screen decides how to obtain the playlist; when it is
        // busy, its broadcast will deliver one.
        if (!Audio100942_PlaylistManager.isLoading(this)) {
            // The playlist manager is not running
            // Check if the local playlist is available and is expandable
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio100942_track_types, R.array.Audio100942_track_files);

            // An expandable playlist is loaded asynchronously; the PLAYLIST_LOADED or
            // PLAYLIST_NOT_LOADED broadcast finishes the job in playlistReceiver.
            if (playlistExpandable) {
                // Load the playlist file and create the initial list
                refreshNeeded = true;

                // A running lookup or an open track info dialog passes 0 instead of 86400000 (24
                // hours) as the maximum age of the saved playlist file.
                final long maxAgeMillis =
                        (!retrievingTrackInfo && !showingTrackInfo) ?
                                86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                // Fall back to a static playlist
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The same id that expandPlaylist uses, so both ways of building this playlist
                // produce lists with one identity.
                builder.id = "Audio100942/playlist_49";
                // The four string arrays are read in parallel, one entry per track.
                final Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this,
                        R.array.Audio100942_track_files,
                        R.array.Audio100942_track_titles,
                        R.array.Audio100942_track_descriptions,
                        R.array.Audio100942_track_types);
                // Modes come from the saved preferences so a rebuilt list keeps the user's shuffle
                // and repeat choices.
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();

                // Built synchronously, so the list can be shown in this same call.
                playlist = resourceBuilder.build();

                // Set/reset the list in the list view
                refreshPlaylistView();
            }
        } else {
            // The playlist manager is running
            if (savedInstanceState == null) {
                // On a fresh start the expandable flag is computed here; after recreation it
                // already came from the bundle.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio100942_track_types, R.array.Audio100942_track_files);
                refreshNeeded = playlistExpandable;
            }

            // An expand already in progress gets its progress indicator back after recreation.
            if (Audio100942_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);

        // The rotation is read once per creation, so a rotation change that recreates the activity
        // is captured again.
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the tint from the toolbar theme until a swatch
        // arrives.
        applyToolbarColors(-1);
    }

    /**
     * Called when a colour swatch for the toolbar is ready; -1 in accentColor means none, which
     * leaves the music controls background unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int accentColor, int darkColor) {
        if (accentColor != -1) {
            backgroundColor = accentColor;

            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(backgroundColor);
            }
        }
        applyToolbarColors(darkColor);
    }

    /**
     * Chooses the tint for every control and paints them. With darkColor -1 the toolbar theme's
     * text colour is used, and if no toolbar theme resolves accentColor keeps its earlier value.
     */
    private void applyToolbarColors(int darkColor) {
        if (darkColor == -1) {
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                darkColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
                this.accentColor = darkColor;
            }
        } else {
            this.accentColor = darkColor;
        }

        // Off-state indicators default to accentColor, then switch to the theme's secondary colour
        // when a toolbar theme exists.
        shuffleOffColor = this.accentColor;

        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            shuffleOffColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarTheme), this.accentColor);
        }

        // Each control is looked up by id and skipped when absent, so layouts without some
        // controls still work.
        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.accentColor);
        }
        final TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.accentColor);
        }
        final ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIndicator =
                (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(shuffleOffColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIndicator =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(shuffleOffColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.accentColor);
        }
    }

    /**
     * Builds the toolbar menu from the flags set in onCreate and restore: share is shown or
     * removed, and the refresh item is kept only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced to always show as an icon in the toolbar.
        if (shareMenuVisible) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keeping a reference lets show/hideRefreshProgress expand or collapse this item later; a
        // show requested earlier is applied now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            // Clearing the reference stops the progress helpers from touching a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the base class's three-argument overload with the inflater and menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Handles toolbar and overflow menu choices; an item not consumed here falls through to
     * super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean menuConsumed = false;

        switch (item.getItemId()) {
            // Always shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                menuConsumed = true;
                break;

            // These two leave menuConsumed false, so after changing the mode the item also reaches
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat choices are acted on only when a playlist exists; otherwise they fall through
            // to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    menuConsumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    menuConsumed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    menuConsumed = true;
                }
                break;

            // Share text prefers the service's now-playing data, then the list's current item,
            // then the app name.
            case R.id.share: {
                String playingText = "";
                // Example: now-playing text "Song A" and a shareable item with uri "u" give the
                // listening_to text for "Song A", a space, then "u"; the no_track placeholder is
                // never quoted.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        playingText = getString(R.string.listening_to, nowPlayingText);
                    }

                    // Only shareable items add their uri; the space is added only when text is
                    // already there.
                    AudioItem nowPlayingTrack = audioService.getCurrentItem();
                    if (nowPlayingTrack != null && nowPlayingTrack.isShareable()) {
                        if (playingText.length() > 0) {
                            playingText += " ";
                        }
                        String shoutcastText = nowPlayingTrack.uri;
                        playingText += shoutcastText;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    final AudioItem currentAudioItem = playlist.getCurrentItem();
                    playingText = buildListeningText(currentAudioItem);
                }

                // Falls back to the listening_to text built from the app name.
                if (playingText.length() == 0) {
                    playingText =
                            getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, playingText);
                startActivity(shareIntent);

                menuConsumed = true;
                break;
            }

            // The list position is saved before the reload replaces the list; the expanded list
            // arrives later through PLAYLIST_EXPANDED.
            case R.id.refresh:
                saveListState();

                // Expand and save the playlist
                expandPlaylist();

                logPlayEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio100942");

                menuConsumed = true;
                break;

            // Stop is sent as an intent to the bound service's class with its own stop action.
            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent =
                            new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(stopIntent);
                }
                menuConsumed = true;
                break;
        }

        // Anything not consumed falls back to the base class.
        return menuConsumed || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position, player state and current track on every pause, so they survive
     * even if the process is killed afterwards.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is handing over an instance across a configuration change; the value
     * itself comes from the base class.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the track info dialog content and the refresh and title state that onCreate reads
     * back; pendingTrack is stored only when a lookup is running, so its absence means none.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog view only while it is showing;
        // otherwise the key is left out and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // These three flags let onCreate rebuild the menu and progress state without asking the
        // manager again.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Handles the transport and mode buttons. Play and pause go through the service, while
     * previous and next act on the service only when it is playing this screen's playlist and
     * otherwise move the local cursor.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            // Play always hands this playlist to the service first, so pressing play switches the
            // service away from any other list it held.
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play the playlist
                    audioService.setPlaylist(playlist);
                    // startIndex is reset before the PLAY intent is sent, as every play path in
                    // this class does.
                    audioService.startIndex = 0;

                    // Start the audio service
                    final Intent playIntent =
                            new Intent(audioService.getPlayAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    // The list's current index picks the track; with no playlist index 0 is sent.
                    playIntent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX",
                            ((playlist != null) ? playlist.getCurrentIndex() : 0));
                    playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    logPlayEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio100942");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause the playlist
                    final Intent pauseIntent =
                            new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    // Stop the service
                    final Intent stopIntent =
                            new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // With the service playing this playlist, the service moves; otherwise only the
                // displayed list cursor moves and the rows are redrawn.
                if (isPlayingPlaylist()) {
                    // Go to the previous track
                    final Intent prevIntent =
                            new Intent(audioService.getPrevAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    // Go to the previous track in the playlist
                    playlist.previous();
                    // notifyDataSetChanged redraws every row, which also moves the current-track
                    // highlight.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // No playlist
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    // Go to the next track
                    final Intent nextIntent =
                            new Intent(audioService.getNextAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    // Go to the next track in the playlist
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    // Same as previous, with the advance marked as MANUAL.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // No playlist
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                final Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Builds a per-track context menu. The item id of every entry is the track index and the group
     * id names the action, which is how onContextItemSelected decodes the choice.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemId) {
        // No menu for an index outside the playlist, so the handler never sees an invalid track
        // from here.
        if (playlist == null || !playlist.isValidIndex(itemId)) {
            return;
        }

        final AudioItem item = playlist.getItem(itemId);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            // Group 6 opens the track info dialog; it is offered only when the item itself exists.
            menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Group 1 (ringtone) also needs telephony, while groups 2, 3 and 4 need only their feature
        // flag.
        if (ringtoneEnabled && isPhoneCapable()) {
            menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, itemId, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Decodes a context menu choice: the item id is the track index and the group id selects the
     * action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // -1 means no track index, so the base class handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1, 2, 3, 4 and 6 are the ones onCreateItemContextMenu adds; the other cases
        // handle further group ids.
        final int groupId = item.getGroupId();

        switch (groupId) {
            // Group 18 rewinds: the service's current track seeks to 0 when this is that track,
            // and the cached progress of the item is reset in any case when the cache service is
            // bound.
            case 18:
                if (audioService != null && playlist != null) {
                    final boolean isCurrent =
                            playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    boolean refreshView = false;

                    // A track counts as current only when the service holds a matching playlist
                    // and this index is its current one.
                    if (isCurrent) {
                        // Rewind the current track
                        audioService.startIndex = 0;
                        audioService.setPlayOnStart(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        refreshView = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        refreshView = true;
                    }

                    if (refreshView) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Play this item
            case 14:
            case 15:
                // Groups 14 and 15 both play the chosen track immediately.
                playTrackAt(itemId);

                logPlayEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio100942");
                break;

            // Download this item and play it when it is cached
            case 11: {
                if (playlist != null) {
                    final AudioItem selectedTrack = playlist.getItem(itemId);
                    // Group 11 downloads and then plays; live streams and items that cannot be
                    // cached are ignored without a message.
                    if (selectedTrack != null && selectedTrack.isCacheable() && !selectedTrack.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator; intents
                        // that differ only in extras would otherwise map to the same PendingIntent
                        // and overwrite each other's track index.
                        final int playPendingIntentId = IdGenerator.next();
                        final Playlist selectedPlaylist = playlist;
                        final String selectedTitle = selectedTrack.title;
                        final Intent playIntent = new Intent("com.seltatix.indiafmradios.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);

                        playIntent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);

                        if (selectedPlaylist != null) {
                            playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_ID", selectedPlaylist.id);
                        }

                        // The play intent carries the playlist id, the manager's prefs name and a
                        // PendingIntent for loading the saved playlist file, so whoever fires it
                        // can restore the right list.
                        playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio100942_PlaylistManager.getPrefsName());

                        if (selectedTitle != null && !selectedTitle.isEmpty()) {
                            playIntent.putExtra("com.seltatix.indiafmradios.extra.TITLE", selectedTitle);
                        }

                        // The load intent is wrapped in its own PendingIntent with another fresh
                        // request code.
                        final Intent autoSaveIntent =
                                Audio100942_PlaylistManager.createLoadIntent(this, "Audio100942_playlist.json");
                        playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        IdGenerator.next(),
                                        autoSaveIntent,
                                        0));

                        // Flag 0 wraps the play intent as a service PendingIntent that the cache
                        // fires when the download completes.
                        final PendingIntent playPendingIntent =
                                PendingIntent.getService(this,
                                        playPendingIntentId,
                                        playIntent,
                                        0);

                        if (playPendingIntent != null) {
                            // With a bound cache service the download is requested directly;
                            // otherwise the DOWNLOAD intent carries the same uri, autoplay flag
                            // and play intent as extras.
                            if (cacheService != null) {
                                cacheService.download(selectedTrack.uri,
                                        false,
                                        true,
                                        playPendingIntent);
                            } else {
                                final Intent cacheIntent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI",
                                        selectedTrack.uri);
                                cacheIntent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY",
                                        true);
                                cacheIntent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(cacheIntent);
                            }

                            logPlayEvent();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio100942");
                        } else {
                            // A null PendingIntent is reported as being unable to start the audio
                            // service.
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Download this item
            case 12: {
                if (playlist != null) {
                    final AudioItem selectedTrack = playlist.getItem(itemId);
                    // Group 12 downloads only, with AUTOPLAY false on the intent path; live
                    // streams and items that cannot be cached are skipped.
                    if (selectedTrack != null && selectedTrack.isCacheable() && !selectedTrack.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.requestDownload(selectedTrack.uri);
                        } else {
                            final Intent cacheIntent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI",
                                    selectedTrack.uri);
                            cacheIntent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY",
                                    false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }

            // Group 13 cancels a download, and only through a bound cache service; there is no
            // intent fallback.
            case 13:
                if (playlist != null && cacheService != null) {
                    final AudioItem selectedTrack = playlist.getItem(itemId);
                    if (selectedTrack != null) {
                        cacheService.cancelDownload(selectedTrack.uri);
                    }
                }
                break;

            // Delete this item
            case 19:
                if (playlist != null) {
                    final AudioItem selectedTrack = playlist.getItem(itemId);
                    if (selectedTrack != null) {
                        // Deleting the cached copy goes through the bound service when available,
                        // otherwise through a DELETE intent to AudioCacheService.
                        if (cacheService != null) {
                            cacheService.deleteCached(selectedTrack.uri);
                        } else {
                            final Intent deleteIntent =
                                    new Intent("com.seltatix.indiafmradios.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            deleteIntent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI",
                                    selectedTrack.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            // Group 17 stops, and only when the track is the service's current one in a matching
            // playlist.
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        // Stop this item on the playlist
                        audioService.startIndex = 0;
                        audioService.setPlayOnStart(false);
                        final Intent stopIntent =
                                new Intent(audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            // Group 16 pauses under the same current-track condition as stop.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        // Pause this item on the playlist
                        audioService.startIndex = 0;
                        audioService.setPlayOnStart(false);
                        final Intent pauseIntent =
                                new Intent(audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            // The track is remembered before showDialog(3), because onPrepareDialog starts the
            // lookup from pendingTrack.
            case 6:
                if (playlist != null) {
                    final AudioItem selectedAudioItem = playlist.getItem(itemId);
                    if (selectedAudioItem != null) {
                        pendingTrack = selectedAudioItem;
                        showDialog(3);
                    }
                }
                break;

            // Groups 1 to 3 set the track as ringtone, notification or alarm sound; the group id
            // is reused as the permission request code.
            case 1:
                if (ringtoneEnabled) {
                    // From Android M a WRITE_SETTINGS grant is needed first; without it the user
                    // is sent to the system screen and onActivityResult resumes with the storage
                    // step.
                    if (canWriteSettings()) {
                        applySoundWithPermission(1, itemId);
                    } else {
                        applySoundAfterSettingsPermission(1, itemId);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(2, itemId);
                    } else {
                        applySoundAfterSettingsPermission(2, itemId);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(3, itemId);
                    } else {
                        applySoundAfterSettingsPermission(3, itemId);
                    }
                }
                break;

            // Group 4 shares one track's description; a missing playlist or item produces a toast
            // instead of a share sheet.
            case 4:
                if (shareEnabled) {
                    int errorId = 0;
                    Intent shareIntent = null;

                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(itemId);

                        if (selectedItem != null) {
                            String playingText = buildListeningText(selectedItem);
                            if (playingText.length() == 0) {
                                playingText =
                                        getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, playingText);
                        } else {
                            errorId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorId = R.string.error_no_playlist;
                    }

                    // An error takes priority over sharing, so at most one of the two happens.
                    if (errorId != 0) {
                        Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                    } else if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Unknown group ids go to the base class; every handled case returns true even when
            // its conditions skipped the action.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * A row tap plays that row's track; negative ids are ignored.
     */
    @Override
    public final void onItemClick(int itemId) {
        if (itemId >= 0) {
            playTrackAt(itemId);

            logPlayEvent();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio100942");
        }
    }

    /**
     * Builds the share text for one track. The title is followed by any of artist, album and year
     * in parentheses, then the uri for shareable items; with no title only the uri is used, and
     * the result is always passed through the listening_to string.
     */
    private String buildListeningText(AudioItem item) {
        String listeningText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                // Append the available details in parentheses
                if (hasArtist || hasAlbum || hasYear) {
                    // Examples: artist "A", year "1999" and no album give "T (A, 1999)"; album "B"
                    // and year "1999" without artist give "T (B, 1999)"; year alone gives "T
                    // (1999)".
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // A shareable item adds a space and its uri after the title.
                listeningText = item.isShareable()
                        ? (title.length() > 0 ? title + " " : title) + item.uri
                        : title;
            } else {
                // An untitled item falls back to its uri; with no uri either the text stays empty.
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    listeningText = item.uri;
                }
            }
        }
        // Wrapped even when empty, so callers always receive the formatted listening_to string.
        return getString(R.string.listening_to, listeningText);
    }

    /**
     * Sets the track as a system sound once WRITE_EXTERNAL_STORAGE is granted. The request code
     * (1, 2 or 3) and track are stored first, because a grant finishes later in
     * onRequestPermissionsResult, which reads them back.
     */
    private void applySoundWithPermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        // Not granted yet: either explain first, when the platform says a rationale should be
        // shown, or ask directly.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored pendingRequestCode is used as the request
                                        // code, so onRequestPermissionsResult can map it back to
                                        // the sound type.
                                        ActivityCompat.requestPermissions(Audio100942.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    // Declining or any other button drops the pending request, so
                                    // a later grant cannot act on a stale track.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // Dismissing the dialog clears the pending request the same way as the
                            // negative button.
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // pendingItemId was just set to itemId, so the stored track is the one chosen.
                case 1:
                    setTrackAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The request is finished here, so the pending values go back to -1.
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Sends the user to the system screen that grants WRITE_SETTINGS for this package, after a
     * confirmation dialog; the request code and track are stored so onActivityResult can carry on.
     */
    private void applySoundAfterSettingsPermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Settings.ACTION_MANAGE_WRITE_SETTINGS needs a "package:" uri
                                // naming this app to open its own entry.
                                final Intent writeSettingsIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettingsIntent.setData(Uri.parse("package:com.seltatix.indiafmradios"));
                                // Request code 50 is the one onActivityResult checks when the user
                                // returns.
                                startActivityForResult(
                                        writeSettingsIntent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * Finishes a storage permission request for codes 1 to 3 by setting the stored track as the
     * matching sound type; an empty grantResults array counts as a refusal.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
            case 2:
            case 3: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    switch (requestCode) {
                        case 1:
                            setTrackAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                            break;

                        case 2:
                            setTrackAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                            break;

                        case 3:
                            setTrackAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                            break;
                    }
                }
            }
            break;

            // Other request codes belong to the base class.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending values are cleared for every code, including ones passed to super, so each
        // request is answered at most once.
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Returns from the WRITE_SETTINGS screen (code 50). If the grant is now present and a request
     * is still pending, the storage permission step runs next; otherwise the pending request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both values must be set, since a cancelled dialog in between may have reset them
                // to -1.
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    applySoundWithPermission(pendingRequestCode, pendingItemId);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A simple OK/Cancel dialog. Both buttons share one listener, which tells them apart by the
     * which argument; the cancel listener covers dismissal by back or touch outside.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Loads the content ad again into the same layout the first load used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. All of it
     * depends on the seek bar existing and, for the active branch, on the service playing this
     * screen's playlist.
     */
    private void updatePlayerUi() {
        // Looked up on each call because onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The active branch needs the service to hold a playlist matching this one; otherwise
            // everything resets to the idle state.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar range is the track duration, so its progress is a position in
                    // the same units that getPosition returns and seekTo takes.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no view is cached yet, nothing was shown or
                    // the placeholder is showing, so text set by a broadcast is not overwritten.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    // -1 means the position is unknown and shows as 0 and "0:00".
                    final int trackPosition = audioService.getPosition();
                    if (trackPosition != -1) {
                        seekBar.setProgress(trackPosition);
                        setCurrentTimeText(TimeFormatter.format(trackPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    final int trackDuration = audioService.getDuration();
                    setTotalTimeText((trackDuration != -1) ?
                            TimeFormatter.format(trackDuration) : "0:00");

                    // While playing, progressUpdater runs one second later and keeps rescheduling
                    // itself until playback stops.
                    if (audioService.isPlaying()) {
                        final int delayMillis = 1000;
                        seekBar.postDelayed(progressUpdater, delayMillis);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only drags by the user seek; progress set by code reports fromUser false and is
                // ignored. A drag updates the time label even when the service no longer plays
                // this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The listener above is replaced on each call, so only one is attached at a time.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Idle state: disabled bar at 0, play button visible, "0:00" times, the no_track
                // title and no blinking.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                hideTrackBlink();

                // Rows are redrawn so no row stays marked as playing.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows exactly one of play and pause; pause appears only when isPlaying is true and the
     * service is playing this screen's playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPauseButton ?
                View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPauseButton ?
                    View.VISIBLE : View.GONE);
        }
    }

    /**
     * Fills the track info fields from a finished lookup and opens dialog 2. The pending fields
     * are cleared at once so a late cancel of the progress dialog finds nothing to stop; the
     * dialog work is posted to uiHandler, which runs it on the main thread whichever thread calls
     * this.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {
        // Clear the pending request
        pendingTask = null;
        pendingTrack = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Dialog 3 is the progress dialog; removing it also forgets the managed
                    // instance, so the next showDialog(3) creates a new one.
                    removeDialog(3);

                    // Uses the platform line separator to break the Shoutcast lines.
                    final String lineSeparator = System.getProperty("line.separator");

                    String shoutcastInfo = "";
                    // Compared by identity with TrackInfo.empty(), so only a real result adds the
                    // status, listener counts and bitrate.
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        // A non-zero status reads as online, zero as offline.
                        shoutcastInfo = getString(
                                trackInfo.status != 0 ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline);
                        shoutcastInfo += lineSeparator;

                        shoutcastInfo += getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners);
                        shoutcastInfo += lineSeparator;

                        shoutcastInfo += getString(R.string.metadata_peak_listeners,
                                trackInfo.peakListeners);
                        shoutcastInfo += lineSeparator;

                        shoutcastInfo += getString(R.string.metadata_max_listeners,
                                trackInfo.maxListeners);
                        shoutcastInfo += lineSeparator;

                        shoutcastInfo += getString(R.string.metadata_bitrate,
                                trackInfo.bitrate);

                        trackInfoTitle = audioItem.title;
                        // Example: title "Station" and stream song "Tune" give "Station", two line
                        // breaks, then "Tune"; an empty song title leaves just "Station".
                        final String shoutcastStreamSongTitle = trackInfo.getSongTitle();
                        if (shoutcastStreamSongTitle.length() > 0) {
                            trackInfoTitle += lineSeparator + lineSeparator +
                                    shoutcastStreamSongTitle;
                        }
                    } else {
                        trackInfoTitle = audioItem.title;
                    }

                    // Description comes from the playlist item itself rather than the lookup.
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoDescription = audioItem.description;

                    // Artist, album and year are blanked, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    // A fresh result always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) triggers onPrepareDialog, which copies these fields into the
                    // view.
                    showDialog(2);

                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Creates the managed dialogs: 2 is the track info dialog and 3 is the progress dialog shown
     * during a lookup; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll position.
            case 2:
                final LayoutInflater inflater =
                        LayoutInflater.from(this);
                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Closing by OK or cancel both clear showingTrackInfo, which
                                // decides whether the dialog is restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // An indeterminate spinner, since the lookup reports no progress.
            case 3:
                final ProgressDialog progressDialog;

                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner stops the running lookup and forgets the track, so no
                // result dialog follows.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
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
     * Cancels any running lookup before the activity goes away and drops the references to the
     * track and the service.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Fills or restarts a managed dialog each time it is shown. For 2 it copies the stored fields
     * into the view; for 3 it starts the lookup that will later call showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == 2) {
            // Filling needs both the open flag and the inflated view; a dialog shown when the flag
            // is off keeps whatever it displayed before.
            if (showingTrackInfo && trackInfoView != null) {
                // Populate the title
                TextView textView0 = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView0 != null) {
                    textView0.setText(
                            ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                                    trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Populate the artist information
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                View text = trackInfoView.findViewById(R.id.artist_text);
                // Each section shows heading, line and text only when its field is non-empty, and
                // hides all three otherwise; the same pattern repeats for album, year, Shoutcast
                // and description.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        ((TextView) text).setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) {
                        // If it is empty, hide the text view
                        text.setVisibility(View.GONE);
                    }
                }

                // Populate the album information
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        ((TextView) text).setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) {
                        // If it is empty, hide the text view
                        text.setVisibility(View.GONE);
                    }
                }

                // Populate the recording year information
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        ((TextView) text).setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) {
                        // If it is empty, hide the text view
                        text.setVisibility(View.GONE);
                    }
                }

                // Populate the Shoutcast information
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        ((TextView) text).setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) {
                        // If it is empty, hide the text view
                        text.setVisibility(View.GONE);
                    }
                }

                // Populate the description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = trackInfoView.findViewById(R.id.description_text);
                // Only the description branch restores the saved scroll position.
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        ((TextView) text).setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting defers the scroll until the view has been laid out with the
                            // new text.
                            scrollView.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    scrollView.scrollTo(0, trackInfoScrollY);
                                                }
                                            }
                            );
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) {
                        // If it is empty, hide the text view
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == 3) {
            // Dialog 3 starts a lookup for pendingTrack; with no track it removes the dialog and
            // shows an error toast.
            final AudioItem item = pendingTrack;
            if (item != null) {
                // Live streams are queried with StreamInfoTask2 unless this uri equals
                // lastBadHtml, in which case empty info is shown straight away without a request.
                if (item.type.isLiveStream()) {
                    // This is a live stream
                    if (isNewBadHtml(item.uri)) {
                        pendingTrack = item;

                        // The listener keeps a failed page in lastBadHtml (codes -3 and -1)
                        final StreamInfoTask2 streamTask = new StreamInfoTask2(new Audio100942StreamResultListener(this, item));
                        // Stored so cancelling the spinner or destroying the activity can cancel
                        // the task.
                        pendingTask = streamTask;
                        streamTask.execute(item.uri);
                    } else {
                        // We have seen this page before
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    // Files and remote tracks go through the metadata listener instead of the
                    // stream result listener.
                    pendingTrack = item;

                    TrackInfoListener eventHandler = new Audio100942TrackMetadataListener(this, item);

                    // This is a URL - find out if it is local or a server
                    if (item.isAsset()) {
                        // Asset tracks are read from the APK's assets through a file descriptor
                        // rather than a URL.
                        final AssetInfoTask assetTask = new AssetInfoTask(eventHandler);
                        pendingTask = assetTask;
                        try {
                            final String filename =
                                    item.uri;
                            final String assetFolder = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            final String assetFileName = assetFolder != null && !"".equals(assetFolder)
                                    ? assetFolder + "/" + filename : filename;

                            // openFd throws IOException for a missing asset; the catch below
                            // handles that.
                            AssetFileDescriptor afd = getAssets().openFd(assetFileName);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();

                            // Problem opening the file
                            pendingTask = null;
                            // On failure the lookup state is cleared and the spinner removed on
                            // the UI thread with an error toast.
                            pendingTrack = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio100942.this, R.string.error_unable_to_open_file, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Not a live stream
                        // Get the track information from the URL
                        final StreamInfoTask streamTask = new StreamInfoTask(eventHandler);
                        // Remote files go to StreamInfoTask with their uri.
                        pendingTask = streamTask;
                        streamTask.execute(item.uri);
                    }
                }
            } else {
                // No pending track: the spinner is removed and an error shown.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio100942.this, R.string.error_unable_to_get_audio_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; null is never new, and lastBadHtml
     * null makes any non-null uri new.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * The layout must provide the ids looked up in onCreate, including R.id.recycler.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One toast is created lazily and reused, so rapid changes replace its text instead of
            // creating a new toast each time.
            if (infoToast == null) {
                infoToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (infoToast != null) {
                infoToast.setText(message);
                infoToast.show();
            }
        }
    }

    /**
     * Asks SetRingtoneService to apply the track at offset as the given sound type; the outcome
     * comes back as RINGTONE_SET or ERROR broadcasts. Checks run in order: storage mounted,
     * playlist present, valid index, not a live stream, telephony for ringtones.
     */
    private void setTrackAsSound(int offset, int soundType) {
        String errorText = null;
        // External storage must be mounted for the request to be sent.
        if (!isExternalStorageMounted()) {
            errorText = getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType));
        } else {
            if (playlist != null) {
                // An invalid index yields null and the could-not-get-item message.
                final AudioItem selectedItem =
                        playlist.isValidIndex(offset) ? playlist.getItem(offset) : null;

                if (selectedItem != null) {
                    // Live streams have no file to use, so every sound type is refused for them.
                    if (selectedItem.type.isLiveStream()) {
                        errorText = getString(R.string.unable_to_set_live_stream, soundTypeName(soundType));
                    } else if (!isPhoneCapable() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        errorText = getString(R.string.unable_to_set_ringtone_on_wifi);
                    } else {
                        // The item, the playlist's asset folder and the sound type travel in the
                        // intent.
                        Intent ringtoneIntent =
                                new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        ringtoneIntent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(ringtoneIntent);
                    }
                } else {
                    errorText = getString(R.string.error_could_not_get_selected_item);
                }
            } else {
                errorText = getString(R.string.error_no_playlist);
            }
        }

        if (errorText != null) {
            Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looked up lazily and skipped when the layout lacks the view.
     */
    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Starts playback of one track through the service. The index is applied to the list first,
     * then the item is taken from the adapter, so the index must refer to a displayed row.
     */
    private void playTrackAt(int itemId) {
        if (playlist != null) {
            // Moving the cursor first keeps the list highlight in step with what the service will
            // play.
            playlist.setCurrentIndex(itemId);
        }
        // No item at that row or no bound service means nothing is sent.
        final AudioItem playingItem = getPlayingItem(itemId);
        if (playingItem != null && audioService != null) {
            // New track selected - start playing it
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // setPlayOnStart(false) and startIndex 0 are reset before every explicit play request.
            audioService.setPlayOnStart(false);

            final Intent playIntent =
                    new Intent(audioService.getPlayAction(),
                            null,
                            Audio100942.this,
                            audioService.getClass());
            // The PLAY intent names the track by index within the playlist just handed to the
            // service.
            playIntent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", itemId);
            startService(playIntent);

            // A null title view makes updatePlayerUi take the title from the service instead of
            // keeping the old one.
            trackTitleView = null;

            // Without a binding the same intent is used to bind; onServiceConnected then refreshes
            // the UI, so this call stops here.
            if (!audioBound) {
                // Make sure we are bound to the audio service
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            // Update the UI
            updatePlayerUi();
        }
    }

    /**
     * Reads the item through the adapter, which must be a PlaylistAdapter; null when no adapter is
     * set yet.
     */
    AudioItem getPlayingItem(int index) {
        AudioItem nowPlayingItem = null;

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            nowPlayingItem = adapter.getItem(index);
        }

        return nowPlayingItem;
    }

    /**
     * Created with the activity, so it posts to the main thread's looper; track info results are
     * delivered through it.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Each tick flips the current-time label between visible and invisible, giving the blinking
     * time shown while paused; no view means no change.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView == null) {
                return;
            }

            if (timeBlinkVisible) {
                currentTimeView.setVisibility(View.VISIBLE);
            } else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }
            timeBlinkVisible = !timeBlinkVisible;
        }
    });

    /**
     * Started on pause; hideTrackBlink stops it and makes the time visible again.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Looked up lazily; the blink runnable and hideTrackBlink also depend on this field.
     */
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Resets the seek bar and time label to 0, looking the bar up again if onStop cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Builds the string "audio_event" from the type name and changes no state.
     */
    private static String logPlayEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for error messages.
     */
    private String soundTypeName(int type) {
        int resId = -1;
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

            // Only the three types sent by setTrackAsSound reach this; any other value throws
            // IllegalArgumentException.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Records the text first so it is kept and saved even while the title view is missing.
     */
    private void setTrackTitleText(String titleText) {
        statusText = titleText;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Saves the list position and playback state into this activity's private preferences; onPause
     * and the refresh action call it.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // Example: rows 4 to 9 on screen with row 4 cut off store 5; when no row is fully
            // visible, as with an empty list, NO_POSITION is replaced by 0.
            int viewIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();

            // If no item is completely visible, use the first position
            if (viewIndex == RecyclerView.NO_POSITION) {
                viewIndex = 0;
            }

            // getPreferences is private to this activity class, so other screens do not share
            // these keys.
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", viewIndex);

                    // Player state is stored by enum name and the current track by index; both are
                    // skipped without a playlist.
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the data is on disk before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls back to the saved first row, defaulting to the top; refreshPlaylistView calls it
     * after setting the adapter.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Moves the seek bar and time label to the service position and reposts itself every 1000 ms
     * while the service is playing; once playback stops the chain ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // No service means the chain stops here.
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int audioPosition = audioService.getPosition();
                if (audioPosition != -1) {
                    seekBar.setProgress(audioPosition);
                    setCurrentTimeText(TimeFormatter.format(audioPosition));
                } else {
                    seekBar.setProgress(audioPosition);
                    setCurrentTimeText("0:00");
                }

                // Only a playing service keeps the chain alive, so pausing ends the updates until
                // updatePlayerUi starts them again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Asks Audio100942_PlaylistManager to rebuild the playlist from resources and save it. The
     * result arrives as PLAYLIST_EXPANDED, or as an ERROR broadcast with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        final Intent expandIntent =
                new Intent("com.seltatix.indiafmradios.Audio100942.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Audio100942_PlaylistManager.class);

        // A playlist with the same id and current modes is registered as the manager's current
        // playlist before the EXPAND intent goes out.
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio100942/playlist_49";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio100942_PlaylistManager.setCurrentPlaylist(builder.build());

        // The four array resource ids and the JSON file name tell the manager which tracks to
        // build and where to store them.
        expandIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio100942_track_files);
        expandIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio100942_track_titles);
        expandIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio100942_track_descriptions);
        expandIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio100942_track_types);

        expandIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME",
                "Audio100942_playlist.json");

        // Asks the manager to write the file once expansion ends.
        expandIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        // Progress stays on until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshProgress();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Shows the current playlist in the list and, if the service is bound, carries out a pending
     * auto-play. Called on the first static build and after every load or expand.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once with this activity as context, click listener and context
        // menu listener; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio100942));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The saved scroll position is applied after the data so it refers to the new rows.
        restoreListPosition();

        // Auto-play needs the service; when it is not bound yet, onServiceConnected repeats the
        // same logic.
        if (playlist != null && audioService != null) {
            boolean isPlaying = false;
            // An explicit track from the launch intent wins over the default auto-play of track 0.
            if (autoPlayTrack >= 0) {
                final boolean trackIsCurrent = playlist.matches(audioService.getPlaylist());
                // Plays only if the service is stopped, or paused on a different playlist, so a
                // paused track of this playlist is not restarted.
                isPlaying = audioService.isStopped() ||
                        (audioService.isPaused() && !trackIsCurrent);
                if (isPlaying) {
                    playTrackAt(autoPlayTrack);
                }

                // Both flags are cleared whether or not playback started, so auto-play happens at
                // most once per launch.
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                // Same rule as above, starting from track 0.
                final boolean trackIsCurrent = playlist.matches(audioService.getPlaylist());
                isPlaying = audioService.isStopped() ||
                        (audioService.isPaused() && !trackIsCurrent);
                if (isPlaying) {
                    playTrackAt(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist; an older file than maxAgeMillis counts as
     * not loaded, and PLAYLIST_NOT_LOADED makes the receiver expand instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent loadIntent =
                new Intent("com.seltatix.indiafmradios.Audio100942.PlaylistManager.action.LOAD", null, this, Audio100942_PlaylistManager.class);
        loadIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", "Audio100942_playlist.json");
        loadIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Hands the current playlist to the manager as its current playlist and asks it to write the
     * JSON file; PLAYLIST_SAVED is received and ignored.
     */
    private void savePlaylist() {
        final Intent saveIntent =
                new Intent("com.seltatix.indiafmradios.Audio100942.PlaylistManager.action.SAVE", null, this, Audio100942_PlaylistManager.class);
        saveIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", "Audio100942_playlist.json");
        // Set before startService so the manager already holds this playlist when the SAVE action
        // runs.
        Audio100942_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Gives the service a newly loaded playlist while keeping the track it is on. When the two
     * lists match, the service's current item is located in the loaded list and made current; the
     * player state is then copied across.
     */
    private void mergePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // The same object needs no index mapping.
                if (servicePlaylist != loadedPlaylist) {
                    // A non-matching playlist returns here, so the service keeps its own list.
                    if (!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }

                    // Find the current track of the service in the loaded playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when the item there is the one it is
                    // playing; otherwise the item is searched by identity, then by uri.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                // Example: the service is on index 3 but the loaded list moved
                                // that track to 5; indexOf returns 5 and index 5 becomes current.
                                index = loadedPlaylist.indexOfUrl(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // -1 or any other invalid index leaves the loaded list's own current index
                    // alone.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the live player state so the list draws the right playing or paused
                // state.
                loadedPlaylist.playerState = audioService.getState();
            }
            // Reached also when the service had no playlist, so the loaded one is handed over in
            // that case too.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Repaints both indicators from the stored modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise checks that the
     * cached path exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedPath(fileName)).exists();
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing
            } else if ("com.seltatix.indiafmradios.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing
            }
        }
    }

    /**
     * Updates the controls from the service's playback broadcasts; anything received while the
     * service plays a different playlist is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // This guard means playback of other playlists never changes this screen.
            if (!isPlayingPlaylist()) {
                // We did not start this audio
                return;
            }
            if ("com.seltatix.indiafmradios.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.seltatix.indiafmradios.extra.STATE");
                intent.getIntExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);

                // The state arrives as an enum name; valueOf throws NullPointerException for a
                // missing extra and IllegalArgumentException for an unknown name.
                final AudioService.PlaybackState eventState = AudioService.PlaybackState.valueOf(stateText);
                switch (eventState) {
                    // Stopped: progress reset, play button shown and blinking stopped.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        hideTrackBlink();

                        // If no track is playing, reset the track information
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            // The title is cleared to "" unless the placeholder is already
                            // showing.
                            setTrackTitleText("");
                        }
                        break;

                    // Playing: a full refresh, which also restarts progressUpdater.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        hideTrackBlink();
                        break;

                    // Preparing shows the pause button at once and resets the position while the
                    // track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        hideTrackBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Paused: play button shown and the time label starts blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                }

                // Every state change redraws the rows so the playing marker follows the service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.seltatix.indiafmradios.broadcast.POSITION_CHANGED".equals(action)) {
                // The position defaults to 0 when the extra is missing.
                if (seekBar != null) {
                    int seekPosition =
                            intent.getIntExtra("com.seltatix.indiafmradios.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String updatedText =
                        intent.getStringExtra("com.seltatix.indiafmradios.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the placeholder.
                if (updatedText == null || updatedText.length() == 0) {
                    updatedText = getString(R.string.no_track);
                } else {
                    // While stopped, a new text blanks the title instead, unless the placeholder
                    // is already shown.
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        // If we are stopped, and no track is playing,
                        // reset the track information
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            updatedText = "";
                        }
                    }
                }
                setTrackTitleText(updatedText);
            } else if ("com.seltatix.indiafmradios.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.seltatix.indiafmradios.broadcast.ERROR".equals(action)) {
                // A missing error message leaves the title unchanged.
                String updatedText =
                        intent.getStringExtra("com.seltatix.indiafmradios.extra.ERROR_MESSAGE");
                if (updatedText != null) {
                    setTrackTitleText(updatedText);
                }
            }
        }
    }

    /**
     * Stops the blinker and makes the time visible, so a blink cannot leave the label hidden;
     * nothing happens before the view was looked up.
     */
    private void hideTrackBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The gate used across this class: true only with a bound service, a playlist, and a service
     * playlist that matches it.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null)
                && (playlist != null)
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Below Android M settings writes need no runtime grant; from M, Settings.System.canWrite
     * reports the user's grant.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Treats a missing TelephonyManager as phone-capable; only PHONE_TYPE_NONE, as on devices
     * without telephony, returns false.
     */
    private boolean isPhoneCapable() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Compares the storage state with MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Handles the playlist manager's replies. Loaded and expanded playlists replace the playlist
     * field, keep the user's modes, are merged with the service and redrawn; a failed load
     * triggers an expand.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.seltatix.indiafmradios.Audio100942.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old list: true when the service has no playlist or one that matches ours.
                final boolean trackPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The saved modes are read first and applied to the loaded list, so the file's own
                // modes do not override the user's choice.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes the result through its static current playlist rather than in
                // the intent.
                final Playlist loadedPlaylist = Audio100942_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Merging first keeps the service's current track before the list is redrawn.
                    mergePlaylist(playlist);

                    // The playlist is complete and ready to use
                    refreshPlaylistView();
                    updateModeIndicators();

                    // Save the playlist so we can restore it
                    savePlaylist();

                    // A service that had no list or the old one of ours is moved onto the new
                    // object.
                    if (trackPlaying) {
                        audioService.setPlaylist(playlist);

                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();
                    // A paused track of this playlist resumes its blinking time after the reload.
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.seltatix.indiafmradios.Audio100942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist could not be loaded
                // Expand it
                expandPlaylist();
            } else if ("com.seltatix.indiafmradios.Audio100942.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for a loaded playlist, without the explicit save that the LOAD
                // path does.
                final boolean trackPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist loadedPlaylist = Audio100942_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();

                    if (trackPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Progress is hidden even when the manager delivered no playlist.
                hideRefreshProgress();
            } else if ("com.seltatix.indiafmradios.Audio100942.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            } else if ("com.seltatix.indiafmradios.Audio100942.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status matters here; it ends the refresh progress.
                // valueOf throws for a status name outside the enum.
                final String statusString =
                        intent.getStringExtra("com.seltatix.indiafmradios.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to the local list and the service's list, repaints the indicator,
     * persists the mode and optionally shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Choosing SHUFFLE reshuffles every time it is chosen, even if the mode was already
            // SHUFFLE.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's list may be a different object from ours, so it gets the mode too.
        final Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service list is reshuffled only when its order differs from the local list, so a
            // service list hasSameOrder reports as matching the freshly shuffled local one is not
            // shuffled again.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Saved so getShuffleMode returns this mode on later launches.
        saveShuffleMode(shuffleMode);

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies a repeat mode to the service and the local list, repaints the indicator and saves
     * the mode; works with neither present, in which case only the preference changes.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        saveRepeatMode(repeatMode);

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it accentColor; SEQUENTIAL and any other mode
     * reset the plain shuffle icon in the off colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(shuffleOffColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(shuffleOffColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the plain icon in the off colour, ONE_TRACK the repeat-one icon in accentColor,
     * ALL_TRACKS the plain icon in accentColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        final ImageView repeatButton =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(shuffleOffColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    // Only the last setColorFilter call stays in effect, so ALL_TRACKS is shown in
                    // accentColor.
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(shuffleOffColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * A fixed-name preferences file for the shuffle and repeat modes, separate from the
     * per-activity preferences saveListState uses.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.seltatix.indiafmradios.AudioActivity", MODE_PRIVATE);
    }

    /**
     * loadRepeatMode returns OFF for a missing key, so the playlist and service fallbacks apply
     * only when no preferences object is returned.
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
     * Same order as getRepeatMode: stored value, then playlist, then service, then SEQUENTIAL.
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
     * Stored under "PLAYLIST_MODE" by enum name.
     */
    private void saveShuffleMode(Playlist.ShuffleMode shuffleMode) {
        final SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously before the toast appears.
                editor.commit();
            }
        }
    }

    private void saveRepeatMode(Playlist.RepeatMode repeatMode) {
        final SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
    }

    /**
     * A missing key yields SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        final SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored name matches no ShuffleMode
            // constant.
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        final SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    /**
     * True from the moment bindService is called until onStop unbinds; it keeps onStart from
     * binding twice while the connection is pending.
     */
    private boolean bindRequested = false;

    /**
     * Receives the audio service binding, repaints the controls, settles which playlist object the
     * service and this screen share, then runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // If serviceRef.get() yields null, audioService is null and the guarded steps below
            // are skipped.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioBound = true;

            updatePlayerUi();
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // Auto-play and playlist sharing need both a list and the service.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // An empty service gets this screen's playlist without starting playback.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    // No playlist
                    // Use this one
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayOnStart(false);
                } else {
                    // Compare the playlists
                    if (playlist.matches(audioServicePlaylist)) {
                        // Playlists match - keep using the existing one
                        playlist = audioServicePlaylist;

                        audioService.startIndex = 0;
                        audioService.setPlayOnStart(false);

                        // When the lists match, this screen adopts the service's object, so both
                        // sides share the current index and player state; the adapter is switched
                        // to it too.
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                // As in refreshPlaylistView, only a stopped service, or one paused on another
                // playlist, is started.
                final boolean trackIsCurrent = playlist.matches(audioService.getPlaylist());
                // Example: a service paused on another playlist allows play, while one paused on
                // this playlist does not.
                final boolean mayPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !trackIsCurrent);
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Indicators are repainted because the modes may now come from the service.
            updateModeIndicators();
        }

        // Only the flag changes; audioService keeps its old reference.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioBound = false;
        }
    };

    /**
     * Receives the cache service and sets its file names as soon as it connects, before any
     * context menu action can use it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

            cacheBound = true;

            cacheService.setCurrentFilename("audio_cache.dat");
            cacheService.loadAndMerge("Audio100942_cache.dat");
        }

        // Clears the bound flag and ringtoneTask when the cache service goes away.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            ringtoneTask = null;
        }
    };

    /**
     * Reconciles cache entries with the files on disk and the service's playback state, off the
     * main thread; the activity field must be set before execute. It returns whether any entry
     * changed so the list can be redrawn.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio100942 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on a background thread and reads the activity's fields directly, so each entry is
         * checked against the state at that moment.
         */
        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean needRefresh = false;

            // With no playlist or no cache service nothing is checked and false is returned.
            if (activity.playlist != null && activity.cacheService != null) {
                // Network state is sampled once for the whole pass.
                final boolean wifiConnected = NetworkState.isWifi();
                final boolean mobileConnected = NetworkState.isMobileConnected();

                if (activity.audioService != null) {
                    final boolean trackIsActive = activity.playlist.matches(activity.audioService.getPlaylist());

                    // AudioItem.empty() stands in when the service plays another list, so no item
                    // counts as now playing.
                    final AudioItem nowPlayingItem = trackIsActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int numTracks = activity.playlist.size();
                    // Cancellation is checked before each track, so cancel(true) in onStop ends
                    // the pass early.
                    for (int id = 0; id < numTracks; ++id) {
                        if (isCancelled()) {
                            // We are done - Stop checking the playlist
                            break;
                        }

                        final AudioItem item = activity.playlist.getItem(id);
                        if (item == null) {
                            // Could not get track from playlist
                            continue;
                        }
                        final String fromUri = item.uri;
                        // Marks the one row that the service is playing.
                        final boolean nowPlaying = item.isSameAs(nowPlayingItem);

                        if (activity.cacheService.hasItem(fromUri)) {
                            final CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                            // A downloaded entry keeps its flag only on wifi with the file
                            // present; otherwise the flag is cleared.
                            if (cacheItem.downloaded) {
                                if (!(wifiConnected && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setItemFlag(fromUri, false);
                                    needRefresh = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // An entry in state DOWNLOADED without the flag gets the flag back
                                // on wifi with the file present, or drops to NONE.
                                if (wifiConnected && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(fromUri, true);
                                } else {
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                needRefresh = true;
                            }

                            final CacheItem.CacheState itemCacheState = cacheItem.state;
                            // On a mobile connection a QUEUED, cacheable, non-live item is handed
                            // to the cache for download.
                            if (mobileConnected && itemCacheState == CacheItem.CacheState.QUEUED) {
                                // Cache this track, starting it in the background
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.requestDownload(item.uri);
                                }
                            } else if ((itemCacheState == CacheItem.CacheState.PLAYING ||
                                    itemCacheState == CacheItem.CacheState.STREAMING) &&
                                    (!trackIsActive || !nowPlaying)) {
                                // A PLAYING or STREAMING entry that is not the service's current
                                // track is marked STOPPED.
                                activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                needRefresh = true;
                            }
                        }

                        // The current track's entry follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused.
                        if (trackIsActive && nowPlaying) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                }
                                needRefresh = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                needRefresh = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are reconciled.
                    final int numTracks = activity.playlist.size();
                    for (int id = 0; id < numTracks; ++id) {
                        if (isCancelled()) {
                            // Stop checking the playlist
                            break;
                        }

                        final AudioItem item = activity.playlist.getItem(id);
                        if (item == null) {
                            // Could not get track from playlist
                            continue;
                        }
                        final String fromUri = item.uri;

                        if (activity.cacheService.hasItem(fromUri)) {
                            final CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                            // Example: a downloaded entry on wifi with its file present is
                            // skipped; off wifi its flag is cleared and a redraw is requested.
                            if (cacheItem.downloaded) {
                                if (wifiConnected && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setItemFlag(fromUri, false);
                            } else {
                                // A non-downloaded entry is left alone unless its state is
                                // DOWNLOADED.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (wifiConnected && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(fromUri, true);
                                } else {
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                            }
                            needRefresh = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // Boxed into an Object, which onPostExecute casts back to Boolean.
            return needRefresh;
        }

        /**
         * On the main thread, redraws the list when the pass changed something, unless the task
         * was cancelled.
         */
        @Override
        protected final void onPostExecute(Object updated) {
            if (!isCancelled()) {
                if ((Boolean) updated && activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    // The split-out track info helpers (Audio100942StreamResultListener,
    // Audio100942TrackMetadataListener, Audio100942ShowTrackInfoRunnable) call these steps.
    // Ends the lookup.
    static void clearTrackInfo(Audio100942 activity) {
        // With pendingTask null, cancelling dialog 3 no longer cancels anything.
        activity.pendingTask = null;
        activity.pendingTrack = null;
    }

    // The filled dialog starts at its top.
    static void updateTrackInfoView(Audio100942 activity) {
        activity.trackInfoScrollY = 0;
    }

    // Nothing is left to prepare before showDialog: onPrepareDialog fills the dialog from the fields.
    static void prepareTrackInfo(Audio100942 activity) {
    }
}
