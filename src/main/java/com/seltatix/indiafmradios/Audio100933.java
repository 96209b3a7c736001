/*
 * Drives an audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and controls playback by sending action intents to AudioService, which
 * it also binds to so it can read state, position and duration directly. Three local broadcast
 * receivers, registered in onStart and unregistered in onStop, report playback changes, playlist
 * load and expand results, and ringtone results. After a playlist manager broadcast, the activity
 * takes the manager's current playlist and shares it with the bound service. Context-menu groups
 * route per-track actions (sound setting behind settings and storage permission steps, cache
 * downloads, track-info lookups shown through dialogs 2 and 3), while shuffle and repeat modes
 * persist in shared preferences and are mirrored onto both playlists.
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

import java.io.File;
import java.io.IOException;

public class Audio100933 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean verbose = true;
    /**
     * Static, so one ActivityHelper serves every instance; in this class only isParentReachable
     * uses it.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
    protected RecyclerView recyclerView;
    /**
     * Kept so saveListState can read the first fully visible row and restoreListPosition can
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Holds the refresh item only while the menu keeps it (needRefresh true); while it is null,
     * enableRefreshProgress records the request in startProgressWhenReady instead of expanding an
     * action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * True from showDialog(2) until the user presses OK or cancels; while true, onPrepareDialog
     * fills the dialog and onSaveInstanceState records its scroll offset, and the flag itself
     * survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track info ScrollView: read from the live view in
     * onSaveInstanceState, restored in onCreate, reapplied in onPrepareDialog, and reset to 0
     * whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Item whose track info is being fetched behind progress dialog 3. It is saved as a Parcelable
     * so that onCreate treats a pending lookup like an open info dialog, and it is cleared when
     * results arrive or the dialog is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task, kept so that cancelling dialog 3 or destroying the activity can cancel
     * it with interruption.
     */
    TrackInfoTask pendingTask;
    /**
     * Last stream url whose lookup reported error code -3 or -1; isDifferentFromLastHtml returns
     * false for it, so dialog 3 then shows empty info without a new lookup. Volatile makes a write
     * from any thread visible to the next read, and the value is saved under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Texts for the sections of dialog 2. onPrepareDialog hides any section whose text is null or
     * empty, and all six strings are saved and restored with the instance state.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy. onServiceDisconnected
     * clears only serviceBound and leaves this reference as it was.
     */
    private AudioService audioService;
    /**
     * Playlist shown by this screen. It may be a different instance from the service's playlist,
     * so comparisons use matches(), and onServiceConnected or syncServicePlaylist decide which
     * instance both sides share.
     */
    private Playlist playlist;
    private LoadTask pendingLoad;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Bound AudioCacheService. While it is null, the context-menu download and delete actions fall
     * back to starting the service with an action intent.
     */
    private AudioCacheService cacheService;
    /**
     * Control views are looked up lazily by their setters and updaters. onStop and playTrack null
     * titleView, and updatePlayerUi treats a null titleView as a reason to re-read the title from
     * the service.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * True when the track resources need expanding by the playlist manager service. In that case
     * the playlist arrives by broadcast, is saved in onStop and is reloaded in onRestart;
     * otherwise onCreate builds it directly from the resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch not opened from a notification. Whichever of onServiceConnected
     * or refreshPlaylistView first runs with both playlist and service present may start track 0,
     * and then clears the flag.
     */
    private boolean autoPlay;
    /**
     * Set when the activity hands over a non-configuration instance, and cleared on every onPause.
     */
    private boolean retaining;
    /**
     * Remembers a refresh-progress request made before the refresh menu item existed.
     * onCreateOptionsMenu replays it, hideRefreshProgress clears it, and it is carried through
     * recreation in the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and saved with
     * the instance state.
     */
    private boolean needRefresh;
    /**
     * Each receiver field is non-null exactly while that receiver is registered with
     * broadcastManager, between onStart and onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Content of dialog 2, inflated anew each time the dialog is created; onPrepareDialog and
     * onSaveInstanceState look up its sections and ScrollView.
     */
    private View trackInfoView;
    /**
     * -1 until onCreate replaces it with AppInfo.getAppNameId.
     */
    int appNameId = -1;
    /**
     * Last swatch colour from onToolbarSwatchReady, used as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * Pending sound request: code 1 is ringtone, 2 notification sound and 3 alarm sound, with the
     * track index it targets; -1 means none. Both values survive the rationale dialog, the system
     * permission request and the write-settings screen.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message updates that toast instead of building
     * another.
     */
    private Toast toast = null;
    /**
     * Tint colours replaced by applyToolbarColors: activeColor for play, pause, prev, next and the
     * time and title texts, inactiveColor for the shuffle and repeat indicators when they are off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * bindRequested stops onStart and playTrack from binding again while a bind still waits for
     * its connection; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    /**
     * With these three false, the ringtone, notification and alarm entries are never added to a
     * track's context menu, and their groups do nothing if selected; sharing stays on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides whether the options menu keeps the share action, which is then shown as an
     * always-visible icon.
     */
    private boolean shareActionShown = true;
    /**
     * Blink phase: the blink runnable shows the current-time view when this is true and hides it
     * when false, then flips it.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created on the thread that constructs the activity; lookup results are posted through it
     * before they touch dialogs or views.
     */
    private final Handler handler = new Handler();
    /**
     * Text last put in the title view, kept even when the view is missing. It is saved, restored
     * in onCreate, and compared with the no_track string to decide whether the title needs
     * refreshing or clearing.
     */
    private String statusText;
    /**
     * Display rotation captured at creation.
     */
    private int rotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra on a fresh start, otherwise -1; it is cleared
     * after the first autoplay attempt.
     */
    private int autoPlayIndex = -1;
    /**
     * Callbacks for the AudioService binding opened in onStart or playTrack.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Reconciles this screen with the service on every connection. It refreshes the controls,
        // restarts the time blink if this playlist is paused, makes both sides share one playlist
        // instance, then runs any pending autoplay.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder must be a ServiceBinder whose serviceRef yields the AudioService; the
            // result may be null, which the checks below allow for.
            audioService =
                    (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlayerUi();

            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // Playlist handover. A service with no tracks takes this playlist without starting. A
            // service whose playlist matches keeps its own instance, which replaces this screen's
            // and the adapter's so that index and state are shared. A service on any other
            // playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist value = audioService.getPlaylist();
                if (value == null || value.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayOnStart(false);
                } else if (playlist.matches(value)) {
                    playlist = value;
                    audioService.startIndex = 0;
                    audioService.setPlayOnStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(value);
                    }
                }

                // A track from the "AutoPlayTrack" extra wins over plain autoplay, and both are
                // cleared so a reconnect does not start playback again. As in refreshPlaylistView,
                // playback starts only when the service is stopped, or paused on another playlist.
                // If playlist is still null here, autoplay waits for refreshPlaylistView.
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // Example: a service paused on another screen's playlist gives mayPlay true; one
                // paused on this playlist gives false, so the user's pause is not overridden.
                boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                if (autoPlayIndex >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlay = false;
                } else if (autoPlay) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    autoPlay = false;
                }
            }

            // Indicators are refreshed last, after the playlist handover above.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    /**
     * Binding to the cache service, opened in each onStart while cacheBound is false.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            cacheService =
                    (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Sets the service's current cache file name, then merges this screen's own cache file
            // into it. Both calls must follow the binder cast, since cacheService is null until
            // then.
            cacheService.setCurrentFilename("audio_cache.dat");
            cacheService.loadAndMerge("Audio100933_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Losing the cache service drops pendingLoad as well.
            pendingLoad = null;
        }
    };
    /**
     * Each run toggles the visibility of the current-time view. The blinker is started when
     * playback of this playlist is paused, so the elapsed time flashes, and resetBlink stops it
     * and leaves the view visible.
     */
    private Blinker blinkController = new Blinker(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    /**
     * Refreshes the seek bar and elapsed time once, then reposts itself 1000 ms later only while
     * the service is playing, so the loop ends by itself after a pause or stop. A position of -1
     * is passed to the bar unchanged and shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item: the title with any of artist, year and album in
     * parentheses, then the uri for shareable items, all passed through the listening_to string.
     * Example: title "Song", artist "A", no year and album "B" give "Song (A, B)", and a shareable
     * item adds a space and its uri. An item with no title shares only its uri, and a null item
     * formats an empty description.
     */
    private String describeItem(AudioItem audioItem) {
        String description = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String year = audioItem.year;
                String album = audioItem.album;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;

                if (haveArtist || haveYear || haveAlbum) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;

                        if (haveYear) {
                            title += ", " + year;
                        }

                        if (haveAlbum) {
                            title += ", " + album;
                        }
                    } else if (haveYear) {
                        title += year;

                        if (haveAlbum) {
                            title += ", " + album;
                        }
                    } else if (haveAlbum) {
                        title += album;
                    }
                    title += ")";
                }

                // The title is non-empty here, so a shareable item always gets a space before its
                // uri.
                if (audioItem.isShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    description = title + audioItem.uri;
                } else {
                    description = title;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                description = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Second step of setting a sound. The code and index are stored first so that the rationale
     * dialog and onRequestPermissionsResult can recover them. With storage permission already
     * granted, the sound is set at once and the pending request is cleared; codes other than 1, 2
     * and 3 only clear it.
     */
    private void requestStoragePermissionAndSet(int permissionRequestCode, int audioIndex) {
        this.permissionRequestCode = permissionRequestCode;
        this.permissionTrackIndex = audioIndex;

        if (ContextCompat.checkSelfPermission(Audio100933.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the platform says one is due. Its OK button
            // asks for the permission with the stored code, and any other outcome drops the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio100933.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio100933.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio100933.this.permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Audio100933.this.permissionRequestCode = -1;
                                        Audio100933.this.permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio100933.this.permissionRequestCode = -1;
                                Audio100933.this.permissionTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No rationale is due, so the permission is requested directly, and
                // onRequestPermissionsResult finishes the job using the stored track index.
                ActivityCompat.requestPermissions(Audio100933.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            }
        } else {
            switch (permissionRequestCode) {
                case 1:
                    startSetRingtone(audioIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtone(audioIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtone(audioIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            this.permissionRequestCode = -1;
            this.permissionTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is no older than
     * maxAge milliseconds. The answer comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the second one leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent serviceIntent = new Intent("com.seltatix.indiafmradios.Audio100933.PlaylistManager.action.LOAD", null, this, Audio100933_PlaylistManager.class);
        serviceIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", "Audio100933_playlist.json");
        serviceIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    /**
     * Turns a live-stream lookup result into dialog 2. Pending state is cleared at once, while the
     * dialog work is posted to the handler so it runs on the handler's thread even when the
     * callback comes from elsewhere.
     */
    private void showTrackInfo(final AudioItem item,
                               final TrackInfo info) {
        this.pendingTask = null;
        this.pendingItem = null;

        if (this.handler != null) {
            this.handler.post(new Runnable() {
                public void run() {
                    // Dismisses progress dialog 3 before the info dialog is shown.
                    removeDialog(3);

                    String shoutcastText;
                    // Null and TrackInfo.empty() (compared by reference) both give a title-only
                    // dialog with no stream section. With a stream title, the title reads: item
                    // title, a blank line, then the stream title.
                    if (info != null && info != TrackInfo.empty()) {
                        String eol = System.getProperty("line.separator");

                        trackTitle = (info.getSongTitle().length() > 0 ?
                                item.title + eol + eol + info.getSongTitle() :
                                item.title);

                        // Stream section, one fact per line: online when status is non-zero and
                        // offline otherwise, then current and unique listeners, peak listeners,
                        // maximum listeners and bitrate.
                        shoutcastText = ((info.status != 0) ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + eol +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackTitle = item.title;
                        shoutcastText = "";
                    }

                    trackShoutcast = shoutcastText;
                    // Artist, album and year stay empty for streams, so those sections are hidden
                    // and only the title, the stream facts and the item's description can show.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds and shows a two-button dialog. OK and Cancel share one listener, which tells them
     * apart by its which argument, and back or an outside touch goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder permissionDialogBuilder = new android.support.v7.app.AlertDialog.Builder(Audio100933.this);
        permissionDialogBuilder.setMessage(message);
        permissionDialogBuilder.setPositiveButton(android.R.string.ok, listener);
        permissionDialogBuilder.setNegativeButton(android.R.string.cancel, listener);
        permissionDialogBuilder.setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog permissionDialog = permissionDialogBuilder.create();
        permissionDialog.show();
    }

    /**
     * Pause shows only when the service is playing and holds this screen's playlist; otherwise
     * play shows. Example: a service playing another screen's playlist gives updatePlayButtons
     * false, so this screen shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean updatePlayButtons = playing;

        if (updatePlayButtons && !isPlayingCurrentPlaylist()) {
            updatePlayButtons = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(updatePlayButtons ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(updatePlayButtons ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns false for null, so a missing uri counts as already failed and the lookup is skipped.
     */
    private boolean isDifferentFromLastHtml(String html) {
        boolean differentFromLast = (html != null &&
                !html.equals(lastBadHtml));
        return differentFromLast;
    }

    /**
     * First step of setting a sound when the app may not change system settings. After the user
     * agrees, the system write-settings page opens with request code 50, and onActivityResult
     * resumes with the stored code and index.
     */
    private void requestSettingsPermission(int requestCode, int audioIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = audioIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permIntent.setData(Uri.parse("package:com.seltatix.indiafmradios"));
                                startActivityForResult(permIntent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio100933.this.permissionRequestCode = -1;
                                Audio100933.this.permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio100933.this.permissionRequestCode = -1;
                        Audio100933.this.permissionTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio100933.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String message) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(message);
        }
    }

    /**
     * Tints the player controls. A nameColor of -1 takes the text colour of the toolbar theme, and
     * any other value is used as it is. inactiveColor starts equal to activeColor and becomes the
     * theme's secondary colour when a toolbar theme resolves; with -1 and no theme, activeColor
     * keeps its previous value.
     */
    private void applyToolbarColors(int nameColor) {
        if (nameColor == -1) {
            int theme = ThemeUtils.resolveResourceId(Audio100933.this, R.attr.toolbar_theme);
            if (theme != 0) {
                Context c = ThemeUtils.obtainTheme(Audio100933.this, theme);

                activeColor = ThemeUtils.getTextColor(c);
            }
        } else {
            activeColor = nameColor;
        }

        inactiveColor = activeColor;

        int theme = ThemeUtils.resolveResourceId(Audio100933.this, R.attr.toolbar_theme);
        if (theme != 0) {
            Context c = ThemeUtils.obtainTheme(Audio100933.this, theme);

            inactiveColor = ThemeUtils.getSecondaryColor(c, activeColor);
        }

        // Each view is looked up afresh and skipped if it is absent from the layout.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start tinted inactive; updateShuffleIndicator and
        // updateRepeatIndicator recolour them for active modes.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Checks run in order, and each failure toasts its reason: external storage mounted, playlist
     * present, valid index, not a live stream, and for ringtones a device with a phone radio. Only
     * then does SetRingtoneService receive the item, the playlist folder and the type.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio100933.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio100933.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(Audio100933.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio100933.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio100933.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String message) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(message);
        }
    }

    /**
     * Makes the track current, hands this playlist to the service and sends the play action with
     * the index. If the adapter has no item at that index, or no service is known yet, nothing is
     * sent, although the playlist's current index has already changed.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPlayOnStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Clearing titleView makes updatePlayerUi re-read the now-playing text from the
            // service instead of keeping the old title.
            titleView = null;

            // When unbound, binding with the play intent lets onServiceConnected refresh the
            // controls; when already bound, they are refreshed now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, so callers must pass one of the three types handled here.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return name;
    }

    /**
     * Stores the text before touching the view, so it is saved and restored even while the view
     * cannot be found.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    /**
     * Rebuilds the playlist from resource arrays through the playlist manager service. An empty
     * expander carrying this screen's id and stored modes is published with setCurrentPlaylist
     * before the service starts, and the intent names the four resource arrays and asks for a save
     * afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR, and the refresh progress stays
     * on until then.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.seltatix.indiafmradios.Audio100933.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio100933_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.id = "Audio100933/playlist_44";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio100933_PlaylistManager.setCurrentPlaylist(expander.build());

        serviceIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID", R.array.Audio100933_track_files);
        serviceIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio100933_track_titles);
        serviceIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio100933_track_descriptions);
        serviceIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio100933_track_types);
        serviceIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", "Audio100933_playlist.json");
        serviceIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);

        enableRefreshProgress();
    }

    /**
     * Player controls. Play, pause and stop go to the service as intents and do nothing before it
     * is known. Prev and next move the service when it holds this playlist; otherwise they only
     * move this playlist's current index and redraw the list, without starting playback.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int i = v.getId();

            if (i == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // Starts at the playlist's current index, or at 0 with no playlist.
                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio100933");
                }
            } else if (i == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (i == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (i == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio100933.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (i == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio100933.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (i == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode;
                String msg;
                // Toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL, with
                // a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    msg = getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    msg = getString(R.string.audio_shuffle_is_off);
                }

                setShuffleMode(mode, msg);
            } else if (i == R.id.indicator_repeat) {
                setNextRepeatMode();
            }
        }
    }

    /**
     * The menu group selects the action and the item id carries the track index; id -1 and unknown
     * groups go to the superclass. Groups 1 to 3 set sounds, 4 shares, 6 opens track info, 11
     * downloads then plays, 12 downloads, 13 cancels a download, 14 and 15 play, 16 pauses, 17
     * stops, 18 rewinds and 19 deletes the cached file. Analytics records a play only for groups
     * 11, 14 and 15.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        int groupId = item.getGroupId();
        boolean reportPlay = false;

        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    // Write-settings permission comes first. With it, the storage step runs
                    // directly; otherwise requestSettingsPermission comes back here through
                    // onActivityResult.
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(1, id);
                    } else {
                        requestSettingsPermission(1, id);
                    }
                }
                break;

            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(2, id);
                    } else {
                        requestSettingsPermission(2, id);
                    }
                }
                break;

            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(3, id);
                    } else {
                        requestSettingsPermission(3, id);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    int msg = 0;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null) {
                            String description = describeItem(audioItem);

                            if (description.length() == 0) {
                                description = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameId));
                            }

                            // A plain-text ACTION_SEND lets the user pick any app that accepts
                            // shared text.
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            msg = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        msg = R.string.error_no_playlist;
                    }

                    if (msg != 0) {
                        Toast.makeText(Audio100933.this, msg, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null) {
                        // Showing dialog 3 triggers onPrepareDialog, which starts the lookup for
                        // pendingItem.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);

                    // Only downloadable, non-live items can be fetched. The play intent, wrapped
                    // in a PendingIntent, tells AudioService which track of which playlist to play
                    // once the download ends, and it carries a second PendingIntent that reloads
                    // the playlist file. Each PendingIntent gets its own IdGenerator request code,
                    // so neither replaces the other or an earlier one.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.seltatix.indiafmradios.audio.action.PLAY", null, Audio100933.this, AudioService.class);
                        playIntent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_MANAGER_PREFIX", Audio100933_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.seltatix.indiafmradios.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio100933_PlaylistManager.createLoadIntent(this, "Audio100933_playlist.json");
                        playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service takes the request directly; otherwise the
                            // download intent starts the cache service with autoplay on and the
                            // play PendingIntent attached.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI",
                                        audioItem.uri);
                                cacheIntent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(cacheIntent);
                            }
                            reportPlay = true;
                        } else {
                            Toast.makeText(Audio100933.this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Plain download without autoplay, sent by intent or through the bound
                        // service.
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI",
                                    audioItem.uri);
                            cacheIntent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            cacheService.requestDownload(audioItem.uri);
                        }
                    }
                }
                break;

            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(id);
                reportPlay = true;
                break;

            case 16:
                // Pause and stop act only when the service holds this playlist and the chosen
                // track is its current one; on other rows they change nothing.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startIndex = 0;
                    audioService.setPlayOnStart(false);

                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startIndex = 0;
                    audioService.setPlayOnStart(false);

                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                break;

            case 18:
                if (audioService != null && playlist != null) {
                    boolean uiRefreshNeeded = false;

                    // Rewind: the current track of a shared playlist is also seeked to 0, and
                    // whenever a cache service exists the stored progress for the track's uri
                    // drops to 0. The list then redraws to show it.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setPlayOnStart(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(id), 0);
                        }

                        uiRefreshNeeded = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(id), 0);

                        uiRefreshNeeded = true;
                    }

                    if (uiRefreshNeeded) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI",
                                    audioItem.uri);
                            startService(cacheIntent);
                        } else {
                            cacheService.deleteCached(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        if (reportPlay) {
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio100933");
        }

        // Known groups report the item as handled even when their feature flag or state made them
        // do nothing.
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio100933_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the string "material".
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screen class names come from a string-array resource.
        String[] classes = getResources().getStringArray(R.array.activity_000_classes);
        return classes;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50: returning from the write settings screen
        if (requestCode == 50) {
            // If the permission is still missing, the pending request is dropped; if granted, the
            // storage-permission step continues with the stored code and track index.
            if (!canWriteSettings()) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            } else {
                if (permissionRequestCode != -1 &&
                        permissionTrackIndex != -1) {
                    requestStoragePermissionAndSet(permissionRequestCode, permissionTrackIndex);
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the controls and the list, restores dialog and player state, and reads the launch
     * extras. It then gets a playlist: loaded or expanded through the manager service, built from
     * resources, or awaited from a load that is already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio100933_activity_title);

        // Inflates the controls layout in place of the stub; NO_ID keeps the id set inside the
        // inflated layout. A null result hides the stub.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);

            View controls = musicControls.inflate();

            if (controls == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(Audio100933.this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(Audio100933.this);
        }

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(Audio100933.this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(Audio100933.this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(Audio100933.this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(Audio100933.this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never resize the RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean showTrackInfo = false;

        if (savedInstanceState != null) {
            // Restores track-info dialog state. A pending lookup counts as showing info, which
            // later sets the playlist load's maximum age to 0.
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Puts the saved title back before any service connection refreshes it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The refresh-menu flags and playlistExpandable come back as saved, so a recreated
            // screen keeps the same menu.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null) {
            // Extras are read only on a fresh start; after recreation autoPlayIndex stays -1, so
            // rotating the screen does not replay the track.
            autoPlayIndex = (savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlay = (savedInstanceState == null && !fromNotification);

        // With no load running, the code checks whether the resources need expanding. An
        // expandable playlist is loaded by the manager and shown when its broadcast arrives; any
        // other is built here from the four resource arrays with the stored modes and shown at
        // once.
        if (!Audio100933_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio100933_track_types, R.array.Audio100933_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // Reload a cached playlist up to a day old unless track info is being restored
                long maxAge = ((!showingTrackInfo && !showTrackInfo) ? 86400000L : 0L);
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.id = "Audio100933/playlist_44";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio100933_track_files, R.array.Audio100933_track_titles, R.array.Audio100933_track_descriptions, R.array.Audio100933_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                refreshPlaylistView();
            }
        } else {
            // A load is already running and its broadcast will deliver the playlist. Flags are
            // recomputed only on a fresh start, and a running expansion turns the refresh progress
            // on.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio100933_track_types, R.array.Audio100933_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio100933_PlaylistManager.isExpanding(this)) {
                enableRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout wrapperLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, wrapperLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // Theme colours apply until onToolbarSwatchReady supplies the header colour.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // track info dialog
            case 2:
                // Dialog 2 holds the track info layout, which onPrepareDialog fills each time it
                // is shown; OK and cancel both mark it closed so it is not restored.
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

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

            // progress while track info is being fetched
            case 3:
                // Dialog 3 is an indeterminate progress dialog. Cancelling it cancels the running
                // lookup and removes the dialog, so the next showDialog(3) builds a fresh one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Share is forced to an always-visible icon when enabled and removed otherwise. Refresh is
     * kept only when needRefresh is set, and a progress request made earlier is replayed once the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionShown) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                enableRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the superclass overload that takes the inflater and a true flag.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout wrapperLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, wrapperLayout);
    }

    @Override
    public void onDestroy() {
        // Cancels any running lookup and drops the item and service references; bindings and
        // receivers were already released in onStop.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu. goto_current_track always reports that there is no current track. Repeat
     * choices need a playlist. Shuffle choices are applied but left unhandled, so the superclass
     * also sees them. Refresh saves the scroll position before expanding.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio100933");

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;

            case R.id.share: {
                String description = "";

                // Share text prefers the service's now-playing text, unless it equals no_track,
                // plus the uri of a shareable current item. Example: now playing "X" with
                // shareable uri U gives listening_to("X") followed by a space and U. Without a
                // service track, the playlist's current item is described, and an empty result
                // falls back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isShareable()) {
                        if (description.length() > 0) {
                            description += " ";
                        }

                        description += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item1 = playlist.getCurrentItem();
                    description = describeItem(item1);
                }

                if (description.length() == 0) {
                    description = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);

                handled = true;
                break;
            }

            default:
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the scroll position, player state and current track whenever the screen leaves the
        // foreground.
        saveListState();
        retaining = false;
    }

    /**
     * Dialog 2 fills the title (or track_has_no_title) and toggles each section's heading, line
     * and text together, by whether its text is non-empty. Dialog 3 starts the lookup for
     * pendingItem, or removes itself when nothing is pending.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        titleTextView.setText((trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title)));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View headingLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (headingLine != null) {
                            headingLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (headingLine != null) {
                            headingLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    headingLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (headingLine != null) {
                            headingLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (headingLine != null) {
                            headingLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    headingLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (headingLine != null) {
                            headingLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (headingLine != null) {
                            headingLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    headingLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (headingLine != null) {
                            headingLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (headingLine != null) {
                            headingLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    headingLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (headingLine != null) {
                            headingLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Scrolling is posted so it runs after the new text has been laid out;
                            // only the description branch restores the offset.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (headingLine != null) {
                            headingLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                final AudioItem item1 = pendingItem;
                if (item1 != null) {
                    // Live streams are queried with StreamInfoTask2 unless their url is the one
                    // recorded as failing, in which case empty info is shown at once.
                    if (item1.type.isLiveStream()) {
                        if (isDifferentFromLastHtml(item1.uri)) {
                            pendingItem = item1;

                            StreamInfoTask2 task = new StreamInfoTask2(new StreamInfoTask2.ResultListener() {
                                @Override
                                public void onResult(TrackInfo info) {
                                    showTrackInfo(item1, info);
                                }

                                @Override
                                public void onError(String uri, int code) {
                                    // Only codes -3 and -1 record the url, so that stream is not
                                    // asked again. onResult(null) follows and ends the lookup.
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = uri;
                                    }
                                }
                            });

                            pendingTask = task;
                            task.execute(item1.uri);
                        } else {
                            showTrackInfo(item1, TrackInfo.empty());
                        }
                    } else {
                        // For files and assets, metadata is read and shown in dialog 2. The title
                        // defaults to the item title, and any null metadata field leaves its
                        // section empty.
                        pendingItem = item1;

                        TrackInfoListener infoHandler = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackMetadata trackMetadata) {
                                // Pending state is cleared on the callback's thread; dialog
                                // changes are posted to the handler.
                                pendingTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);

                                            trackTitle = item1.title;
                                            trackAlbum = "";
                                            trackArtist = "";
                                            trackYear = "";
                                            trackShoutcast = "";
                                            trackDescription = item1.description;

                                            if (trackMetadata != null) {
                                                String value = trackMetadata.title;

                                                if (value != null) {
                                                    trackTitle = value;
                                                }

                                                value = trackMetadata.album;

                                                if (value != null) {
                                                    trackAlbum = value;
                                                }

                                                value = trackMetadata.artist;

                                                if (value != null) {
                                                    trackArtist = value;
                                                }

                                                value = trackMetadata.year;

                                                if (value != null) {
                                                    trackYear = value;
                                                }
                                            }

                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };

                        // Assets are opened as file descriptors, with a non-empty playlist folder
                        // prefixed: folder "music" and uri "a.mp3" open "music/a.mp3". An
                        // IOException shows title-only info instead.
                        if (item1.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(infoHandler);

                            pendingTask = task;
                            try {
                                String assetName = item1.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetName = folder + "/" + assetName;
                                }

                                task.execute(getAssets().openFd(assetName));
                            } catch (IOException ex) {
                                ex.printStackTrace();

                                pendingTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            showTrackInfo(item1, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            // For any other item, StreamInfoTask reads the uri.
                            StreamInfoTask task = new StreamInfoTask(infoHandler);

                            pendingTask = task;
                            task.execute(item1.uri);
                        }
                    }
                } else if (handler != null) {
                    // With nothing pending, the progress dialog is removed instead of staying
                    // open.
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes; any repeat mode
     * other than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffle = item.getSubMenu();

            if (shuffle != null) {
                MenuItem shuffleItem = shuffle.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on));
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeat = item.getSubMenu();

            if (repeat != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuID = R.id.repeat_mode_off;

                switch (mode) {
                    case ONE_TRACK:
                        menuID = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuID = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem repeatItem = repeat.findItem(menuID);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from requestStoragePermissionAndSet, and a grant sets the matching sound
     * for the stored track. Whatever the result, the pending request is cleared afterwards,
     * including for codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int results[]) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }

        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    /**
     * For expandable playlists, returning to the screen follows the manager's last status:
     * EXPANDED expands again, SAVED reloads a file up to 86400000 ms old, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Audio100933_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; onPause clears the flag.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The keys written here must match those read in onCreate.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 is showing; otherwise
        // no offset is saved, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with a START intent unless a bind is already done or pending, binds the
     * cache service, and registers the three receivers on the local broadcast manager. It then
     * refreshes the controls from whatever is already known.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.seltatix.indiafmradios.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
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
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.seltatix.indiafmradios.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.seltatix.indiafmradios.Audio100933.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.seltatix.indiafmradios.Audio100933.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.seltatix.indiafmradios.Audio100933.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.seltatix.indiafmradios.Audio100933.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.seltatix.indiafmradios.Audio100933.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves an expandable playlist unless a save is already running. It then cancels cache
        // work, unbinds both services, unregisters the receivers and drops view references, and
        // onStart reverses each of these steps.
        if (playlistExpandable &&
                !Audio100933_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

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

        // View references are dropped so that the next lookups find the current views.
        titleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch,
                                        int headerListTextColor) {
        // A swatch of -1 means there is none: the background stays as it is, but the text colour
        // still applies.
        if (swatch != -1) {
            toolbarColor = swatch;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(headerListTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Settings.System.canWrite exists from Android M on; earlier versions are treated as writable.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(Audio100933.this);
        }

        return canWrite;
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED, that is, mounted with read and
     * write access.
     */
    private static boolean isExternalStorageMounted() {
        String storageState = Environment.getExternalStorageState();
        boolean isMounted = Environment.MEDIA_MOUNTED.equals(storageState);
        return isMounted;
    }

    /**
     * Shuffle and repeat modes live in this named preferences file; list position and player state
     * use the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.seltatix.indiafmradios.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * loadShuffleMode returns null only when no preferences object exists, since it defaults to
     * SEQUENTIAL; only then do the playlist, the service and finally SEQUENTIAL decide.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();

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
     * Applies a shuffle mode to this playlist, reshuffling it when shuffle is turned on, and to
     * the service's playlist. It then updates the indicator, stores the mode and toasts msg if one
     * is given; commit() writes the file before returning.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode,
                                String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // Only reshuffle the service playlist if it is not already ordered like ours
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());

                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Same lookup order as getShuffleMode: stored mode, then playlist, then service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
     */
    private void setNextRepeatMode() {
        switch (getRepeatMode()) {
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

    /**
     * The repeat mode goes straight to the service and onto this playlist, then to the indicator,
     * the preferences and an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());

                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Defaults to OFF; a stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        return mode;
    }

    /**
     * Defaults to SEQUENTIAL, with the same valueOf rule as loadRepeatMode.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        return mode;
    }

    /**
     * Attaches the playlist to the list, creating the adapter on first use, and scrolls to the
     * saved row. Then, with both playlist and service present, it runs any pending autoplay under
     * the same rule as onServiceConnected, and returns early when no autoplay is pending.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio100933);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            boolean samePlaylist;

            if (autoPlayIndex >= 0) {
                samePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayIndex);
                }

                autoPlayIndex = -1;
            } else if (autoPlay) {
                samePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            // Only auto-play once
            autoPlay = false;
        }
    }

    /**
     * Scrolls to the row saved by saveListState, or to row 0 if none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int selectedIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(selectedIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // First fully visible row; NO_POSITION, as with an empty list, becomes 0.
            int selectedIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (selectedIndex == RecyclerView.NO_POSITION) {
                selectedIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", selectedIndex);

                    if (playlist != null) {
                        // The player state and current index are stored alongside.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's playlist matches this one, whether or not anything is playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isPlaying = (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
        return isPlaying;
    }

    /**
     * Expands the refresh item's action view as progress; before the menu exists, the request is
     * remembered instead.
     */
    private void enableRefreshProgress() {
        boolean startProgressWhenActionReady = false;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            startProgressWhenActionReady = true;
        }

        this.startProgressWhenReady = startProgressWhenActionReady;
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Rebuilds the player controls from the service. When the service holds this playlist, it
     * enables the bar; with a track it sets the range to the duration, shows position and total
     * (-1 shows 0:00), restarts progress updates while playing, and wires the seek listener.
     * Otherwise it resets everything to the no-track state, stops blinking and redraws the list.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            boolean updateTime = (audioService != null && isPlayingCurrentPlaylist());

            if (updateTime) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is refreshed only when the view was reset, no title is stored, or
                    // it still shows no_track, so an error message or restored text is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String posTime;
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        posTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        posTime = "0:00";
                    }

                    setCurrentTimeText(posTime);

                    int total = audioService.getDuration();
                    String totalTime;

                    totalTime = (total != -1 ? TimeFormatter.format(total) : "0:00");
                    setTotalTimeText(totalTime);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress,
                                                  boolean fromUser) {
                        // Only user drags seek, and only while the service still holds this
                        // playlist; the time text follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * OFF uses the plain repeat icon tinted inactive, ONE_TRACK the repeat-one icon tinted active,
     * and ALL_TRACKS the plain icon, which ends tinted active by the final setColorFilter.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

        if (view != null) {
            int color;

            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon tinted inactive; SHUFFLE keeps the current drawable and
     * tints it active.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            int color;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Zeroes the bar and the elapsed time, looking the bar up again if onStop cleared it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    // Hands the given playlist to the audio service, carrying over the service's current track and state
    private void syncServicePlaylist(Playlist target) {
        // Without a service or a target nothing happens, and a service with no playlist simply
        // receives the target.
        if (audioService != null && target != null) {
            Playlist transientPlaylist = audioService.getPlaylist();

            if (transientPlaylist != null) {
                Playlist.checkState();

                // A different instance must match the target; otherwise the service keeps its own
                // playlist untouched.
                if (transientPlaylist != target) {
                    if (!transientPlaylist.matches(target)) {
                        return;
                    }

                    // Finds the service's track in the target. It uses the service playlist's
                    // current index if that item is the service's current item, else the target's
                    // index of that item, else its index by url, else -1. Example: service index 3
                    // holding item X while the current item is Y, with Y at 5 in the target, gives
                    // 5. An invalid index leaves the target's index alone.
                    int curIndex = transientPlaylist.getCurrentIndex();

                    if (curIndex == -1 || !AudioItem.areSame(transientPlaylist.getItem(curIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();

                        if (audioItem != null) {
                            curIndex = target.indexOf(audioItem);

                            if (curIndex == -1) {
                                curIndex = target.indexOfUrl(audioItem.uri);
                            }
                        } else {
                            curIndex = -1;
                        }
                    }

                    if (target.isValidIndex(curIndex)) {
                        target.setCurrentIndex(curIndex);
                    }
                }

                // The target takes over the service's playback state before it is handed over.
                target.playerState = audioService.getState();
            }

            audioService.setPlaylist(target);
            audioService.startIndex = 0;
        }
    }

    /**
     * Publishes the playlist to the manager before starting the save, which writes it to this
     * screen's JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.seltatix.indiafmradios.Audio100933.PlaylistManager.action.SAVE", null, this, Audio100933_PlaylistManager.class);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", "Audio100933_playlist.json");
        Audio100933_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops blinking and leaves the time visible; it does nothing before the time view has been
     * looked up.
     */
    private void resetBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Plays the tapped row; negative indices such as RecyclerView.NO_POSITION are ignored.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio100933");
    }

    /**
     * Builds a row's context menu: the group id chosen here selects the action in
     * onContextItemSelected, and the item id is the track index. Rows outside the playlist get no
     * menu, and a null item still gets the sound and share entries under a generic title.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu,
                                               int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices with a phone radio.
            if (ringtoneEnabled && isCellularPhone()) {
                menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as no phone.
     */
    private boolean isCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean isCellularPhone = (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return isCellularPhone;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.seltatix.indiafmradios.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles playlist manager results for this screen.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.seltatix.indiafmradios.Audio100933.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced, so it compares the service with the
                // previous playlist: true if the service has no playlist or held the old one.
                boolean servicePlaylistLoaded = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                // Modes are read before the swap, so the adopted playlist gets the modes that were
                // in effect before it arrived.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist savedPlaylist = Audio100933_PlaylistManager.getCurrentPlaylist();

                if (savedPlaylist != null) {
                    playlist = savedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();

                    // Writes the adopted playlist back through the manager.
                    savePlaylist();

                    if (servicePlaylistLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.seltatix.indiafmradios.Audio100933.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("com.seltatix.indiafmradios.Audio100933.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a load, minus the save, which the expand request already
                // asked for; the refresh progress ends either way.
                boolean servicePlaylistLoaded = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist savedPlaylist = Audio100933_PlaylistManager.getCurrentPlaylist();

                if (savedPlaylist != null) {
                    playlist = savedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();

                    if (servicePlaylistLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshProgress();
            } else if ("com.seltatix.indiafmradios.Audio100933.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.seltatix.indiafmradios.Audio100933.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant; only ERROR_EXPANDING has an
                // effect, which is to end the refresh progress.
                String statusName = intent.getStringExtra("com.seltatix.indiafmradios.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    PlaylistStatus ret = PlaylistStatus.valueOf(statusName);

                    switch (ret) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Playback broadcasts are ignored unless the service holds this screen's playlist, so another
     * screen's playback leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.seltatix.indiafmradios.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.seltatix.indiafmradios.extra.STATE");
                intent.getIntExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);

                // STATE names a PlaybackState constant. Preparing shows the new title, the pause
                // button and a zeroed time; Stopped resets the time and clears the title; Playing
                // rebuilds the controls; Paused shows play and blinks the time. The list then
                // redraws for every state.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();

                        updatePlayPauseButtons(false);
                        resetBlink();
                        // The title is blanked unless it already reads no_track, so the no-track
                        // text stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkController != null) {
                            blinkController.start();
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
                    // A position missing from the extra defaults to 0.
                    int position = intent.getIntExtra("com.seltatix.indiafmradios.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String description = intent.getStringExtra("com.seltatix.indiafmradios.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track. A non-empty text that arrives while stopped is
                // blanked unless the title reads no_track.
                if (description == null || description.length() == 0) {
                    description = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        description = "";
                    }
                }

                setTrackTitle(description);
            } else if ("com.seltatix.indiafmradios.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.seltatix.indiafmradios.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.seltatix.indiafmradios.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records for this playlist with the files on disk and with
     * playback, in the background. activity must be assigned before execute, because
     * doInBackground reads its fields. The result is true when any record changed, and
     * onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio100933 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean retval = false;

            if (activity.playlist != null) {
                if (activity.cacheService != null) {
                    // Network state is read once per pass; the file checks below run only when
                    // connected, and downloads are queued only when allowed.
                    boolean networkAvailable = NetworkState.isConnected();
                    boolean downloadAllowed = NetworkState.isDownloadAllowed();

                    if (activity.audioService != null) {
                        boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                        // Without a shared playlist, the current item is AudioItem.empty().
                        // startedPlaying only counts together with samePlaylist, so no record gets
                        // a playing state from another screen's playback.
                        AudioItem curItem = (samePlaylist ?
                                activity.audioService.getCurrentItem() :
                                AudioItem.empty());
                        int end = activity.playlist.size();

                        for (int i = 0; i < end && !isCancelled(); i++) {
                            AudioItem item = activity.playlist.getItem(i);

                            if (item != null) {
                                String url = item.uri;
                                boolean startedPlaying = item.isSameAs(curItem);

                                if (activity.cacheService.hasItem(url)) {
                                    CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                    boolean isCached = false;

                                    // A record flagged as downloaded whose file cannot be
                                    // confirmed loses the flag. A record in DOWNLOADED without the
                                    // flag gets the flag if its file exists, and otherwise drops
                                    // to NONE.
                                    if (cacheItem.downloaded) {
                                        if (networkAvailable) {
                                            if (activity.cacheService != null) {
                                                String fileName = cacheItem.fileName;

                                                if (fileName != null && fileName.length() > 0) {
                                                    fileName = activity.cacheService.getCachedPath(fileName);

                                                    File file = new File(fileName);

                                                    isCached = file.exists();
                                                }
                                            }
                                        }

                                        if (!isCached) {
                                            activity.cacheService.setItemFlag(url, false);
                                            retval = true;
                                        }
                                    } else {
                                        if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                            if (networkAvailable) {
                                                if (activity.cacheService != null) {
                                                    String fileName = cacheItem.fileName;

                                                    if (fileName != null && fileName.length() > 0) {
                                                        fileName = activity.cacheService.getCachedPath(fileName);

                                                        File file = new File(fileName);

                                                        isCached = file.exists();
                                                    }
                                                }
                                            }

                                            if (isCached) {
                                                activity.cacheService.setItemFlag(url, true);
                                            } else {
                                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                            }

                                            retval = true;
                                        }
                                    }

                                    CacheItem.CacheState state = cacheItem.state;

                                    // Queued records start downloading when allowed; PLAYING or
                                    // STREAMING records that are not the service's current track
                                    // become STOPPED.
                                    if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                                            activity.cacheService.requestDownload(item.uri);
                                        }
                                    } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        if (!samePlaylist || !startedPlaying) {
                                            activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);

                                            retval = true;
                                        }
                                    }
                                }

                                // The service's current track gets STREAMING, PLAYING or PAUSED
                                // from the service; a stopped service skips straight to the next
                                // item.
                                if (samePlaylist && startedPlaying) {
                                    AudioCacheService service = activity.cacheService;
                                    CacheItem.CacheState newState;

                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            newState = CacheItem.CacheState.STREAMING;
                                        } else {
                                            newState = CacheItem.CacheState.PLAYING;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        newState = CacheItem.CacheState.PAUSED;
                                    } else {
                                        continue;
                                    }

                                    service.setItemStatus(url, newState);
                                    retval = true;
                                }
                            }
                        }
                    } else {
                        // Without an audio service, only the file reconciliation runs and no
                        // playback states are touched.
                        int end = activity.playlist.size();

                        for (int i = 0; i < end && !isCancelled(); i++) {
                            AudioItem item = activity.playlist.getItem(i);

                            if (item != null) {
                                String url = item.uri;

                                if (activity.cacheService.hasItem(url)) {
                                    CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                    boolean isCached = false;

                                    if (cacheItem.downloaded) {
                                        if (networkAvailable) {
                                            if (activity.cacheService != null) {
                                                String fileName = cacheItem.fileName;

                                                if (fileName != null && fileName.length() > 0) {
                                                    fileName = activity.cacheService.getCachedPath(fileName);

                                                    File file = new File(fileName);

                                                    isCached = file.exists();
                                                }
                                            }
                                        }

                                        if (!isCached) {
                                            activity.cacheService.setItemFlag(url, false);
                                            retval = true;
                                        }
                                    } else {
                                        if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                            if (networkAvailable) {
                                                if (activity.cacheService != null) {
                                                    String fileName = cacheItem.fileName;

                                                    if (fileName != null && fileName.length() > 0) {
                                                        fileName = activity.cacheService.getCachedPath(fileName);

                                                        File file = new File(fileName);

                                                        isCached = file.exists();
                                                    }
                                                }
                                            }

                                            if (isCached) {
                                                activity.cacheService.setItemFlag(url, true);
                                            } else {
                                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                            }

                                            retval = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
            }

            return Boolean.valueOf(retval);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Changes are shown only if the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
