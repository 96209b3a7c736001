package com.seltatix.indiafmradios;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Acts as the click listener for the player controls, the row-tap listener for the playlist
 * adapter, and the builder of each row's long-press context menu.
 */
public class Audio100918 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Name of the saved playlist file, passed to the playlist manager for load, save and expand
     * requests and inside the pending load intent used by download-and-play.
     */
    private static final String TRACKS_FILE = "Audio100918_playlist.json";
    /**
     * The cache service is pointed at this file each time it connects.
     */
    private static final String CACHE_FILE = "audio_cache.dat";
    /**
     * Entries from this file are merged into the current cache file on every cache-service
     * connection.
     */
    private static final String OLD_CACHE_FILE = "Audio100918_cache.dat";
    /**
     * Used as the playlist id both for the playlist built in onCreate and for the expander sent to
     * the playlist manager, so both paths give the playlist the same id.
     */
    private static final String EXPANSION_INDEX = "Audio100918/playlist_28";
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * pending ringtone request.
     */
    private static final int RC_WRITE_SETTINGS = 0x32;
    /**
     * These three codes do double duty: they are context menu group ids and also the
     * runtime-permission request codes, which lets onRequestPermissionsResult map a result back to
     * the kind of sound being set.
     */
    private static final int RC_SET_RINGTONE = 0x1;
    private static final int RC_SET_NOTIFICATION_SOUND = 0x2;
    private static final int RC_SET_ALARM_SOUND = 0x3;
    /**
     * Context menu group ids; onContextItemSelected switches on the group id while the item id
     * carries the track position.
     */
    private static final int MENU_SHARE = 0x4;
    private static final int MENU_TRACK_INFO = 0x6;
    private static final int MENU_DOWNLOAD_AND_PLAY = 0xb;
    private static final int MENU_DOWNLOAD = 0xc;
    private static final int MENU_CANCEL_DOWNLOAD = 0xd;
    private static final int MENU_PLAY = 0xe;
    private static final int MENU_PLAY_ALT = 0xf;
    private static final int MENU_PAUSE = 0x10;
    private static final int MENU_STOP = 0x11;
    private static final int MENU_RESTART = 0x12;
    private static final int MENU_DELETE_CACHED = 0x13;
    /**
     * Sound types handed to SetRingtoneService and to getRingtoneTypeLabel, which throws for any
     * other value.
     */
    private static final int TYPE_RINGTONE = 1;
    private static final int TYPE_NOTIFICATION_SOUND = 2;
    private static final int TYPE_ALARM_SOUND = 4;
    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean enabledByDefault = true;
    /**
     * Shared by every instance of this activity; isParentReachable delegates to it.
     */
    private static AndromoActivity.ActivityHelper parentReachability = new AndromoActivity.ActivityHelper();

    /**
     * Set from the toolbar swatch and used as the background of the music controls.
     */
    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, saved in onSaveInstanceState and reapplied by a
     * posted scroll in onPrepareDialog; reset to 0 when fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * The track info strings are filled by fillTrackInfo, survive recreation through the saved
     * bundle, and are read back by onPrepareDialog to rebuild the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up; non-null means a lookup is pending. It is saved as a
     * Parcelable, and on restore it makes onCreate load the playlist with a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task, cancelled in onDestroy and when the progress dialog is cancelled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of a stream whose info lookup failed; onPrepareDialog skips the network lookup for it.
     * Declared volatile so a write from another thread is seen here, and saved under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the playlist manager rather than being built in onCreate;
     * it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Cleared once an automatic start has been attempted, so a later reconnect does not start
     * playback again.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction runs before the options menu exists; onCreateOptionsMenu then
     * expands the refresh action.
     */
    private boolean refreshPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; the dialog buttons and cancel clear
     * it, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Can be replaced by the service's own playlist object on connection or by the playlist
     * manager's result; the adapter is switched to follow it.
     */
    private Playlist playlist;
    private LoadTask cacheObserver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means unset; onCreate replaces it with AppInfo.getAppNameId(this).
     */
    int appNameId = -1;
    /**
     * Despite the names, pendingRequestCode holds an RC_SET_* code and pendingRequestType holds
     * the track position; -1 in either means no request is waiting.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    /**
     * Overwritten in onStart from the saved player type preference.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is created lazily and reused by showToast, so a new message changes its text
     * instead of making another toast.
     */
    private Toast toast = null;
    /**
     * Both colors are recomputed by applyThemeColors; active tints controls and enabled modes,
     * inactive tints disabled shuffle and repeat icons.
     */
    private int activeIconColor = 0xDFFFFFFF;
    private int inactiveIconColor = 0xDFFFFFFF;
    /**
     * serviceBinding is set when bindService is called and serviceBound once the connection
     * arrives; onStart checks both so it does not bind twice while a connection is in flight, and
     * onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareEnabled = true;
    /**
     * Toggled on each blinker tick to alternate the current-time view between shown and hidden.
     */
    private boolean titleVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted to it run on the main
     * thread where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index to start from the launching intent, -1 for none; consumed once by the service
     * connection or by refreshPlaylistList, whichever has both playlist and service first.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the player service once bound and reconciles its playlist with the one shown here.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder whose serviceRef holds the service; audioService
            // can still end up null, which the later steps check.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // Refreshes the seek bar, times and buttons as soon as the service is available,
            // before the playlist is reconciled.
            refreshPlaybackUi();

            // A paused service on this playlist makes the current time blink, as the Paused
            // broadcast would.
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            // If the service already holds a non-empty playlist matching ours, its object is
            // adopted so the screen and the service share one current index and state; otherwise
            // the service receives our playlist.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // A non-matching playlist in the service is left alone so whatever it is
                    // playing continues.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setPlayOnStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist yet, so hand it ours
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayOnStart(false);
                }

                // Auto-play only when the service is stopped, or paused on a different playlist; a
                // pause on this same playlist is respected. For example, service paused on ours
                // gives false, so no track is started.
                boolean mayStart = audioService.isStopped()
                        || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
                // An explicit track from the intent wins over the start-from-first rule; both
                // flags are cleared afterwards even when playback was not started.
                if (autoPlayTrack >= 0) {
                    if (mayStart) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (mayStart) {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }

            // Icons are updated last so they reflect modes read after the service became
            // available.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays, and later calls still
            // check it for null rather than this flag.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service and points it at the current cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            // Runs on every connection, so each onStart bind sets the file again and repeats the
            // merge of the old cache file.
            cacheService.setCurrentFilename(CACHE_FILE);

            cacheService.loadAndMerge(OLD_CACHE_FILE);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropped together with the binding when the cache service disconnects unexpectedly.
            cacheObserver = null;
        }
    };

    /**
     * Each run flips the current-time view; repeated runs by the Blinker produce the blink, and
     * restartTitleBlink stops it and forces the view visible again.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Updates the seek bar and current time once, then reposts itself after 1000 ms only while the
     * service reports playing, so the loop ends on pause or stop. Clearing seekBar in onStop also
     * ends it at the next run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means the service has none; the time then shows "0:00".
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Tints the player controls. A color of 0xFFFFFFFF makes the active color come from the
     * toolbar theme's text color; any other value is used directly. The inactive color is then
     * derived from the theme as a secondary shade of the active color.
     */
    private void applyThemeColors(int color) {
        // onCreate passes -1, which as a Java int equals 0xFFFFFFFF, so the first call always
        // takes the theme path.
        if (color == 0xFFFFFFFF) {

            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int customToolbarTitleColor =
                        ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
                activeIconColor = customToolbarTitleColor;
            }
        } else {
            activeIconColor = color;
        }

        // Without a toolbar theme the inactive color stays equal to the active one, so enabled and
        // disabled mode icons look the same.
        inactiveIconColor = activeIconColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {

            int customToolbarTitleColor =
                    ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
            int color1 = customToolbarTitleColor;
            int color2 = activeIconColor;

            // getSecondaryColor receives the theme and the active color; its result tints shuffle
            // and repeat when they are off.
            inactiveIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarTheme), color2);

        }

        // SRC_IN paints the chosen color over the icon's visible pixels, so each icon takes the
        // color while keeping its shape; views that are absent from the layout are skipped.
        android.widget.ImageView play = (android.widget.ImageView)this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        android.widget.ImageView pause = (android.widget.ImageView)this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        android.widget.TextView title =
                (android.widget.TextView)this.findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeIconColor);
        }

        android.widget.TextView time =
                (android.widget.TextView)this.findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(activeIconColor);
        }

        android.widget.ImageView prev = (android.widget.ImageView)this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        android.widget.ImageView next = (android.widget.ImageView)this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive color here; updateShuffleIcon and
        // updateRepeatIcon switch them to the active color when a mode is on.
        android.widget.ImageView shuffle =
                (android.widget.ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        android.widget.ImageView repeat =
                (android.widget.ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        android.widget.TextView totalTime =
                (android.widget.TextView)this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeIconColor);
        }
    }

    /**
     * Private preferences file holding PLAYLIST_MODE and REPEAT_MODE; separate from
     * getPreferences, which holds the list position.
     */
    private android.content.SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.seltatix.indiafmradios.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins; the playlist, then the service, then OFF are used only when
     * loadRepeatModePref returns null, which happens only if no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.loadRepeatModePref();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Applies a Playlist.ShuffleMode to the playlist and the audio service, saves it to the
     * preferences and updates the shuffle indicator.
     *
     * @param mode the shuffle mode
     * @param toastMsg an optional message to display in a toast in confirmation. An empty string will result in no toast being shown, as will a null String.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        // Shuffles the local playlist first, then syncs the service's playlist, the icon and the
        // saved preference, and finally shows the optional toast.
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        } else {
            serviceList = null;
        }

        if (serviceList != null) {
            // Only reshuffle the service's playlist if it does not already share our shuffle
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !serviceList.hasSameOrder(playlist))) {
                serviceList.shuffle();
            }
        }

        updateShuffleIcon(mode);

        android.content.SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so the mode is on disk before the toast appears.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Same lookup order as getRepeatMode: saved preference first, then playlist, service, and
     * SEQUENTIAL as the last resort.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = this.loadShuffleModePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * With SEQUENTIAL as the default, an absent key yields SEQUENTIAL; a stored name that is not a
     * ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleModePref() {
        Playlist.ShuffleMode mode = null;
        android.content.SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Delegates to the shared helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio100918_activity_title);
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Display a toast if the string is non-null and non-empty
     *
     * @param message - The message to show
     */
    private void showToast(String message) {
        // Null or empty messages show nothing. The toast is built once with empty text, and later
        // calls reuse it by setting new text.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = android.widget.Toast.makeText(this,
                        "",
                        Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Wires the inflated controls to this listener, sets up the list, restores saved dialog and
     * status state, and then either starts a playlist load, builds the playlist in place, or waits
     * on a manager already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers all receivers through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio100918_activity_title);

        // The controls come from a ViewStub; NO_ID lets the inflated view keep the id from its own
        // layout instead of taking the stub's.
        android.view.ViewStub controls =
                (android.view.ViewStub)this.findViewById(R.id.music_controls);

        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility often; the other buttons only need a listener.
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

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler view is used without null checks throughout, so the layout has to contain
        // it.
        recyclerView = (android.support.v7.widget.RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new android.support.v7.widget.LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; -1 marks it as not yet resolved.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // Local copies decide the playlist max age further down; the field version of
        // showingTrackInfo is also restored.
        boolean showingTrackInfo = false;
        boolean checkingTrackInfo = false;
        // Keys mirror onSaveInstanceState; a restored pendingItem means a track info lookup was in
        // progress.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                checkingTrackInfo = true;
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
                setTrackTitleText(statusText);
            }
            // Restored so the refresh progress is shown again once the menu exists.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        boolean isFromNotification = false;
        if (intent != null) {
            // Read from the intent only on a fresh start; after recreation it is -1 so rotating
            // the screen does not restart a track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            isFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Start playback automatically only on a fresh start that did not come from a notification
        autoPlayOnStart = (savedInstanceState == null) && !isFromNotification;

        // When the manager is idle the playlist source is chosen now; otherwise this instance
        // waits for the manager's broadcast instead of starting a second request.
        if (!Audio100918_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio100918_track_types,
                    R.array.Audio100918_track_files);

            // An expandable playlist is loaded from the saved file; the 1-day max age is replaced
            // by 0 while track info is shown or being fetched.
            if (playlistExpandable) {
                needRefreshAction = true;
                // 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
                long maxAgeMillisecs = 0;
                if (!showingTrackInfo && !checkingTrackInfo) {
                    maxAgeMillisecs = 1000L * 60L * 60L * 24L;
                }
                loadPlaylist(maxAgeMillisecs);
            } else {
                // A fixed playlist is built synchronously from the four resource arrays, taking
                // the saved shuffle and repeat modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = EXPANSION_INDEX;
                expander = expander.addTracks(this,
                        R.array.Audio100918_track_files,
                        R.array.Audio100918_track_titles,
                        R.array.Audio100918_track_descriptions,
                        R.array.Audio100918_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                // The list is attached right away, since no broadcast will arrive for a playlist
                // built here.
                playlist = expander.build();

                refreshPlaylistList();
            }
        } else {
            // Only a fresh start recomputes the flags; a restored instance already has them from
            // the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio100918_track_types,
                        R.array.Audio100918_track_files);

                needRefreshAction = playlistExpandable;
            }

            // While the manager is expanding, the progress action is shown, or marked pending if
            // the menu is not built yet.
            if (Audio100918_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (android.widget.LinearLayout)findViewById(R.id.contentAdLayout));

        android.view.WindowManager wm =
                (android.view.WindowManager) this.getSystemService(android.content.Context.WINDOW_SERVICE);
        android.view.Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Passes the -1 sentinel so colors come from the toolbar theme until the swatch arrives.
        applyThemeColors(-1);
    }

    /**
     * Binds the player and cache services and registers receivers for player state, ringtone
     * results and playlist manager results; onStop undoes each of these.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read on every start so a changed preference applies when the screen returns.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Binding runs only when neither bound nor in flight; the START action carries player type
        // 0.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.seltatix.indiafmradios.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);

            this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound separately and sets its file in its own connection callback.
        if (!cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null; onStop unregisters and nulls them,
        // so every start/stop cycle registers exactly once.
        if (audioReceiver == null) {
            android.content.IntentFilter filter =
                    new android.content.IntentFilter("com.seltatix.indiafmradios.broadcast.STATE_CHANGED");
            filter.addAction("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.seltatix.indiafmradios.broadcast.POSITION_CHANGED");
            filter.addAction("com.seltatix.indiafmradios.broadcast.TRACK_CHANGED");
            filter.addAction("com.seltatix.indiafmradios.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            android.content.IntentFilter filter =
                    new android.content.IntentFilter("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.seltatix.indiafmradios.SetRingtoneService.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            android.content.IntentFilter filter =
                    new android.content.IntentFilter("com.seltatix.indiafmradios.Audio100918.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.seltatix.indiafmradios.Audio100918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.seltatix.indiafmradios.Audio100918.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.seltatix.indiafmradios.Audio100918.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.seltatix.indiafmradios.Audio100918.PlaylistManager.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Shows whatever state is known now; the service connection refreshes it again on arrival.
        this.refreshPlaybackUi();

    }

    /**
     * Saves the playlist, cancels background work, unbinds services, unregisters receivers and
     * drops cached views, mirroring onStart.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The save is skipped while the manager is already saving or expanding, so no competing
        // save request is started.
        if (playlistExpandable && !Audio100918_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds only after a connection arrived; both flags are reset so the next onStart binds
        // again.
        if (serviceBound) {
            this.unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            this.unbindService(cacheConnection);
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

        // Dropping these views ends the progress loop at its next tick and makes the next refresh
        // look up the title view and rewrite the title.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh action and clears the pending flag so a later menu build does not
        // show stale progress.
        hideRefreshAction();

    }

    /**
     * For an expandable playlist, restarts a pending manager job: an EXPANDED status triggers a
     * new expansion and SAVED triggers a load with a one-day max age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio100918_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000L * 60L * 60L * 24L);
            }
        }
    }

    /**
     * Cancels any running lookup and clears references before the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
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
     * Saves the list position on every pause so restoreListPosition can bring it back.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Writes the state onCreate reads back; the dialog scroll offset is taken from the live scroll
     * view only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }

        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * cache service gives for that name.
     */
    private boolean isCachedFileValid(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio100918");
    }

    /**
     * Each entry encodes the action as its group id and the track position as its item id;
     * onContextItemSelected decodes both.
     */
    @Override
    public final void onCreateItemContextMenu(android.view.ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone setting needs both the flag and a device with phone service.
            if (ringtoneAllowed && this.hasPhoneService()) {
                menu.add(RC_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(RC_SET_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(RC_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareAllowed) {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the selected entry: a non -1 item id is a track position and the group id picks the
     * action. Unknown groups go to the superclass, and handled ones return true.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            boolean logPlay = false;
            switch (groupId) {
                // Only records the item and opens the progress dialog; onPrepareDialog starts the
                // actual lookup.
                case(MENU_TRACK_INFO): {
                    if (playlist != null) {
                        AudioItem currentItem =
                                playlist.getItem(trackIndex);
                        if (currentItem != null) {
                            pendingItem = currentItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }

                // The chain is write-settings permission first (for API 23 and up), then storage
                // permission, then the ringtone service.
                case(RC_SET_RINGTONE): {
                    if (ringtoneAllowed) {
                        if (canWriteSystemSettings()) {
                            checkStoragePermissionThenSet(RC_SET_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(RC_SET_RINGTONE, trackIndex);
                        }
                    }
                    break;
                }

                case(RC_SET_NOTIFICATION_SOUND): {
                    if (notificationAllowed) {
                        if (canWriteSystemSettings()) {
                            checkStoragePermissionThenSet(RC_SET_NOTIFICATION_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsPermission(RC_SET_NOTIFICATION_SOUND, trackIndex);
                        }
                    }
                    break;
                }

                case(RC_SET_ALARM_SOUND): {
                    if (alarmAllowed) {
                        if (canWriteSystemSettings()) {
                            checkStoragePermissionThenSet(RC_SET_ALARM_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsPermission(RC_SET_ALARM_SOUND, trackIndex);
                        }
                    }
                    break;
                }

                // Shares a plain text description of the selected track through the system
                // chooser.
                case(MENU_SHARE): {
                    if (shareAllowed) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem =
                                    playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String subject = describeTrack(audioItem);
                                // describeTrack wraps even an empty subject in the listening_to
                                // string, so this fallback runs only if that formatted text is
                                // empty.
                                if (subject.length() == 0) {
                                    subject = getString(R.string.listening_to, AppInfo.getAppName(this,
                                            appNameId));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, subject);

                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }

                // Download-and-play: a PLAY intent for the service is wrapped in a PendingIntent
                // and handed to the cache service together with the download.
                case(MENU_DOWNLOAD_AND_PLAY): {
                    if (playlist != null) {
                        AudioItem audioItem =
                                playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Two separate IdGenerator codes keep the play and playlist-load
                            // PendingIntents distinct; with flags 0 a matching existing
                            // PendingIntent is reused.
                            int requestCode = IdGenerator.next();
                            Playlist p = playlist;
                            String itemTitle = audioItem.title;

                            Intent intent = new Intent("com.seltatix.indiafmradios.audio.action.PLAY", null,
                                    this,
                                    AudioService.class);
                            intent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
                            if (p != null) {
                                intent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_ID", p.id);
                            }
                            intent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio100918_PlaylistManager.getActionPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                intent.putExtra("com.seltatix.indiafmradios.extra.TITLE", itemTitle);
                            }

                            // The pending load intent lets the player service reload the saved
                            // playlist when it runs the play request.
                            Intent playlistIntent =
                                    Audio100918_PlaylistManager.createLoadIntent(this, TRACKS_FILE);
                            intent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));

                            PendingIntent pendingIntent =
                                    PendingIntent.getService(this, requestCode, intent, 0);
                            if (pendingIntent != null) {
                                // With a bound cache service the call goes straight to it;
                                // otherwise a DOWNLOAD intent with AUTOPLAY true carries the same
                                // PendingIntent.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true,
                                            pendingIntent);
                                } else {
                                    Intent startIntent =
                                            new Intent(
                                                    "com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(),
                                                    AudioCacheService.class);
                                    startIntent.putExtra(
                                            "com.seltatix.indiafmradios.extra.FROM_URI",
                                            audioItem.uri);
                                    startIntent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY", true);
                                    startIntent.putExtra(
                                            "com.seltatix.indiafmradios.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    this.startService(startIntent);
                                }
                                // Counts as a play for analytics only when the PendingIntent was
                                // created.
                                logPlay = true;
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                // Download only: same two routes as download-and-play, but with AUTOPLAY false and
                // no play intent.
                case(MENU_DOWNLOAD): {
                    if (playlist != null) {
                        AudioItem audioItem =
                                playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent startIntent =
                                        new Intent(
                                                "com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                startIntent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI",
                                        audioItem.uri);
                                startIntent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY", false);
                                startService(startIntent);
                            } else {
                                cacheService.requestDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs a bound cache service; without one the entry does nothing.
                case(MENU_CANCEL_DOWNLOAD): {
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem =
                                playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                // Both play group ids start the chosen track.
                case(MENU_PLAY):
                case(MENU_PLAY_ALT): {
                    playTrackAt(trackIndex);
                    logPlay = true;
                    break;
                }

                // Pause and stop affect the service only when it is playing this playlist and the
                // chosen row is its current track; otherwise nothing happens.
                case(MENU_PAUSE): {
                    int clickItem = trackIndex;
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(clickItem)) {
                        // Clears the service's start index and play-on-start flag before sending
                        // the action.
                        audioService.startIndex = 0;
                        audioService.setPlayOnStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case(MENU_STOP): {
                    int clickItem = trackIndex;
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(clickItem)) {
                        audioService.startIndex = 0;
                        audioService.setPlayOnStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                // Restart rewinds the current track in the service and resets its saved progress;
                // for any other row only the saved cache progress is reset.
                case(MENU_RESTART): {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setPlayOnStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            changed = true;
                        }
                        if (changed) {
                            // Rebinds rows so the reset progress shows.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletes the cached copy directly or through a DELETE intent when the cache
                // service is not bound.
                case(MENU_DELETE_CACHED): {
                    if (playlist != null) {
                        AudioItem audioItem =
                                playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (cacheService == null) {
                                Intent startIntent =
                                        new Intent(
                                                "com.seltatix.indiafmradios.AudioCache.action.DELETE", null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                startIntent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI",
                                        audioItem.uri);
                                startService(startIntent);
                            } else {
                                cacheService.deleteCached(audioItem.uri);
                            }
                        }
                    }
                    break;
                }

                // Groups not handled here go to the superclass.
                default: {
                    return super.onContextItemSelected(item);
                }

            }

            // The analytics event is logged only for entries that start playback.
            if (logPlay) {
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio100918");
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    private String getRingtoneTypeLabel(int ringtoneType) {
        int resourceId;
        switch (ringtoneType) {
            case(TYPE_RINGTONE): {
                resourceId = R.string.ringtone;
                break;
            }

            case(TYPE_NOTIFICATION_SOUND): {
                resourceId = R.string.notification_sound;
                break;
            }

            case(TYPE_ALARM_SOUND): {
                resourceId = R.string.alarm_sound;
                break;
            }

            // Only the three TYPE_* constants are accepted.
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }

        }

        return getString(resourceId);
    }

    /**
     * MEDIA_MOUNTED means external storage is present and writable.
     */
    private static boolean isExternalStorageMounted() {
        return android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment
                .getExternalStorageState());
    }

    /**
     * Reports phone service when the device has a phone type other than none, and also when no
     * TelephonyManager is returned.
     */
    private boolean hasPhoneService() {
        boolean result = false;

        android.telephony.TelephonyManager tm =
                (android.telephony.TelephonyManager)this.getSystemService(android.content.Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as having phone service here.
        if (tm == null || tm.getPhoneType() != android.telephony.TelephonyManager.PHONE_TYPE_NONE) {
            result = true;
        }

        return result;
    }

    /**
     * Remembers the request, then either explains and asks for storage permission, asks directly,
     * or, when already granted, starts the ringtone service and clears the pending values.
     */
    private void checkStoragePermissionThenSet(int ringtoneType, int position) {
        pendingRequestCode = ringtoneType;
        pendingRequestType = position;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // After a previous refusal a rationale dialog comes first; OK requests the permission
            // with pendingRequestCode, anything else clears the pending request.
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case(DialogInterface.BUTTON_POSITIVE): {
                                        android.support.v4.app.ActivityCompat.requestPermissions(
                                                Audio100918.this,
                                                new String[]{android.Manifest.permission
                                                        .WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    }

                                    default: {
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        break;
                                    }

                                }

                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        });
            } else {
                // The request code is the RC_SET_* value itself, so onRequestPermissionsResult can
                // tell which kind of sound to set.
                android.support.v4.app.ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Maps request code to sound type; for example RC_SET_ALARM_SOUND (3) becomes
            // TYPE_ALARM_SOUND (4).
            switch (ringtoneType) {
                case(RC_SET_RINGTONE): {
                    launchSetRingtoneService(position, TYPE_RINGTONE);
                    break;
                }

                case(RC_SET_NOTIFICATION_SOUND): {
                    launchSetRingtoneService(position, TYPE_NOTIFICATION_SOUND);
                    break;
                }

                case(RC_SET_ALARM_SOUND): {
                    launchSetRingtoneService(position, TYPE_ALARM_SOUND);
                    break;
                }

            }

            // Cleared only on this direct path; the permission paths clear the values after the
            // result.
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }

    }

    /**
     * Checks storage, playlist, index, stream type and phone support in turn, showing a toast for
     * the first one that fails, then starts SetRingtoneService with the item, playlist folder and
     * type.
     */
    private void launchSetRingtoneService(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    // Live streams cannot become a ringtone, notification or alarm sound.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone also needs phone service; notification and alarm sounds do
                        // not.
                        if (!this.hasPhoneService() && ringtoneType == TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this,
                                    SetRingtoneService.class);
                            intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            this.startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * SHUFFLE only recolors the icon with the active color; every other mode resets the drawable
     * and uses the inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
        ImageButton shuffleIndicator =
                (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {

            switch (shuffle) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

            }

        }

    }

    /**
     * Defaults to OFF when the key is absent; an unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode mode = null;
        android.content.SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS keeps the plain repeat drawable in
     * the active color; OFF and others use the inactive color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeat) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {

            switch (repeat) {
                case OFF: {
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    int colorPrimary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    indicator.setColorFilter(colorPrimary);
                    indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

            }

        }

    }

    /**
     * Apply a repeat mode to the playlist and the audio service
     *
     * @param mode the repeat mode
     * @param toastMsg an optional message to display in a toast in confirmation.  An empty string will result in no toast being shown, as will a null String.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        // Unlike shuffle, the repeat mode is set through the service's setter rather than on the
        // service's playlist object.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        android.content.SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Reapplies both icons from the current modes, for example after a playlist or the service
     * arrives.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * False for a null uri and for the uri recorded as failed; true otherwise.
     */
    private boolean isDifferentFromLastBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * "Audio".toLowerCase() gives "audio", so this returns "audio_event".
     */
    private static java.lang.String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Handles the control buttons; prev and next step the service when it plays this playlist and
     * otherwise only move the local selection.
     */
    @Override
    public void onClick(final View v) {

        if (v != null) {
            switch (v.getId()) {
                case(R.id.play): {
                    // Hands the service this playlist, then asks it to play the current index, or
                    // 0 when there is no playlist.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent intent =
                                new Intent(audioService.getPlayAction(), null,
                                        this,
                                        audioService.getClass());
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio100918");
                    }
                    break;
                }

                case(R.id.pause): {
                    if (audioService != null) {
                        Intent intent =
                                new Intent(audioService.getPauseAction(), null,
                                        this,
                                        audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case(R.id.stop): {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                // With the service playing this playlist it receives PREV; otherwise the local
                // index moves and the rows are rebound so the selection changes.
                case(R.id.prev): {
                    if (isPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getPrevAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                case(R.id.next): {
                    if (isPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                // Toggles shuffle; any mode other than SEQUENTIAL turns it off.
                case(R.id.indicator_shuffle): {
                    Playlist.ShuffleMode shuffle = getShuffleMode();
                    switch (shuffle) {
                        case SEQUENTIAL: {
                            shuffle = Playlist.ShuffleMode.SHUFFLE;
                            applyShuffleMode(shuffle,
                                    getString(R.string.audio_shuffle_is_on));
                            break;
                        }

                        default: {
                            shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                            applyShuffleMode(shuffle,
                                    getString(R.string.audio_shuffle_is_off));
                            break;
                        }

                    }

                    break;
                }

                // Cycles repeat OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with a confirming
                // toast.
                case(R.id.indicator_repeat): {

                    Playlist.RepeatMode repeat = getRepeatMode();

                    switch (repeat) {
                        case OFF: {
                            applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        }

                        case ONE_TRACK: {
                            applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        }

                        case ALL_TRACKS: {
                            applyRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        }

                        default: {
                            break;
                        }

                    }

                    break;
                }

            }

        }

    }

    /**
     * Looks the view up lazily and keeps it for later calls.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * A background of 0xFFFFFFFF leaves the controls' background unchanged; the foreground color
     * goes to applyThemeColors, which treats the same value as "use the toolbar theme".
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        if (bgColor != 0xFFFFFFFF) {
            toolbarColor = bgColor;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(fgColor);
    }

    /**
     * Builds the two managed dialogs once; onPrepareDialog fills them before each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both closing OK and cancelling clear the flag so a recreated
                            // activity does not reopen the dialog.
                            @Override
                            public final void onClick(DialogInterface di, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup, forgets the item and removes
                // the dialog so the next request builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * For the info dialog, fills every section from the saved fields; for the progress dialog,
     * starts the lookup that matches the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title falls back to the track_has_no_title text.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
                        trackInfoShoutcast);

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the description is laid out;
                        // scrolling earlier would not reach the saved offset.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // A live stream uses StreamInfoTask2 unless its uri is the recorded failure, in which
            // case empty info is shown at once; assets use AssetInfoTask and other items
            // StreamInfoTask.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastBadHtml(item.uri)) {
                        pendingItem = item;
                        // The failed uri is recorded (codes -1 and -3) so the next request for it
                        // skips the network lookup.
                        StreamInfoTask2.ResultListener listener = new Audio100918StreamResultListener(this, item);
                        StreamInfoTask2 task = new StreamInfoTask2(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo.empty());
                    return;
                }

                pendingItem = item;
                TrackInfoListener listener = new Audio100918TrackMetadataListener(this, item);
                // Asset files are opened from the APK's assets; if opening fails, the info dialog
                // is still shown through a posted runnable.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The path is relative to the playlist folder when one is set; for
                        // example, folder "audio" and uri "a.mp3" give "audio/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio100918ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }

                // Non-asset, non-live items are probed over their uri.
                StreamInfoTask task = new StreamInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // With no pending item the progress dialog is removed in a posted runnable, after the
            // current show finishes.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Shows the heading, separator and text of one section together when the value is non-empty,
     * otherwise hides all three.
     */
    private void showTrackInfoSection(int headingId, int lineId, int textId, String value) {
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView text = (TextView)trackInfoView.findViewById(textId);
        if (value != null && value.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
                text.setText(value);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Keeps the share item always visible when sharing is enabled, and keeps the refresh item only
     * when needRefreshAction is set, storing it so progress can be shown and hidden later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareEnabled) {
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

        if (this.needRefreshAction) {

            refreshMenuItem = menu.findItem(R.id.refresh);

            // Applies a progress request that arrived before the menu existed.
            if (this.refreshPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeat) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Builds "title (artist, album, year)" with only the parts present, appends the uri when
     * shareable, and wraps it in listening_to. For example, title "Song", artist "A", no album,
     * year "1999" gives "Song (A, 1999)". Without a title the uri alone is used.
     */
    private String describeTrack(AudioItem audioItem) {
        String subject = "";

        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            String trackTitle = audioItem.title;

            String artistName = audioItem.artist;
            String albumTitle = audioItem.album;
            String year = audioItem.year;

            boolean haveArtist = artistName != null && artistName.length() > 0;
            boolean haveAlbum = albumTitle != null && albumTitle.length() > 0;
            boolean haveYear = year != null && year.length() > 0;

            String result = trackTitle;
            if (haveArtist || haveAlbum || haveYear) {
                result += " (";
                if (haveArtist) {
                    result += artistName;
                    if (haveAlbum) {
                        result += ", ";
                        result += albumTitle;
                    }

                    if (haveYear) {
                        result += ", ";
                        result += year;
                    }

                } else if (haveAlbum) {
                    result += albumTitle;
                    if (haveYear) {
                        result += ", ";
                        result += year;
                    }

                } else if (haveYear) {
                    result += year;
                }

                result += ")";
            }

            if (audioItem.isShareable()) {
                if (result.length() > 0) {
                    result += " ";
                }
                result += audioItem.uri;
            }

            subject = result;

        } else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
            subject = audioItem.uri;
        }

        return getString(R.string.listening_to, subject);

    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Handles the options menu; items that return false here also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // The list position is saved before the playlist is rebuilt so it can be restored
            // afterwards.
            case R.id.refresh: {

                saveListPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio100918");
                handled = true;
                break;
            }

            // Repeat entries need a playlist; without one they go on to the superclass.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }

                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }

                break;
            }

            // Prefers the service's now-playing text, unless it is the no_track placeholder,
            // adding the current uri when shareable; otherwise describes the local current track;
            // otherwise names the app.
            case R.id.share: {
                String subject = "";

                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        subject = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (subject.length() > 0) {
                            subject += " ";
                        }
                        subject += audioItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used only when the service has no track but the local playlist has a current
                    // index.
                    AudioItem audioItem =
                            playlist.getCurrentItem();
                    subject = this.describeTrack(audioItem);
                }

                if (subject.length() == 0) {
                    subject = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameId));
                }

                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(sendIntent);

                handled = true;
                break;
            }

            // Both shuffle entries return false, so the superclass also sees them.
            case R.id.shuffle_mode_off: {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }

            default: {
                handled = false;
                break;
            }

        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Reads the index saved by saveListPosition, 0 when none, and scrolls the list to it.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Returning from the write-settings screen resumes the pending ringtone request if writing is
     * now allowed, and otherwise clears it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        if (requestCode == RC_WRITE_SETTINGS) {
            if (canWriteSystemSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    checkStoragePermissionThenSet(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before API 23 this permission is granted at install, so only newer systems are asked.
     */
    private boolean canWriteSystemSettings() {
        return android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M
                || android.provider.Settings.System.canWrite(Audio100918.this);
    }

    /**
     * Ask the user to grant the WRITE_SETTINGS permission in the system settings.
     *
     * @param requestCode - Request code
     * @param requestType - Position of the track
     */
    private void requestWriteSettingsPermission(final int requestCode, final int requestType) {
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case(DialogInterface.BUTTON_POSITIVE): {
                                // The package uri opens this app's own page in the write-settings
                                // screen.
                                Intent intent =
                                        new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(android.net.Uri.parse(
                                        "package:com.seltatix.indiafmradios"));
                                startActivityForResult(intent, RC_WRITE_SETTINGS);
                                break;
                            }

                            default: {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                            }

                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the button id; back or
     * touching outside goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Maps the request code back to a sound type and uses pendingRequestType as the track
     * position; the pending values are cleared on every path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        boolean granted;
        switch (requestCode) {
            case RC_SET_RINGTONE: {
                granted = grantResults.length > 0
                        && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    launchSetRingtoneService(pendingRequestType, TYPE_RINGTONE);
                }
                break;
            }

            case RC_SET_NOTIFICATION_SOUND: {
                granted = grantResults.length > 0
                        && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    launchSetRingtoneService(pendingRequestType,
                            TYPE_NOTIFICATION_SOUND);
                }
                break;
            }

            case RC_SET_ALARM_SOUND: {
                granted = grantResults.length > 0
                        && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    launchSetRingtoneService(pendingRequestType, TYPE_ALARM_SOUND);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }

        }

        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Saves the first fully visible row, plus the playlist's player state and current index, in
     * the activity's preferences.
     */
    private void saveListPosition() {

        if (layoutManager != null) {
            int listIndex =
                    layoutManager
                            .findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for instance when no row is fully visible, is stored as 0.
            if (listIndex == android.support.v7.widget.RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        String state = playlist.playerState.name();
                        editor.putString("playerState", state);
                        int trackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }
                    editor.commit();
                }
            }
        }

    }

    /**
     * Zeroes the seek bar and current time, finding the bar again if it was dropped in onStop.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True when the service holds a playlist matching ours, whatever its playback state; most
     * player updates are gated on this.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Asks the manager to load the saved file no older than the given age; it answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.seltatix.indiafmradios.Audio100918.PlaylistManager.action.LOAD", null,
                this, Audio100918_PlaylistManager.class);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", TRACKS_FILE);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Publishes an empty playlist with this id and the current modes as the manager's current
     * playlist, then asks the manager to fill it from the resource arrays and save it; the outcome
     * arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.seltatix.indiafmradios.Audio100918.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio100918_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = EXPANSION_INDEX;
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // Set before the service starts, since the manager takes the playlist from this shared
        // slot.
        Audio100918_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio100918_track_files);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio100918_track_titles);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio100918_track_descriptions);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio100918_track_types);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", TRACKS_FILE);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shows progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
        showRefreshAction();
    }

    /**
     * Hands the new playlist to the service, carrying over its current track and state when the
     * service already plays a matching playlist.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // If the service holds another object that does not match the new playlist, it is
                // left alone and the service keeps playing it.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // If the service has no index, or its item at that index is not the one
                    // actually playing, the playing item is searched in the new playlist by
                    // identity and then by uri. For example, if the service is at index 3 but
                    // plays a different item, index 3 is discarded.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index rejected by isValidIndex, such as -1 from a failed search, leaves
                    // the new playlist's own index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist records the service's playback state before the service takes
                // it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Sets the dialog fields from a lookup result; artist, album and year are emptied each time so
     * a previous lookup does not leak into this one.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo trackInfo) {
        String info;
        // Compared by reference, so only the exact object returned by TrackInfo.empty() counts as
        // no info.
        if (trackInfo != null && trackInfo != TrackInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A song title is added under the item title after a blank line, for example "Radio
            // X", a blank line, then "Song Y".
            trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle()
                    : item.title;

            // A non-zero status reads as online; the listener counts and bitrate follow on
            // separate lines.
            info = getString(trackInfo.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + lineSeparator
                    + getString(R.string.metadata_current_listeners,
                            Integer.valueOf(trackInfo.currentListeners),
                            Integer.valueOf(trackInfo.uniqueListeners)) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners))
                    + lineSeparator + getString(R.string.metadata_max_listeners,
                            Integer.valueOf(trackInfo.maxListeners)) + lineSeparator
                    + getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
        } else {
            trackInfoTitle = item.title;
            info = "";
        }

        trackInfoShoutcast = info;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends the lookup at once, then on the main thread removes the progress dialog, fills the
     * fields, resets the scroll and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        // Clearing these first makes a late cancel of the progress dialog a no-op.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    fillTrackInfo(item, trackInfo);

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastBadHtml(item.uri);
                }
            });
        }
    }

    // The split-out track info helpers (Audio100918StreamResultListener,
    // Audio100918TrackMetadataListener, Audio100918ShowTrackInfoRunnable) reach the activity's
    // steps through these.
    void handleStreamInfo(AudioItem item, TrackInfo info) {
        showTrackInfo(item, info);
    }

    // Ends the lookup.
    void restoreOrientation() {
        trackInfoTask = null;
        pendingItem = null;
    }

    // The filled dialog starts at its top.
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    // Nothing is left to prepare before showDialog: onPrepareDialog fills the dialog from the fields.
    void lockCurrentOrientation() {
    }

    /**
     * The text is kept in statusText even when the view is absent, so it survives recreation and
     * can be restored.
     */
    private void setTrackTitleText(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Attaches or refreshes the adapter, restores the scroll position, and, when the service is
     * already bound, performs any pending automatic start.
     */
    private void refreshPlaylistList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio100918));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Without a service nothing starts here; the service connection repeats the same rule when
        // it arrives.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isAlreadyPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !isAlreadyPlaying) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean isAlreadyPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !isAlreadyPlaying) {
                    playTrackAt(0);
                }

            } else {
                return;
            }

            // Reached after either automatic path, so both triggers are spent.
            autoPlayOnStart = false;
        }

    }

    /**
     * Publishes the playlist through the manager's shared slot, then asks it to save to the tracks
     * file.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.seltatix.indiafmradios.Audio100918.PlaylistManager.action.SAVE",
                null, this, Audio100918_PlaylistManager.class);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", TRACKS_FILE);
        Audio100918_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Selects the row, hands the playlist to the service and starts the track; if the service is
     * not bound, it also binds with the same intent.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item comes from the adapter, so nothing plays until the list has an adapter.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(position);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPlayOnStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view lets the next refresh write the new track's title.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }

        }

    }

    /**
     * With the service playing this playlist, the seek bar is enabled and synced and a seek
     * listener is set; otherwise every control is reset to the no-track state.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when no view is cached, no status exists, or the
                    // status is the no_track placeholder, so an error message stays visible.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    String timeText;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        timeText = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the one-second progress loop while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when this playlist is the one playing;
                        // the time text follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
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
            // Reset path: disabled bar, zero times, placeholder title, blinking stopped, rows
            // rebound.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            restartTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // Menu not created yet; show the progress once it is
            pending = true;
        }
        refreshPending = pending;
    }

    /**
     * Always clears the pending flag, even when there is no menu item to collapse.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Stops the blink and leaves the time visible; needs the time view to be found already.
     */
    private void restartTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows pause only when playing and this playlist is the service's; otherwise shows play, so
     * exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean updatePlaying4ThisPlaylist = isPlaying && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (updatePlaying4ThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (updatePlaying4ThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.seltatix.indiafmradios.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces the local
     * one, a missing saved playlist triggers expansion, and an expansion error hides the progress.
     */
    public class PlaylistManagerReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.seltatix.indiafmradios.Audio100918.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds one matching the old local playlist.
                boolean updateServicePlaylist =
                        audioService != null
                                && (audioService.getPlaylist() == null || audioService
                                .getPlaylist().matches(playlist));
                // The user's current modes override whatever modes the loaded playlist carried.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newPlaylist = Audio100918_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    mergePlaylist(playlist);
                    refreshPlaylistList();
                    updateModeIcons();

                    // The loaded playlist is written back, with the modes just applied.
                    savePlaylistState();

                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }

            } else if ("com.seltatix.indiafmradios.Audio100918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from resources.
                expandPlaylist();

            } else if ("com.seltatix.indiafmradios.Audio100918.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService
                        .getPlaylist().matches(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newPlaylist = Audio100918_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    mergePlaylist(playlist);
                    refreshPlaylistList();
                    updateModeIcons();

                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                }

                // Progress ends whether or not a playlist came back.
                hideRefreshAction();

            } else if ("com.seltatix.indiafmradios.Audio100918.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.seltatix.indiafmradios.Audio100918.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatus =
                        intent.getStringExtra("com.seltatix.indiafmradios.PlaylistManager.extra.STATUS");

                if (errorStatus != null) {
                    // valueOf throws if the status string is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }

                        default: {
                            break;
                        }

                    }

                }

            }

        }
    }

    public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies player broadcasts to the controls, but only while the service is playing this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.seltatix.indiafmradios.broadcast.STATE_CHANGED".equals(action)) {

                String state = intent.getStringExtra("com.seltatix.indiafmradios.extra.STATE");
                intent.getIntExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);

                // valueOf throws for a missing or unknown state name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        // Preparing already shows the pause button and a zeroed position for the
                        // coming track.
                        updatePlayPauseButtons(true);
                        restartTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        restartTitleBlink();

                        // A real title is blanked on stop, while the no_track placeholder is left
                        // in place.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    }

                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        restartTitleBlink();
                        break;
                    }

                    // Pause keeps the position and starts blinking the time.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    }

                    default: {
                        break;
                    }

                }

                // Rows are rebound after any state change so their playback markers update.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.seltatix.indiafmradios.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.seltatix.indiafmradios.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }

            } else if ("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String newStatus = intent.getStringExtra("com.seltatix.indiafmradios.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder; with the service stopped, a new
                // text blanks a real title instead of showing it.
                if (newStatus == null || newStatus.length() == 0) {
                    newStatus = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    newStatus = "";
                }
                setTrackTitleText(newStatus);

            } else if ("com.seltatix.indiafmradios.broadcast.ERROR".equals(action)) {

                String errorMessage = intent.getStringExtra("com.seltatix.indiafmradios.extra.ERROR_MESSAGE");
                // A missing message leaves the title as it was.
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }

            }

        }
    }

    /**
     * Reconciles cache entries with the playlist and the player in the background, returning true
     * when any entry changed so the rows can be redrawn.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;

            if (playlist != null && cacheService != null) {
                // A cached file counts as valid only when the network is connected and the file
                // exists.
                boolean networkAvailable = NetworkState.isConnected();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    boolean playlistStarted = playlist.matches(audioService.getPlaylist());
                    // When this playlist is not in the service, a placeholder item stands in as
                    // the current item.
                    AudioItem currentItem =
                            playlistStarted ? audioService
                                    .getCurrentItem() : AudioItem.empty();
                    int playlistSize = playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem audioItem =
                                playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean itemStarted = audioItem.isSameAs(currentItem);
                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem =
                                        cacheService.getCacheItem(uri);
                                // A downloaded flag with an invalid file is cleared; a DOWNLOADED
                                // state without the flag either gets the flag or is reset to NONE,
                                // depending on the file.
                                if (cacheItem.downloaded) {
                                    boolean validFile = networkAvailable && isCachedFileValid(cacheItem.fileName);
                                    if (!validFile) {
                                        cacheService.setItemFlag(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state
                                        == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validFile = networkAvailable && isCachedFileValid(cacheItem.fileName);
                                    if (validFile) {
                                        cacheService.setItemFlag(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued items are requested again when downloads are allowed;
                                // PLAYING or STREAMING entries that are not the current track
                                // become STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        cacheService.requestDownload(audioItem.uri);
                                    }
                                } else if ((state
                                        == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!playlistStarted || !itemStarted)) {
                                    cacheService.setItemStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    result = true;
                                }

                            }

                            // The current track's entry takes the player's state: STREAMING or
                            // PLAYING while playing, PAUSED while paused; any other state leaves
                            // it as it is.
                            if (playlistStarted && itemStarted) {
                                AudioCacheService service;
                                CacheItem.CacheState state;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        service =
                                                cacheService;
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service =
                                                cacheService;
                                        state = CacheItem.CacheState.PLAYING;
                                    }

                                } else if (audioService.isPaused()) {
                                    service =
                                            cacheService;
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                service.setItemStatus(uri, state);
                                result = true;
                            }

                        }

                    }

                } else {
                    // Without a player service only the downloaded flags and states are checked
                    // against the files.
                    int playlistSize = playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem audioItem =
                                playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem =
                                        cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean validFile = networkAvailable && isCachedFileValid(cacheItem.fileName);
                                    if (validFile) {
                                        continue;
                                    }
                                    cacheService.setItemFlag(uri, false);
                                } else if (cacheItem.state
                                        == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validFile = networkAvailable && isCachedFileValid(cacheItem.fileName);
                                    if (validFile) {
                                        cacheService.setItemFlag(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }

                                result = true;
                            }

                        }

                    }

                }

            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }

            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when the task finished uncancelled, reported a change and the list
         * still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updatePlaylist = (Boolean)result;

            if (!isCancelled() && updatePlaylist && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
