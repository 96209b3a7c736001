/*
 * Drives one audio playlist screen: onCreate either builds the list directly from resource arrays
 * or asks Audio100902_PlaylistManager to load or expand it, and the manager's broadcasts hand the
 * result back through PlaylistManagerReceiver into refreshAdapter. onStart binds AudioService and
 * AudioCacheService and registers three local receivers; onStop saves, unbinds and unregisters
 * them, so service references are live only between those calls. Controls and rows drive or mirror
 * the service only while isPlayingCurrentPlaylist holds. Track info goes through progress dialog
 * 3, whose preparation starts a background lookup, then dialog 2, filled from trackInfo fields
 * that also survive recreation.
 */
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
import com.seltatix.indiafmradios.CacheItem.CacheState;

/**
 * Playlist screen for one audio list: it binds the playback service, mirrors its state in the
 * controls, and loads, expands and saves the list through Audio100902_PlaylistManager.
 */
public class Audio100902 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * for the "material" key.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Filled in onServiceConnected from the binder and cleared in onDestroy. Until a bind
     * completes it is null, and nearly every handler checks for that before touching the service.
     */
    private AudioService audioService;
    /**
     * Set when the cache binding connects. While it is null, the row menu falls back to sending
     * DOWNLOAD and DELETE intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;
    /**
     * The list behind the rows. On connect it may be replaced by the service's own equivalent
     * instance, after which activity and service share one object and one current index.
     */
    private Playlist playlist;
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.
     */
    int appNameId = -1;
    /**
     * Local broadcasts only; the three receivers registered in onStart are removed through it in
     * onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The ringtone, notification and alarm entries are offered in the row menu and acted on only
     * when their flag is true; all three start false here.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    /**
     * shareEnabled gates the row menu's share entry, while shareVisible decides whether the
     * options menu keeps its share item.
     */
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * -1 means no permission request is pending; the values are 1, 2 or 3 and a list position.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    /**
     * Phase of the paused-time blinker; only the blinker Runnable reads and flips it.
     */
    private boolean titleBlinkOn = false;
    /**
     * Last swatch colour from onToolbarSwatchReady, painted behind the music controls.
     */
    private int toolbarSwatch;
    /**
     * Cancelled and dropped in onStop; the task checks isCancelled before each row, so the cancel
     * takes effect mid-scan.
     */
    private CacheSyncTask cacheTask;
    /**
     * Text last put on the title line. It is saved as "StatusText", and comparisons with the
     * no_track string decide whether a service title or a stop may replace it.
     */
    private String statusText;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and reused for every later message.
     */
    private android.widget.Toast toast = null;
    /**
     * Tint for enabled controls; applyThemeColors replaces it with the swatch title colour or the
     * toolbar theme's text colour.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for shuffle and repeat when off; applyThemeColors starts it from activeColor and then
     * prefers the theme's secondary colour.
     */
    private int inactiveColor = 0xdfffffff;

    /**
     * Set only when the cache connection arrives and cleared in onStop or on disconnect; onStart
     * binds again only while it is false.
     */
    private boolean cacheBound;
    /**
     * serviceBound is set only in onServiceConnected; serviceBinding covers the gap after
     * bindService.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * True when the resource arrays describe a list that the manager must expand. It decides
     * whether onStop saves and onRestart reloads, and it survives recreation as
     * "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;

    /**
     * Created while the activity is constructed, on the main thread, so everything posted to it
     * runs on the main thread.
     */
    private final Handler handler = new Handler();
    protected RecyclerView recyclerView;
    /**
     * Row positions for saveScrollPosition and restoreScrollPosition come from this manager.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds R.id.refresh, and set back to null when the list needs
     * no refresh action, so showRefreshItem and hideRefreshItem both accept null.
     */
    private MenuItem refreshMenuItem;
    /**
     * A request to show refresh progress made before the menu existed; onCreateOptionsMenu replays
     * it, and it survives recreation as "StartProgressWhenActionReady".
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it only for expandable lists.
     */
    private boolean needRefreshAction;

    /**
     * Armed only on a fresh launch that did not come from the notification. Whichever of
     * refreshAdapter and onServiceConnected first sees both list and service consumes it.
     */
    private boolean autoPlayPending;
    /**
     * -1 means no track was requested by the launching intent.
     */
    private int autoPlayTrack = -1;
    /**
     * True while dialog 2 should be visible. It survives recreation, is cleared by the dialog's OK
     * and cancel handlers, and gates both filling the dialog and saving its scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * Inflated once in onCreateDialog and reused on every show of dialog 2.
     */
    private View trackInfoView;
    /**
     * Vertical offset of the description's scroll view: reset to 0 for every new track, captured
     * in onSaveInstanceState and reapplied when dialog 2 is prepared.
     */
    int trackInfoScrollY;
    /**
     * Text for each section of dialog 2. An empty or null value hides that section in
     * onPrepareDialog; all six values survive recreation under their own keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3), read when dialog 3 is
     * prepared, and cleared when a result arrives or the fetch is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, kept so a cancel of the progress dialog or onDestroy can stop it.
     */
    TrackInfoTask pendingTask;
    /**
     * Holds the string the stream listener kept from its last failure with code -3 or -1;
     * isNewHtml compares item uris with it. volatile makes a write from any thread visible on the
     * main thread.
     */
    volatile String lastBadHtml;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * Looked up lazily and dropped in onStop, so a view from a rebuilt layout is found again.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Display rotation at creation; -1 until onCreate reads it.
     */
    private int rotation = -1;

    //region Private functions

    //region Action bar icon

    private void showRefreshItem() {
        // Before the options menu exists there is no item to act on, so the request is remembered
        // and replayed in onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            // Cleared because the request has now been carried out and must not be replayed by a
            // later menu creation.
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The deferred flag is always cleared so a later menu creation does not start progress.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
    //endregion

    //region Ringtone permission

    private void requestWriteSettings(int requestCode, int arg) {
        // The request is stored before the settings screen opens, because the result arrives later
        // in onActivityResult with only request code 50.
        this.pendingRequestCode = requestCode;
        this.pendingRequestArg = arg;
        // The pending values stay set only if the user confirms; onActivityResult then resumes the
        // sound request from them.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // ACTION_MANAGE_WRITE_SETTINGS opens the system page where the user
                            // can allow this app to modify system settings.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The "package:" uri names this application so the system opens its
                            // own write-settings page.
                            intent.setData(Uri.parse("package:com.seltatix.indiafmradios"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // A negative or other button clears the pending request so a stale
                            // position is never used later.
                            Audio100902.this.pendingRequestCode = -1;
                            Audio100902.this.pendingRequestArg = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // Cancelling the dialog clears the pending request the same way as the
                    // negative button.
                    Audio100902.this.pendingRequestCode = -1;
                    Audio100902.this.pendingRequestArg = -1;
                }
            }
        );
    }

    /**
     * Checked before each sound action; on API 23 and later a false result means the
     * write-settings screen must be shown first.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Settings.System.canWrite exists only from API 23; earlier versions grant WRITE_SETTINGS
        // with installation, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Request codes 1, 2 and 3 map to sound types 1, 2 and 4 (ringtone, notification, alarm in
     * getTypeLabel). The code and position are stored so the permission result callback can finish
     * the job.
     */
    private void requestRingtonePermission(int requestCode, int arg) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestArg = arg;

        // Storage permission is the second gate. When it is missing, the request code doubles as
        // the permission request code, so onRequestPermissionsResult can tell the three sound
        // types apart.
        int result = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale is due, the confirmation dialog comes first and
            // the permission request follows only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Reads the stored code rather than the parameter because this
                                    // runs after the dialog closes; only the cancel paths clear
                                    // it, and those never reach here.
                                    ActivityCompat.requestPermissions(Audio100902.this,
                                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio100902.this.pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    Audio100902.this.pendingRequestCode = -1;
                                    Audio100902.this.pendingRequestArg = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            Audio100902.this.pendingRequestCode = -1;
                            Audio100902.this.pendingRequestArg = -1;
                        }
                    }
                );
            } else {
                // The answer arrives in onRequestPermissionsResult, which takes the row from
                // pendingRequestArg.
                ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            // Permission is already held, so the sound is set at once. Code 3 becomes type 4 here
            // as well.
            switch (requestCode) {
                case 1:
                    setAsRingtone(arg, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(arg, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(arg, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The pending request is cleared after an immediate grant so a later settings-screen
            // return cannot repeat it.
            this.pendingRequestCode = -1;
            this.pendingRequestArg = -1;
        }
    }
    //endregion

    private void loadPlaylist(long maxAgeMillisecs) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, both handled by
        // PlaylistManagerReceiver.
        Intent loadIntent = new Intent("com.seltatix.indiafmradios.Audio100902.PlaylistManager.action.LOAD", null, this, Audio100902_PlaylistManager.class);
        // The same file name is used for save, expand and the load PendingIntent built in the row
        // menu, so all of them refer to one stored list.
        loadIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", "Audio100902_playlist.json");
        // Callers pass 86,400,000 ms (one day) or 0 from onCreate, and DateUtils.DAY_IN_MILLIS
        // from onRestart.
        loadIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    private void savePlaylist() {
        // Called from onStop for expandable lists and right after a loaded list has been merged.
        Intent saveIntent = new Intent("com.seltatix.indiafmradios.Audio100902.PlaylistManager.action.SAVE", null, this, Audio100902_PlaylistManager.class);
        saveIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", "Audio100902_playlist.json");
        // The list is handed over through the static setter before the service starts, so the save
        // reads it.
        Audio100902_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    //region Progress bar and blinker

    private void updateProgressUi() {

        // The bar is looked up again on each call because onStop drops the reference.
        progressBar = (SeekBar)findViewById(R.id.seekbar);
        if (progressBar != null) {

            // The bar follows the service only while it plays this activity's list; otherwise
            // every control is reset to the idle "no track" look.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                // Each refresh rebuilds the bar from the service: range, position, both time
                // labels and the play or pause button.
                progressBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The maximum equals the duration, so positions from the service can be set on
                    // the bar unchanged.
                    progressBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when none is shown or the
                    // placeholder is up, so error text set by the receiver is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String currentTime = null;
                    int position = audioService.getPosition();
                    // A position or duration of -1 means unknown and is shown as 0:00.
                    if (position != -1) {
                        progressBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        progressBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);

                    String totalTime = null;
                    int total = audioService.getDuration();
                    if (total != -1) {
                        totalTime = TimeFormatter.format(total);
                    } else {
                        totalTime = "0:00";
                    }
                    setTotalTimeText(totalTime);

                    // progressUpdater reposts itself every 1000 ms only while playing; the loop
                    // ends by itself on pause or stop.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    progressBar.setProgress(0);
                }

                // A fresh listener replaces the old one on every refresh.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek. The bar's own setProgress calls arrive with
                        // fromUser false.
                        if (fromUser && audioService != null) {
                            // If the service has moved to another list since the listener was set,
                            // the drag only updates the label.
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }

                });

                // audioService is non-null here from the branch condition, so the buttons follow
                // the real playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                // recyclerView is assumed non-null here and in many other places; onCreate sets it
                // unconditionally.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Used on the Stopped broadcast. Unlike updateProgressUi it only zeroes the bar and the
     * current time, leaving total time, title and buttons to the caller.
     */
    private static void resetProgressUi(Audio100902 activity) {
        if (activity.progressBar == null) {
            activity.progressBar = (SeekBar) activity.findViewById(R.id.seekbar);
        }
        if (activity.progressBar != null) {
            activity.progressBar.setProgress(0);
        }
        activity.setCurrentTimeText("0:00");
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when this list is the one playing, and exactly one of play
        // and pause is visible.
        boolean currentTrackIsPlaying = playing && isPlayingCurrentPlaylist();
        // Both buttons are looked up lazily and then cached in their fields.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (currentTrackIsPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (currentTrackIsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * One-second tick posted through the bar. It needs both service and bar, so once onStop drops
     * progressBar the next tick finds null and the loop ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && progressBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    progressBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // Same one-second self-rescheduling as in updateProgressUi; it stops as soon as
                // the service is not playing.
                if (audioService.isPlaying()) {
                    progressBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Stops the blinker only once the time label has been looked up, and leaves the label visible
     * so a stop never freezes it hidden.
     */
    private void resetBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Toggles the current-time label on each tick to show that playback is paused; resetBlink
     * stops it and leaves the label visible.
     */
    private Blinker blinker = new Blinker(
        new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                    // The flag flips after being applied. Starting from false, the first tick
                    // hides the label and the second shows it.
                    titleBlinkOn = !titleBlinkOn;
                }
            }
        }
    );
    //endregion

    //region Current and total time

    private void setCurrentTimeText(String time) {
        // Each of these setters finds its view once and caches it; when the layout has no such
        // view the call changes nothing.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is kept even when the view is missing so onSaveInstanceState can restore it.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    //endregion

    private void playTrack(int trackIndex) {
        // The index is set before the service receives the list, so it starts from the chosen
        // track.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem currentItem = null;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            // The item comes from the adapter; with no adapter or no item at that position nothing
            // is played.
            currentItem = ((PlaylistAdapter) adapter).getItem(trackIndex);
        }

        if (currentItem != null && audioService != null) {

            // The service always receives this activity's list, replacing whatever list it held
            // before.
            audioService.setPlaylist(playlist);
            // Position 0 with resuming off makes the track start from the beginning.
            audioService.startIndex = 0;
            audioService.setPlayOnStart(false);

            // Action and class come from the running service instance, so the intent reaches
            // exactly the service that is bound.
            Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioIntent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", trackIndex);
            startService(audioIntent);
            // Forces setTrackTitle and updateProgressUi to look the title view up again.
            trackTitleView = null;
            // When not yet bound, the UI refresh happens in onServiceConnected; serviceBinding
            // keeps onStart from binding a second time.
            if (! serviceBound) {
                serviceBinding = true;
                bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateProgressUi();
            }
        }
    }

    /**
     * Called from task callbacks. Work is posted to the handler so the dialog switch runs on the
     * main thread: progress dialog 3 is removed and dialog 2 is shown with the new text.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        // Clearing these first means a cancel of the progress dialog from here on finds no task
        // and does nothing.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // All six trackInfo fields are written before showDialog, so onPrepareDialog
                    // reads the new values.
                    Audio100902.fillTrackInfo(Audio100902.this, item, info);
                    // A new track's info always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    final boolean isNewHtml = Audio100902.this.isNewHtml(item.uri);
                }
            });
        }
    }

    private void setAsRingtone(int index, int type) {
        // Checks run in order: external storage, list, valid index, item, live stream, telephony.
        // Each failure ends in its own toast, and only an item passing all of them is sent to
        // SetRingtoneService.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // The toast names the requested sound type through getTypeLabel, so only
                        // types 1, 2 and 4 may reach this point.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Ringtone type 1 is refused on devices without telephony; notification
                        // and alarm sounds are still allowed.
                        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // Item, folder and type travel as extras; SetRingtoneReceiver listens
                            // for the service's RINGTONE_SET and ERROR actions.
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only types 1, 2 and 4 are valid; any other value throws IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        int id = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Builds the share text. Example: title "Song", album "A", year "1999" gives "Song (A, 1999)".
     * Web links also get their uri appended after a space. With no title the uri alone is used. A
     * null item yields an empty string inside the listening_to format.
     */
    private String getListeningText(AudioItem item) {
        String itemString = "";
        if (item != null) {
            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            if (title != null && title.length() > 0) {
                itemString = title;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Present parts are joined with ", " in album, artist, year order; for example
                // only artist "B" and year "2001" gives "Song (B, 2001)".
                if (hasAlbum || hasArtist || hasYear) {
                    itemString += " (";
                    if (hasAlbum) {
                        itemString += album;
                        if (hasArtist) {
                            itemString += ", " + artist;
                        }
                        if (hasYear) {
                            itemString += ", " + year;
                        }
                    } else if (hasArtist) {
                        itemString += artist;
                        if (hasYear) {
                            itemString += ", " + year;
                        }
                    } else if (hasYear) {
                        itemString += year;
                    }
                    itemString += ")";
                }
                if (item.isShareable()) {
                    if (itemString.length() > 0) {
                        itemString += " ";
                    }
                    itemString += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    itemString = item.uri;
                }
            }
        }
        // The listening_to format wraps the result in every case, even when it is empty.
        return getString(R.string.listening_to, itemString);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        int color = 0;
        // Looked up on every call rather than cached in a field.
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            // SHUFFLE keeps whatever drawable is set and only recolours it; the other modes reset
            // the shuffle icon first.
            switch (mode) {
                case SHUFFLE:
                    color = activeColor;
                    break;
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    // This branch applies its own filter and returns, so the shared call below
                    // runs only for SHUFFLE and SEQUENTIAL.
                    return;
            }
            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode goes to the local list and to the service's list. The service list is reshuffled
     * only when its tracks differ from ours, or ours is null. The mode is stored under
     * "PLAYLIST_MODE", which readShuffleModePref reads back.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The local list is reshuffled on every switch to SHUFFLE, even if it was already
                // in shuffle mode.
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            // When the service list already has the same order as ours it keeps that order, so
            // rows and playback stay aligned.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !svcPlaylist.hasSameOrder(playlist) : true)) {
                svcPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                // commit() writes synchronously, so a following getEffectiveShuffleMode already
                // sees the new value.
                ed.commit();
            }
        }
        // Options menu choices pass null and stay silent; indicator taps pass a message.
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            // ONE_TRACK swaps in the repeat-one icon; every other mode shows the plain repeat
            // icon, tinted active for ALL_TRACKS and inactive otherwise.
            switch (mode) {
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    // This call replaces the filter set on the line before, so ALL_TRACKS ends up
                    // tinted with activeColor.
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Stored under "REPEAT_MODE", the key readRepeatModePref reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // Unlike shuffle, the service gets the mode through its own setter, and no list is
        // reordered.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                // Written synchronously, like the shuffle mode, so the next getEffectiveRepeatMode
                // already reads it.
                ed.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * One Toast is reused so quick repeated toggles replace the text instead of queueing several
     * toasts.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = android.widget.Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * A value of -1 means "take the toolbar theme's primary text colour". If the theme attribute
     * is not resolved, activeColor keeps its previous value.
     */
    private void applyThemeColors(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                // Example: with a resolvable toolbar theme, activeColor becomes that theme's text
                // colour; with none, activeColor keeps its earlier value, 0xdfffffff on first use.
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeResId));
                activeColor = toolbarTextColor;
            }
        } else {
            activeColor = toolbarTextColor;
        }

        // The inactive colour falls back to the active colour, then to the theme's secondary text
        // colour when the theme resolves.
        inactiveColor = activeColor;
        // The theme is resolved a second time here, independently of the branch above.
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeResId), activeColor);
        }

        // Transport buttons, title and times take the active colour; shuffle and repeat start
        // inactive until their indicators are redrawn.
        ImageView v = (ImageView)findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView)findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        v = (ImageView)findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView)findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView)findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView)findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * OK and Cancel share one click listener that tells them apart by its which argument; back or
     * an outside touch calls cancelListener instead.
     */
    private void showConfirmDialog(String message, android.content.DialogInterface.OnClickListener listener, android.content.DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }
    //endregion

    //region Utility functions

    private static void fillTrackInfo(Audio100902 activity, final AudioItem item, final TrackInfo info) {
        // Without stream info only the item title is used. Otherwise the stream title follows
        // after two line separators, e.g. "Station" + eol + eol + "Now playing".
        if (info != null && info != TrackInfo.empty()) {
            // The platform line separator joins all lines of the title and the status text.
            String eol = System.getProperty("line.separator");
            activity.trackInfoTitle = (info.getSongTitle().length() > 0) ? (item.title + eol + eol + info.getSongTitle()) : item.title;
            // A status of 0 reads as offline and any other value as online.
            String statusText = (info.status != 0) ? activity.getString(R.string.metadata_status_online) : activity.getString(R.string.metadata_status_offline);

            statusText += eol;
            // Each figure is formatted into its own localised line: current with unique listeners,
            // then peak, maximum and bitrate.
            statusText += activity.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            statusText += eol;
            statusText += activity.getString(R.string.metadata_peak_listeners, info.peakListeners);
            statusText += eol;
            statusText += activity.getString(R.string.metadata_max_listeners, info.maxListeners);
            statusText += eol;
            statusText += activity.getString(R.string.metadata_bitrate, info.bitrate);

            activity.trackInfoShoutcast = statusText;
        } else {
            activity.trackInfoTitle = item.title;
            activity.trackInfoShoutcast = "";
        }

        // Artist, album and year are always cleared, so onPrepareDialog hides those rows.
        String metadata = "";
        activity.trackInfoArtist = metadata;
        activity.trackInfoAlbum = metadata;
        activity.trackInfoYear = metadata;

        activity.trackInfoDescription = item.description;
    }

    /**
     * False for null and for the uri last recorded as bad; only a new uri triggers a live stream
     * fetch.
     */
    private boolean isNewHtml(String html) {
        return ((html != null) && ! html.equals(lastBadHtml));
    }

    /**
     * False when the cache service is unbound or the path is null or empty; otherwise it checks
     * the resolved file on disk.
     */
    private static boolean isCachedFile(Audio100902 activity, String localUri) {
        if (activity.cacheService != null && localUri != null && localUri.length() > 0) {
            File file = new File(activity.cacheService.getCachedPath(localUri));
            return file.exists();
        }
        return false;
    }

    /**
     * Points the bound service at the freshly loaded list and tries to keep its current track. If
     * the service holds a list that matches neither this activity's list nor the new one, the
     * method returns early and leaves the service untouched. When the service list is null, the
     * new list is still handed over, with no index carried across.
     */
    private static void mergePlaylist(Audio100902 activity, Playlist newPlaylist) {
        if (activity.audioService != null) {
            if (newPlaylist != null) {
                Playlist svcPlaylist = activity.audioService.getPlaylist();
                if (svcPlaylist != null) {
                    Playlist.checkState();
                    // Index carry-over runs only when the service list is another instance of the
                    // same playlist as the new one. When it is the new list itself, only the
                    // playback state and the service playlist are updated.
                    if (svcPlaylist != newPlaylist) {
                        if (!svcPlaylist.matches(newPlaylist)) {
                            return;
                        }

                        // Find the service's current track in the new playlist
                        int newIndex = svcPlaylist.getCurrentIndex();
                        // The service list's own index is trusted only if the item at that index
                        // equals the service's current item. Otherwise the current item is looked
                        // up in the new list, first as an item and then by its uri, and the result
                        // is -1 when neither is found.
                        if (newIndex == -1 || !AudioItem.areSame(svcPlaylist.getItem(newIndex), activity.audioService.getCurrentItem())) {
                            AudioItem svcItem = activity.audioService.getCurrentItem();
                            if (svcItem != null) {
                                // Example: the service is on item X at index 4 of its old list,
                                // and X sits at index 2 in the new list; indexOf yields 2, which
                                // becomes the new current index.
                                newIndex = newPlaylist.indexOf(svcItem);
                                if (newIndex == -1) {
                                    newIndex = newPlaylist.indexOfUrl(svcItem.uri);
                                }
                            } else {
                                newIndex = -1;
                            }
                        }

                        // Select that track in the new playlist
                        if (newPlaylist.isValidIndex(newIndex)) {
                            // An index found neither way leaves the new list's own current index
                            // as it was.
                            newPlaylist.setCurrentIndex(newIndex);
                        }
                    }
                    // Copies the service's playback state so the new list reports the same
                    // playing, paused or stopped state as the list it replaces.
                    newPlaylist.playerState = activity.audioService.getState();
                }
                activity.audioService.setPlaylist(newPlaylist);
                // Reset after every hand-over, as in playTrack and the play button.
                activity.audioService.startIndex = 0;
            }
        }
    }

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The playlist manager receives a base list with the current modes plus the resource ids to
     * expand. It saves after expanding and answers with PLAYLIST_EXPANDED, which hides the refresh
     * indicator.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.seltatix.indiafmradios.Audio100902.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio100902_PlaylistManager.class);

        // The base list carries id, load mode, modes and owner but no tracks; the track arrays
        // reach the manager as resource ids in the extras below.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same id string is used for the directly built list in onCreate.
        expander.id = "Audio100902/playlist_19";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        // The effective modes come from preferences first, so the expanded list keeps the user's
        // choices.
        expander.shuffleMode = getEffectiveShuffleMode();
        expander.repeatMode = getEffectiveRepeatMode();
        expander.ownerClassName = getClass().getName();
        // Handed over through the static setter before startService, the same way savePlaylist
        // passes its list.
        Audio100902_PlaylistManager.setLoadedPlaylist(expander.build());

        // Set the extras on the intent for the playlist manager service
        expandIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID", R.array.Audio100902_track_files);
        expandIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio100902_track_titles);
        expandIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio100902_track_descriptions);
        expandIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio100902_track_types);

        expandIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", "Audio100902_playlist.json");
        expandIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        // Progress stays visible until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshItem();
    }

    /**
     * The adapter is created on first use and otherwise given the new list. The scroll position
     * saved earlier is then restored before any autoplay.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The activity serves as context, row click listener and context menu listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio100902));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // A track named by the launching intent takes priority over the generic autoplay of
            // track 0.
            if (autoPlayTrack >= 0) {
                boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on a different list.
                // It never interrupts active playback, and it never restarts a paused copy of this
                // list.
                if (audioService.isStopped() || (audioService.isPaused() && ! playlistsMatch)) {
                    // Example: an AutoPlayTrack extra of 3 with a stopped service plays row 3; if
                    // the service is already playing anything, nothing starts and the extra is
                    // dropped.
                    playTrack(autoPlayTrack);
                }
                // The autoplay flags are cleared whether or not a track started, so autoplay is
                // attempted at most once per launch.
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                // Same rule as above, but playback starts from the first row.
                boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! playlistsMatch)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Modes are kept in this named file; the scroll position uses the activity's own
     * getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.seltatix.indiafmradios.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order is preference, then local list, then service, then OFF. readRepeatModePref returns
     * non-null whenever prefs exist, so the fallbacks apply only if getPrefs yields null.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode mode = readRepeatModePref();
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
     * Same fallback order as getEffectiveRepeatMode with SEQUENTIAL last; because the preference
     * read itself defaults to SEQUENTIAL, a first run reports SEQUENTIAL rather than the list's
     * own mode.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode mode = readShuffleModePref();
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

    private Playlist.RepeatMode readRepeatModePref() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws if the stored name is not a RepeatMode constant.
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        return mode;
    }

    private Playlist.ShuffleMode readShuffleModePref() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws if the stored name is not a ShuffleMode constant.
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        return mode;
    }

    /**
     * True whenever the service holds an equivalent list, whatever its playback state.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Reads "listIndex" written by saveScrollPosition, defaulting to row 0; the value is a row
     * index, and that row is scrolled into view.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int topPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topPosition);
            }
        }
    }

    /**
     * Called from onPause and before a refresh, so the list reopens near the same row.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            // NO_POSITION (-1) appears when no row is fully visible and is stored as 0.
            int topPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topPosition == RecyclerView.NO_POSITION) {
                topPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", topPosition);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only mount or any other state returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True unless the device reports PHONE_TYPE_NONE; a missing TelephonyManager also counts as
     * having phone service.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhoneService = false;
            }
        }
        return hasPhoneService;
    }
    //endregion

    //region Overridden methods from PlaylistAdapter.ItemClickListener and PlaylistAdapter.ContextMenuListener interfaces
    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            // Logged once playTrack has been asked, whether or not anything started.
            Analytics.logEvent("Audio", "Play", "Audio100902");
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info),
        // and the item id carries the row position for onContextItemSelected.
        if (playlist != null && playlist.isValidIndex(position)) {
            // Example: a valid row 5 with every option on gets entries with group and item ids
            // (6,5), (1,5), (2,5), (3,5) and (4,5).
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track info entry is added only for rows with a non-null item.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with telephony, matching the check in
            // setAsRingtone.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }
    //endregion

    //region Overridden methods from AndromoActivity base class

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio100902_activity_title);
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
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        // -1 means no swatch colour; the controls keep their layout background.
        if (swatchColor != -1) {
            toolbarSwatch = swatchColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarSwatch);
            }
        }
        // titleColor may be -1, which applyThemeColors takes as a request to derive colours from
        // the toolbar theme.
        applyThemeColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    //endregion

    //region Overridden methods from Activity base class
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 is the write-settings screen opened by requestWriteSettings.
        switch (requestCode) {
            case 50:
                // Handle response for write settings permission
                if (canWriteSettings()) {
                    // Both values must still be set. A dialog cancel or a completed request resets
                    // them to -1 and stops the flow here.
                    if ((pendingRequestCode != -1) && (pendingRequestArg != -1)) {
                        requestRingtonePermission(pendingRequestCode, pendingRequestArg);
                    }
                } else {
                    // Still without permission after the settings screen, so the request is
                    // dropped without a message.
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                }
                break;
        }

        // The superclass sees every result, code 50 included.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // The service gets this list and plays its current index; without a list,
                        // index 0 is sent.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = 0;
                        if (playlist != null) {
                            trackIndex = playlist.getCurrentIndex();
                        }
                        audioIntent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", trackIndex);
                        // Player type 0 is sent with every play intent here and with the bind in
                        // onStart.
                        audioIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
                        startService(audioIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio100902");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        // Pause and stop go to the service whatever list it is playing.
                        Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(audioIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(audioIntent);
                    }
                    break;
                case R.id.prev:
                    // Prev and next go through the service only when it plays this list. Otherwise
                    // they move the local cursor and redraw the rows.
                    if (isPlayingCurrentPlaylist()) {
                        Intent audioIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(audioIntent);
                    } else {
                        if (playlist != null) {
                            // previous() and next(MANUAL) only move the list's current index; the
                            // refresh redraws the rows for the new index.
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(audioIntent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // The effective mode, not the list field, decides the toggle, so a stored
                    // preference wins over the list's own mode.
                    Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                    // Each press cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF.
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
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position set in onCreateItemContextMenu, and the group id
        // selects the action. A position of -1 is passed to the superclass untouched.
        int position = item.getItemId();
        if (position != -1) {
            Intent audioIntent;
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // Setting a sound takes two grants. WRITE_SETTINGS comes first through the
                        // system settings screen and resumes in onActivityResult. Storage
                        // permission follows in requestRingtonePermission.
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            // Positions here come from onCreateItemContextMenu, which adds entries
                            // only for valid indexes.
                            AudioItem currentItem = playlist.getItem(position);
                            if (currentItem != null) {
                                String extraText = getListeningText(currentItem);
                                // Share text falls back to the app name when nothing else was
                                // built.
                                if (extraText.length() == 0) {
                                    extraText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, extraText);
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
                // Group 12 queues a download without autoplay.
                case 12:
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(position);
                        // Only remote, non-live tracks are queued for download. An unbound cache
                        // service is reached through a DOWNLOAD intent with AUTOPLAY false.
                        if (currentItem != null && currentItem.isRemote() && !currentItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent cacheIntent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", currentItem.uri);
                                cacheIntent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            } else {
                                cacheService.requestDownload(currentItem.uri);
                            }
                        }
                    }
                    break;
                // Group 13 cancels a download; with no bound cache service nothing is sent.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem currentItem = playlist.getItem(position);
                        if (currentItem != null) {
                            cacheService.cancelDownload(currentItem.uri);
                        }
                    }
                    break;
                // Group 11 asks for a download with autoplay. The play request travels as a
                // PendingIntent carrying the row position, the playlist id and, when present, the
                // title.
                case 11:
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(position);
                        if (currentItem != null && currentItem.isRemote()) {
                            if (!currentItem.type.isLiveStream()) {
                                // Each PendingIntent gets a fresh request code from IdGenerator.
                                // Two PendingIntents with equal intents and the same request code
                                // resolve to one instance, and its extras (track index, title,
                                // playlist id) would be shared between downloads.
                                int requestCode = IdGenerator.next();
                                String title = currentItem.title;
                                // This local Intent shadows the audioService field for the rest of
                                // the block.
                                Intent audioService = new Intent("com.seltatix.indiafmradios.audio.action.PLAY", null, this, AudioService.class);
                                audioService.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", position);
                                audioService.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    audioService.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_ID", playlist.id);
                                }
                                audioService.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_MANAGER_PREFIX", Audio100902_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    audioService.putExtra("com.seltatix.indiafmradios.extra.TITLE", title);
                                }

                                // The playlist load is wrapped as a PendingIntent and passed
                                // along, so whatever fires the play intent can also reload this
                                // activity's saved playlist file.
                                Intent playlistLoadIntent = Audio100902_PlaylistManager.createLoadIntent(this, "Audio100902_playlist.json");
                                int loadRequestCode = IdGenerator.next();
                                PendingIntent loadIntent = PendingIntent.getService(this, loadRequestCode, playlistLoadIntent, 0);
                                audioService.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_LOAD_INTENT", loadIntent);

                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, audioService, 0);
                                if (pendingIntent != null) {
                                    // When the cache service is not bound, the download is
                                    // requested through a started-service intent with AUTOPLAY
                                    // true and the play PendingIntent attached. When it is bound,
                                    // the same request goes through download() directly.
                                    if (cacheService == null) {
                                        Intent cacheIntent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", currentItem.uri);
                                        cacheIntent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(cacheIntent);
                                    } else {
                                        cacheService.download(currentItem.uri, false, true, pendingIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Audio", "Play", "Audio100902");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 play the row exactly as a tap on it would.
                case 14:
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio100902");
                    break;
                // Group 19 deletes the cached copy, through a DELETE intent when the cache service
                // is unbound.
                case 19:
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(position);
                        if (currentItem != null) {
                            if (cacheService == null) {
                                Intent cacheIntent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", currentItem.uri);
                                startService(cacheIntent);
                            } else {
                                cacheService.deleteCached(currentItem.uri);
                            }
                        }
                    }
                    break;
                // Group 18 restarts a track from the beginning.
                case 18:
                    if (audioService != null && playlist != null) {
                        // The row counts as "playing current" only when the service holds this
                        // list and the row is its current index. In that case playback also seeks
                        // to 0. Otherwise only the cached resume position is reset, and only when
                        // the cache service is bound.
                        boolean playingCurrent = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        boolean mustRedraw = false;
                        if (playingCurrent) {
                            audioService.startIndex = 0;
                            audioService.setPlayOnStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            mustRedraw = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                            mustRedraw = true;
                        }
                        if (mustRedraw) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Group 16 pauses playback.
                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause and stop from the row menu act only on the row that is current in
                        // the service's copy of this list; other rows do nothing.
                        boolean playingCurrent = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (playingCurrent) {
                            audioService.startIndex = 0;
                            audioService.setPlayOnStart(false);
                            audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(audioIntent);
                        }
                    }
                    break;
                // Group 17 stops playback, under the same current-row condition as group 16.
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean playingCurrent = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (playingCurrent) {
                            audioService.startIndex = 0;
                            audioService.setPlayOnStart(false);
                            audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(audioIntent);
                        }
                    }
                    break;
                case 6:
                    // Show track info
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(position);
                        if (currentItem != null) {
                            pendingItem = currentItem;
                            // Dialog 3 is the progress dialog. onPrepareDialog starts the metadata
                            // fetch for pendingItem when the dialog is shown.
                            showDialog(3);
                        }
                    }
                    break;
                default:
                    // Unknown groups fall through to the superclass; every handled group reports
                    // true even if its guards skipped the action.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained here so onStart can register the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio100902_activity_title);

        ViewStub stub;
        // NO_ID leaves the inflated root with the id from its own layout rather than one from the
        // stub.
        stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden so it takes no space.
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Transport, shuffle and repeat buttons all route their clicks to onClick.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // R.id.recycler must exist in audio_main; recyclerView is dereferenced without a check
        // here and later.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appNameId starts at -1, so this lookup runs on every creation.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean tryingToStartActivity = false;
        // State is restored before the list is loaded, because showingTrackInfo and a pending item
        // change the max age chosen below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys here must match those written in onSaveInstanceState, including "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                // A restored pending track info request counts as an attempt to start, which
                // changes the playlist max age below.
                tryingToStartActivity = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Going through setTrackTitle puts the saved text on screen before the service
            // reconnects.
            statusText = savedInstanceState.getString("StatusText");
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
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            // A notification open disarms only the generic autoplay; an AutoPlayTrack extra still
            // applies in refreshAdapter and onServiceConnected.
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay is armed only on a fresh launch. Recreation after rotation or an open from the
        // notification leaves current playback alone.
        autoPlayPending = (savedInstanceState == null && ! fromNotification);
        // While the manager is busy no second load is started; its broadcast will deliver the
        // list.
        if (! Audio100902_PlaylistManager.isLoadingOrExpanding(this)) {
            // isExpandable inspects the type and file arrays, and its answer picks between the
            // manager and the direct build below.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio100902_track_types, R.array.Audio100902_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; 0 is passed instead while track
                // info is shown or being fetched.
                long maxAgeMillisecs = (!showingTrackInfo && !tryingToStartActivity) ? 24 * 60 * 60 * 1000 : 0;
                loadPlaylist(maxAgeMillisecs);
            } else {
                // A non-expandable playlist is built synchronously from the resource arrays, with
                // no service round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio100902/playlist_19";
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Audio100902_track_files, R.array.Audio100902_track_titles, R.array.Audio100902_track_descriptions, R.array.Audio100902_track_types);
                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.shuffleMode = getEffectiveShuffleMode();
                loaded.repeatMode = getEffectiveRepeatMode();
                loaded.ownerClassName = getClass().getName();
                // The list is complete here, so refreshAdapter can show it and try autoplay at
                // once.
                playlist = loaded.build();
                refreshAdapter();
            }
        } else {
            // After recreation the saved flags are kept; only a fresh start recomputes them while
            // the manager is still busy.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio100902_track_types, R.array.Audio100902_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio100902_PlaylistManager.isExpanding(this)) {
                // A running expand keeps the refresh progress visible across recreation.
                showRefreshItem();
            }
        }

        // Volume keys adjust the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout l = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, l);

        // Only the rotation at creation is kept in the field.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive colours from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The Activity caches each managed dialog by id, so this runs once per id until
        // removeDialog, while onPrepareDialog runs on every show.
        Dialog dialog;
        switch (id) {
            case 2:
                // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Closing by OK or cancel clears showingTrackInfo; the scroll offset is captured
                // only in onSaveInstanceState.
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clearing the flag on close keeps the dialog from reopening after
                            // recreation.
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
            // Dialog 3 is the busy indicator. Its lookup starts in onPrepareDialog, not here, so
            // every show starts a fresh one.
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel only tidies up when a fetch is running; the dialog is removed so
                        // the next showDialog(3) builds a fresh one.
                        if (pendingTask != null) {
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With shareVisible false the share item is removed from the menu rather than hidden.
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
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

        // The refresh item exists only for expandable playlists; a deferred start from
        // showRefreshItem is applied once the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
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

        LinearLayout l = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, l);
    }

    @Override
    public void onDestroy() {
        // The running track info task is cancelled and its references dropped; audioService is
        // cleared since the binding ended in onStop.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved first because refreshAdapter restores it when the
                // expanded list arrives.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio100902");
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
                handled = true;
                break;
            // This screen always answers this action with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                String extraText = "";
                // The service's now-playing text is preferred; otherwise the share text comes from
                // this list's current item.
                if (audioService != null && audioService.hasTrack()) {
                    // Example: now playing "Hit" on a shareable item gives the listening_to text
                    // for "Hit", a space, then the item's uri.
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        extraText = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isShareable()) {
                        if (extraText.length() > 0) {
                            extraText += " ";
                        }
                        extraText += item1.uri;
                    }
                } else {
                    if (playlist != null) {
                        int currentTrack = playlist.getCurrentIndex();
                        // A list with no current index leaves the text empty, so the app name
                        // fallback below applies.
                        if (currentTrack != -1) {
                            AudioItem item1 = playlist.getCurrentItem();
                            extraText = getListeningText(item1);
                        }
                    }
                }
                if (extraText.length() == 0) {
                    extraText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, extraText);
                startActivity(shareIntent);
                handled = true;
                break;
            // Shuffle choices leave handled false, so the superclass also sees them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat choices count as handled only when a list exists.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
        }
        // The superclass is asked only when nothing here handled the item, apart from the shuffle
        // choices above.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause, so restoreScrollPosition sees the latest row.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled from the trackInfo fields on every show; dialog 3 starts the lookup
        // that later replaces it.
        if (id == 2) {
            // Each section's heading, divider and text are shown together when its value is
            // non-empty and hidden together otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // A missing title shows the track_has_no_title text instead of hiding the
                    // section.
                    tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View view_line;
                View view_heading;
                TextView view_text;
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    view_heading = trackInfoView.findViewById(R.id.artist_heading);
                    if (view_heading != null) {
                        view_heading.setVisibility(View.VISIBLE);
                    }
                    view_line = trackInfoView.findViewById(R.id.artist_line);
                    if (view_line != null) {
                        view_line.setVisibility(View.VISIBLE);
                    }
                    view_text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (view_text != null) {
                        view_text.setText(trackInfoArtist);
                        view_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    view_heading = trackInfoView.findViewById(R.id.artist_heading);
                    if (view_heading != null) {
                        view_heading.setVisibility(View.GONE);
                    }
                    view_line = trackInfoView.findViewById(R.id.artist_line);
                    if (view_line != null) {
                        view_line.setVisibility(View.GONE);
                    }
                    view_text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (view_text != null) {
                        view_text.setVisibility(View.GONE);
                    }
                }
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    view_heading = trackInfoView.findViewById(R.id.album_heading);
                    if (view_heading != null) {
                        view_heading.setVisibility(View.VISIBLE);
                    }
                    view_line = trackInfoView.findViewById(R.id.album_line);
                    if (view_line != null) {
                        view_line.setVisibility(View.VISIBLE);
                    }
                    view_text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (view_text != null) {
                        view_text.setText(trackInfoAlbum);
                        view_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    view_heading = trackInfoView.findViewById(R.id.album_heading);
                    if (view_heading != null) {
                        view_heading.setVisibility(View.GONE);
                    }
                    view_line = trackInfoView.findViewById(R.id.album_line);
                    if (view_line != null) {
                        view_line.setVisibility(View.GONE);
                    }
                    view_text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (view_text != null) {
                        view_text.setVisibility(View.GONE);
                    }
                }
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    view_heading = trackInfoView.findViewById(R.id.year_heading);
                    if (view_heading != null) {
                        view_heading.setVisibility(View.VISIBLE);
                    }
                    view_line = trackInfoView.findViewById(R.id.year_line);
                    if (view_line != null) {
                        view_line.setVisibility(View.VISIBLE);
                    }
                    view_text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (view_text != null) {
                        view_text.setText(trackInfoYear);
                        view_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    view_heading = trackInfoView.findViewById(R.id.year_heading);
                    if (view_heading != null) {
                        view_heading.setVisibility(View.GONE);
                    }
                    view_line = trackInfoView.findViewById(R.id.year_line);
                    if (view_line != null) {
                        view_line.setVisibility(View.GONE);
                    }
                    view_text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (view_text != null) {
                        view_text.setVisibility(View.GONE);
                    }
                }
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    view_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    if (view_heading != null) {
                        view_heading.setVisibility(View.VISIBLE);
                    }
                    view_line = trackInfoView.findViewById(R.id.shoutcast_line);
                    if (view_line != null) {
                        view_line.setVisibility(View.VISIBLE);
                    }
                    view_text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (view_text != null) {
                        view_text.setText(trackInfoShoutcast);
                        view_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    view_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    if (view_heading != null) {
                        view_heading.setVisibility(View.GONE);
                    }
                    view_line = trackInfoView.findViewById(R.id.shoutcast_line);
                    if (view_line != null) {
                        view_line.setVisibility(View.GONE);
                    }
                    view_text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (view_text != null) {
                        view_text.setVisibility(View.GONE);
                    }
                }
                // Only the description sits in a scroll view whose offset is restored.
                final ScrollView view_descr;
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    view_heading = trackInfoView.findViewById(R.id.description_heading);
                    if (view_heading != null) {
                        view_heading.setVisibility(View.VISIBLE);
                    }
                    view_line = trackInfoView.findViewById(R.id.description_line);
                    if (view_line != null) {
                        view_line.setVisibility(View.VISIBLE);
                    }
                    view_text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (view_text != null) {
                        view_text.setText(trackInfoDescription);
                        view_text.setVisibility(View.VISIBLE);
                        view_descr = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (view_descr != null) {
                            // The scroll is posted so it runs after the dialog has been laid out.
                            view_descr.post(new Runnable() {
                                @Override
                                public void run() {
                                    view_descr.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    view_heading = trackInfoView.findViewById(R.id.description_heading);
                    if (view_heading != null) {
                        view_heading.setVisibility(View.GONE);
                    }
                    view_line = trackInfoView.findViewById(R.id.description_line);
                    if (view_line != null) {
                        view_line.setVisibility(View.GONE);
                    }
                    view_text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (view_text != null) {
                        view_text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Copied to a final local so the task listener and the posted runnable work with a
            // fixed item even if the field changes.
            final AudioItem activityPendingItem = pendingItem;
            if (activityPendingItem != null) {
                // Live streams use StreamInfoTask2 unless the uri is the one last recorded as bad,
                // in which case empty info is shown at once.
                if (activityPendingItem.type.isLiveStream()) {
                    // isNewHtml is false for a null uri as well, which also leads to the
                    // empty-info dialog.
                    if (isNewHtml(activityPendingItem.uri)) {
                        pendingItem = activityPendingItem;
                        // The listener records a failed uri in lastBadHtml (codes -3 and -1).
                        StreamInfoTask2.ResultListener listener = new Audio100902StreamResultListener(this, activityPendingItem);
                        StreamInfoTask2 streamTask = new StreamInfoTask2(listener);
                        pendingTask = streamTask;
                        // pendingTask is set before execute, so a cancel of dialog 3 can reach the
                        // task at once.
                        streamTask.execute(new String[] { activityPendingItem.uri });
                    } else {
                        showTrackInfo(activityPendingItem, TrackInfo.empty());
                    }
                }
                else {
                    pendingItem = activityPendingItem;
                    TrackInfoListener listener = new Audio100902TrackMetadataListener(this, activityPendingItem);
                    // Asset tracks are read from the APK. An IOException from openFd drops the
                    // request and shows the title-only dialog.
                    if (activityPendingItem.isAsset()) {
                        // Get local metadata
                        AssetInfoTask metadataTask = new AssetInfoTask(listener);
                        pendingTask = metadataTask;
                        try {
                            String fileName = activityPendingItem.uri;
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null
                            // or empty folder leaves the uri as is.
                            if (playlist != null && playlist.folder != null && ! "".equals(playlist.folder)) {
                                fileName = playlist.folder + "/" + fileName;
                            }
                            // openFd gives a descriptor into the packaged asset; it throws for an
                            // asset stored compressed, which lands in the catch below.
                            metadataTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                // Posted rather than run directly, so the switch to dialog 2
                                // happens after onPrepareDialog returns.
                                handler.post(new Audio100902ShowTrackInfoRunnable(this, activityPendingItem));
                            }
                        }
                    } else {
                        // Non-asset items go to StreamInfoTask with the same metadata listener.
                        StreamInfoTask infoTask = new StreamInfoTask(listener);
                        pendingTask = infoTask;
                        infoTask.execute(new String[] { activityPendingItem.uri });
                    }
                }
            } else {
                // With nothing pending, for example after recreation without a request, the
                // progress dialog is simply closed.
                if (handler != null) {
                    // Posted so the dialog is removed after its preparation finishes rather than
                    // in the middle of it.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                // The entry for the effective mode is checked each time the menu is prepared.
                MenuItem shuffleModeSubItem = shuffleModeSubMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeSubItem != null) {
                    shuffleModeSubItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                // Starts at the off entry, so OFF and any other mode mark it.
                int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        break;
                }
                MenuItem repeatModeSubItem = repeatModeSubMenu.findItem(resId);
                if (repeatModeSubItem != null) {
                    repeatModeSubItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // grantResults can be empty when the request is interrupted, so the length is
                // checked before indexing.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // pendingRequestArg still holds the row from requestRingtonePermission, since
                    // the clearing below runs after the switch.
                    setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared for every outcome, including denial and codes passed to
        // the superclass.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // After a restart an expanded list is expanded again, and a saved one is reloaded with a
        // one-day max age (86,400,000 ms).
        if (playlistExpandable) {
            // Only expandable lists react to a restart.
            AdHelper.reset();
            PlaylistStatus status = Audio100902_PlaylistManager.getStatus(this);
            // An expanded list is expanded again rather than loaded; the return skips the load
            // check.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Only set here and only cleared in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved so the fetch restarts after recreation.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is read from the live view only while the dialog is showing;
                // otherwise the last stored value is kept.
                trackInfoScrollY = scrollView.getScrollY();
                // Example: a description scrolled down 240 pixels is saved as 240 and posted back
                // through scrollTo(0, 240) when dialog 2 is prepared again.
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
        // StatusText lets onCreate redraw the title before the service reconnects.
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding prevents a second bind while one is pending; the START action with
        // BIND_AUTO_CREATE creates the service if needed.
        if (! serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent audioIntent = new Intent("com.seltatix.indiafmradios.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound without an action; cacheBound is set only once its connection
        // arrives.
        if (! cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered in onStart and removed in onStop; the null checks keep each one
        // registered once.
        if (audioReceiver == null) {
            // AudioServiceReceiver tells these five broadcasts apart by action.
            IntentFilter audioFilter = new IntentFilter("com.seltatix.indiafmradios.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.seltatix.indiafmradios.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.seltatix.indiafmradios.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.seltatix.indiafmradios.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.seltatix.indiafmradios.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            // Every playlist manager action carries this activity's class name, so broadcasts
            // meant for another screen's list do not match.
            IntentFilter playlistFilter = new IntentFilter("com.seltatix.indiafmradios.Audio100902.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.seltatix.indiafmradios.Audio100902.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.seltatix.indiafmradios.Audio100902.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.seltatix.indiafmradios.Audio100902.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.seltatix.indiafmradios.Audio100902.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // This may run before binding completes; it shows the idle state until onServiceConnected
        // refreshes it.
        updateProgressUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The list is saved only when expandable, and not while a save is already in progress.
        if (playlistExpandable && ! Audio100902_PlaylistManager.isSavingOrExpanding(this)) {
            // The merged list is handed to the manager through the static slot before the service
            // starts.
            savePlaylist();
        }
        // Clean up the current cache task
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the Audio service
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Receivers are dropped here so the next onStart registers fresh ones.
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

        // Break reference to any old view that might not be present anymore
        trackTitleView = null;
        progressBar = null;

        // Also clears the deferred start so a menu rebuilt later does not show progress.
        hideRefreshItem();
    }
    //endregion

    //region Service connections

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be a ServiceBinder from this app's own service;
            // serviceRef.get() may yield null, which the checks below allow for.
            ServiceBinder b = (ServiceBinder) binder;
            audioService = (AudioService) b.serviceRef.get();
            // Set even when the reference yielded null, so no second bind is attempted.
            serviceBound = true;

            // Update the UI
            updateProgressUi();

            if (audioService != null) {
                // A paused service on this list starts the blinking time display right after
                // binding.
                if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Update the playlist
            if (playlist != null) {
                if (audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    // An empty service list is replaced by ours. An equivalent list is adopted
                    // from the service instead, so activity and service share one instance and one
                    // current index.
                    if (svcPlaylist == null || svcPlaylist.size() == 0) {
                        // A service with no list, or an empty one, gets ours without starting
                        // playback.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setPlayOnStart(false);
                    } else {
                        if (playlist.matches(svcPlaylist)) {
                            playlist = svcPlaylist;
                            audioService.startIndex = 0;
                            audioService.setPlayOnStart(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(svcPlaylist);
                            }
                        }
                    }
                    // Service connection is the other place autoplay can fire. Whichever of this
                    // and refreshAdapter runs first with both list and service present consumes
                    // the flags.
                    boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                    if (autoPlayTrack >= 0) {
                        if (audioService.isStopped() || (audioService.isPaused() && ! playlistsMatch)) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        if (audioService.isStopped() || (audioService.isPaused() && ! playlistsMatch)) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }

            // Indicators are redrawn on every connect, whether or not a list exists yet.
            updateShuffleIndicator(getEffectiveShuffleMode());
            updateRepeatIndicator(getEffectiveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // audioService keeps its last value; only the bound flag changes.
            serviceBound = false;
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            cacheService = (AudioCacheService) b.serviceRef.get();
            cacheBound = true;
            // The shared cache file is made current first, then this activity's own cache file is
            // merged into it.
            cacheService.setCurrentFilename("audio_cache.dat");
            cacheService.loadAndMerge("Audio100902_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The pending task reference is dropped together with the binding.
            pendingSetTask = null;
        }

    };

    private LoadTask pendingSetTask;
    //endregion

    //region Broadcast receivers

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this activity's list, so
            // another list's playback never changes this screen.
            if (!Audio100902.this.isPlayingCurrentPlaylist()) {
                // Swallow events from services playing a different playlist
                return;
            }

            // A STATE_CHANGED broadcast carries the state name in its STATE extra.
            if ("com.seltatix.indiafmradios.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.seltatix.indiafmradios.extra.STATE");
                int playerTypeId = intent.getIntExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or names no PlaybackState
                // constant.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        Audio100902.resetProgressUi(Audio100902.this);
                        Audio100902.this.updatePlayPauseButtons(false);
                        Audio100902.this.resetBlink();
                        // On stop the title is blanked, but the "no track" placeholder is kept as
                        // is.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            Audio100902.this.setTrackTitle("");
                        }
                        break;
                    // Playing refreshes the whole bar, which also restarts the one-second updater.
                    case Playing:
                        Audio100902.this.updateProgressUi();
                        Audio100902.this.updatePlayPauseButtons(true);
                        Audio100902.this.resetBlink();
                        break;
                    // Paused starts the blinker; Playing, Preparing and Stopped stop it through
                    // resetBlink.
                    case Paused:
                        Audio100902.this.updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Preparing already shows the pause button and resets the time to 0:00 before
                    // the new track reports a position.
                    case Preparing:
                        if (audioService != null) {
                            Audio100902.this.setTrackTitle(audioService.getNowPlayingText());
                        }
                        Audio100902.this.updatePlayPauseButtons(true);
                        Audio100902.this.resetBlink();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                }

                // Every state change redraws the list rows, since rows show the current track's
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.seltatix.indiafmradios.broadcast.POSITION_CHANGED".equals(action)) {

                // The extra defaults to 0 when absent, and updates are applied only while the bar
                // is present.
                if (progressBar != null) {
                    int seekPosition = intent.getIntExtra("com.seltatix.indiafmradios.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlayingText = intent.getStringExtra("com.seltatix.indiafmradios.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        // Text from a stopped service is blanked unless the placeholder is already
                        // showing, so a stale title does not reappear after stop.
                        if (state == AudioService.PlaybackState.Stopped && statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                Audio100902.this.setTrackTitle(nowPlayingText);
            } else if ("com.seltatix.indiafmradios.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.seltatix.indiafmradios.broadcast.ERROR".equals(action)) {
                // An ERROR broadcast replaces the title line with its message; a null message
                // leaves the title alone.
                String errorMessage = intent.getStringExtra("com.seltatix.indiafmradios.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio100902.this.setTrackTitle(errorMessage);
                }
            }

        }

    }
    //endregion

    //region
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.seltatix.indiafmradios.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.seltatix.indiafmradios.Audio100902.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                boolean playlistsMatch = true;
                // && binds tighter than ||, so this reads "no service, or (service list non-null
                // and not the same as ours)". A service with a null playlist still counts as a
                // match. When playlistsMatch stays true, audioService is known to be non-null at
                // the setPlaylist call below.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    playlistsMatch = false;
                }

                // The modes are read before the list is replaced, so the stored user choices
                // override whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                // A null result leaves the current list and rows untouched.
                Playlist newList = Audio100902_PlaylistManager.getLoadedPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // mergePlaylist runs before the adapter sees the list, so the rows start on
                    // the service's current track.
                    mergePlaylist(Audio100902.this, playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());
                    // The merged list is written straight back, so the saved file reflects the
                    // index and modes just applied.
                    savePlaylist();
                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Progress refresh and blinker restart happen only after a load, not after an
                    // expand.
                    updateProgressUi();
                    if (audioService != null) {
                        boolean currentTrackIsPlaying = isPlayingCurrentPlaylist();
                        if (currentTrackIsPlaying) {
                            AudioService.PlaybackState state = audioService.getState();
                            if (state == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.seltatix.indiafmradios.Audio100902.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();

            } else if ("com.seltatix.indiafmradios.Audio100902.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean playlistsMatch = true;
                // Same precedence as the loaded case: true when the service's list is null or
                // isSameAs ours; false when there is no service at all.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    playlistsMatch = false;
                }

                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                // Same steps as PLAYLIST_LOADED, except that nothing is saved here; the manager
                // was asked to save after expanding.
                Playlist newList = Audio100902_PlaylistManager.getLoadedPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(Audio100902.this, playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());
                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                }
                // Runs even when the manager returned no list, so the refresh indicator never
                // stays on after an expand finishes.
                hideRefreshItem();
            } else if ("com.seltatix.indiafmradios.Audio100902.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing ...
            } else if ("com.seltatix.indiafmradios.Audio100902.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorString = intent.getStringExtra("com.seltatix.indiafmradios.PlaylistManager.extra.STATUS");
                if (errorString != null) {
                    // valueOf throws for a status string that is not a PlaylistStatus constant;
                    // only ERROR_EXPANDING has an effect.
                    PlaylistStatus error = PlaylistStatus.valueOf(errorString);
                    switch (error) {
                        case ERROR_EXPANDING:
                            // Only the refresh indicator is reset; the current list stays as it
                            // was.
                            hideRefreshItem();
                            break;
                    }
                }
            }
        }
    }
    //endregion

    //region CacheSyncTask

    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute(); every step of doInBackground reads through it.
         */
        Audio100902 activity;

        /**
         * Runs off the main thread. It walks every row and brings the cache entries in line with
         * files on disk, the download setting and the service's playback state, returning whether
         * any entry changed.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            boolean mustRedraw = false;

            if (activity.playlist != null && activity.cacheService != null) {

                boolean allowCellNetwork = NetworkState.isDownloadAllowed();
                boolean allowWifi = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    AudioService svc = activity.audioService;
                    Playlist svcPlaylist = svc.getPlaylist();
                    // True when the service's list matches ours, so its current item can be
                    // compared with our rows.
                    boolean svcListIsPlaylistList = activity.playlist.matches(svcPlaylist);
                    // When the service plays another list, AudioItem.empty() stands in for the
                    // current track for the match test below.
                    AudioItem currentTrack = ((svcListIsPlaylistList) ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int playlistSize = activity.playlist.size();
                    // isCancelled() is checked for every track so the cancel issued in onStop ends
                    // the scan early.
                    for (int playlistIndex = 0; playlistIndex < playlistSize && ! isCancelled(); playlistIndex++) {

                        // Null rows are skipped without touching the cache.
                        AudioItem item = activity.playlist.getItem(playlistIndex);
                        if (item == null) {
                            continue;
                        }
                        String fileName = item.uri;
                        boolean isCurrent = item.isSameAs(currentTrack);

                        // If a track has a cache entry ...
                        if (activity.cacheService.hasItem(fileName)) {

                            // Check if the cache entry is coherent
                            CacheItem cacheItem = activity.cacheService.getCacheItem(fileName);
                            if (cacheItem.downloaded) {
                                boolean cellNetworkOk = true;
                                if (cacheItem.downloaded) {
                                    if (! allowCellNetwork) {
                                        cellNetworkOk = false;
                                    }
                                }
                                // An entry marked downloaded is demoted when cellular use is not
                                // allowed or its local file no longer exists.
                                if (!cellNetworkOk || (!isCachedFile(activity, cacheItem.fileName))) {
                                    // Example: a row marked downloaded whose cached file was
                                    // deleted gets its flag cleared, and the rows are redrawn
                                    // afterwards.
                                    activity.cacheService.setItemFlag(fileName, false);
                                    mustRedraw = true;
                                }
                            } else {
                                // An entry whose state says DOWNLOADED but whose flag is false is
                                // reconciled: the flag is set if the file is present and cellular
                                // use is allowed, and the state drops to NONE otherwise.
                                if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean fileOk = (allowCellNetwork && isCachedFile(activity, cacheItem.fileName));
                                    if (fileOk) {
                                        activity.cacheService.setItemFlag(fileName, true);
                                    } else {
                                        activity.cacheService.setItemStatus(fileName, CacheState.NONE);
                                    }
                                    mustRedraw = true;
                                }
                            }

                            CacheState state = cacheItem.state;

                            // Check if correct states are set for current and other tracks
                            if (allowWifi && state == CacheState.QUEUED) {

                                // Tells the AudioCacheService to start the downloads
                                if ((item != null) && item.isRemote() && !item.type.isLiveStream()) {
                                    activity.cacheService.requestDownload(item.uri);
                                }

                            } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                // PLAYING or STREAMING left on any track that is not the service's
                                // current one is reset to STOPPED.
                                if (!svcListIsPlaylistList || !isCurrent) {
                                    activity.cacheService.setItemStatus(fileName, CacheState.STOPPED);
                                    mustRedraw = true;
                                }
                            }
                        }

                        // Reflect the current track's playback state in the cache
                        if (svcListIsPlaylistList && isCurrent) {
                            CacheState playState;
                            // Streaming is checked inside playing, so a streaming track records
                            // STREAMING rather than PLAYING.
                            if (svc.isPlaying()) {
                                if (svc.isStreaming()) {
                                    playState = CacheState.STREAMING;
                                } else {
                                    playState = CacheState.PLAYING;
                                }
                            } else {
                                if (svc.isPaused()) {
                                    playState = CacheState.PAUSED;
                                } else {
                                    // A current track that is neither playing nor paused keeps its
                                    // cache state untouched.
                                    continue;
                                }
                            }

                            // The current row's entry is overwritten with STREAMING, PLAYING or
                            // PAUSED on every pass.
                            activity.cacheService.setItemStatus(fileName, playState);
                            mustRedraw = true;

                        }
                    }
                } else {
                    // Without a service no row is current, so only flag and file coherence is
                    // checked.
                    int playlistSize = activity.playlist.size();
                    for (int playlistIndex = 0; playlistIndex < playlistSize && ! isCancelled(); playlistIndex++) {

                        AudioItem item = activity.playlist.getItem(playlistIndex);
                        if (item == null) {
                            continue;
                        }
                        String fileName = item.uri;

                        // If a track has a cache entry ...
                        if (activity.cacheService.hasItem(fileName)) {

                            // Check if the cache entry is coherent
                            CacheItem cacheItem = activity.cacheService.getCacheItem(fileName);
                            if (cacheItem.downloaded) {
                                boolean cellNetworkOk = true;
                                if (cacheItem.downloaded) {
                                    if (! allowCellNetwork) {
                                        cellNetworkOk = false;
                                    }
                                }
                                if (!cellNetworkOk || (!isCachedFile(activity, cacheItem.fileName))) {
                                    activity.cacheService.setItemFlag(fileName, false);
                                    mustRedraw = true;
                                }
                            } else {
                                if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean fileOk = (allowCellNetwork && isCachedFile(activity, cacheItem.fileName));
                                    if (fileOk) {
                                        activity.cacheService.setItemFlag(fileName, true);
                                    } else {
                                        activity.cacheService.setItemStatus(fileName, CacheState.NONE);
                                    }
                                    mustRedraw = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
            }

            // true tells onPostExecute that at least one entry changed and the rows must be
            // redrawn.
            return mustRedraw;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast and unboxing hold.
            boolean mustRedraw = (Boolean) result;
            // A cancelled task never touches the adapter, even if it had changes to report.
            if (! isCancelled()) {
                if (mustRedraw) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        /**
         * A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the adapter is never
         * touched after a cancel.
         */
        @Override
        protected final void onCancelled() { }
    }

    //endregion


    // The split-out track info helpers (Audio100902StreamResultListener,
    // Audio100902TrackMetadataListener, Audio100902ShowTrackInfoRunnable) call these steps.
    // Ends the lookup.
    void resetTrackInfo() {
        pendingTask = null;
        pendingItem = null;
    }

    // The filled dialog starts at its top.
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    // Nothing is left to prepare before showDialog: onPrepareDialog fills the dialog from the fields.
    void hideTrackInfoProgress() {
    }
}
