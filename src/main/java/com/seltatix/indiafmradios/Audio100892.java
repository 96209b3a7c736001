/*
 * Shows a list of audio tracks and drives their playback through a bound AudioService. A bound
 * AudioCacheService tracks downloads, and Audio100892_PlaylistManager, started as a service,
 * loads, expands and saves the playlist and answers through local broadcasts. onCreate either
 * builds the playlist straight from resource arrays or asks the manager for it; onStart binds both
 * services and registers three receivers, and onStop saves, unbinds and unregisters them. The
 * playlist field is shared by the adapter, the receivers and the service connection, and the
 * activity adopts the service's playlist object when the two match. Repeat and shuffle modes live
 * in a preferences file and are reapplied after every reload.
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

import com.seltatix.indiafmradios.AudioService.PlaybackState;
import com.seltatix.indiafmradios.CacheItem.CacheState;
import com.seltatix.indiafmradios.Playlist.AdvanceReason;
import com.seltatix.indiafmradios.Playlist.LoadMode;
import com.seltatix.indiafmradios.Playlist.RepeatMode;
import com.seltatix.indiafmradios.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for the transport buttons and as item-click and context-menu listener
 * for PlaylistAdapter rows, so button and row actions all come back to this instance.
 */
public class Audio100892 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Dialog ids for the showDialog, onCreateDialog and onPrepareDialog trio: 3 is the spinner
     * shown while track metadata is fetched, and 2 is the finished info dialog that replaces it.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request codes kept in pendingRequestCode and passed to ActivityCompat.requestPermissions;
     * onRequestPermissionsResult and checkStoragePermissionAndSet map each one back to a
     * RingtoneManager type.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    /**
     * Activity-result code for the system write-settings screen; onActivityResult resumes the
     * pending sound request when a result comes back with this code.
     */
    private static final int REQUEST_WRITE_SETTINGS_FOR_SET_RINGTONE = 50;
    /**
     * Context-menu group ids; every entry added in onCreateItemContextMenu uses the row position
     * as its item id, and onContextItemSelected dispatches on the group.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    /**
     * Groups 11 to 19 are dispatched in onContextItemSelected in the same way, with the row
     * position again carried as the item id.
     */
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESTART = 18;
    private static final int MENU_GROUP_DELETE_CACHED = 19;
    /**
     * 24 hours in milliseconds (24 × 60 × 60 × 1000 = 86,400,000), passed as the maximum age of
     * the saved playlist file when it is loaded.
     */
    private static final long PLAYLIST_MAX_AGE = 86400000L;

    private static boolean initialFlag = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent named "material" can
     * be reached.
     */
    private static AndromoActivity.ActivityHelper linkChecker = new AndromoActivity.ActivityHelper();
    /**
     * -1 means not looked up yet; onCreate fills it once from AppInfo.getAppNameId(this).
     */
    int appNameId = -1;
    /**
     * Local broadcast hub; each of the three receivers below is non-null exactly while it is
     * registered, from onStart until onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Last text passed to setTrackTitle; compared with the no_track string to decide whether the
     * title needs refreshing, and saved across recreation under "StatusText".
     */
    private String statusText;
    /**
     * Playlist currently listed; replaced when the manager reports a load or expansion, and
     * swapped for the service's own object when onServiceConnected finds that they match.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private boolean blinkVisible = false;
    /**
     * Position and request code waiting on a permission dialog or the settings screen; -1 in
     * either means nothing is pending.
     */
    private int pendingItemPosition = -1;
    private int pendingRequestCode = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Switches for the row context-menu entries; with these start values only track info and share
     * are offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Screen rotation captured once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Set in onCreate for a fresh launch that did not come from the notification; whichever of
     * refreshAdapter or onServiceConnected first sees both playlist and service tries to start
     * track 0 and clears it.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the "AutoPlayTrack" intent extra; when it is 0 or more it takes precedence
     * over autoPlayPending and is cleared after a single attempt.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * True when the track resources must be expanded by the playlist manager; gates saving in
     * onStop and reloading in onRestart, and survives recreation.
     */
    private boolean playlistExpandable;
    /**
     * The refresh action; null until the menu is created, and null when the menu drops its refresh
     * entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps its refresh entry; set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records a spinner request made while refreshMenuItem was still null, so onCreateOptionsMenu
     * can expand the action later; saved across recreation.
     */
    private boolean refreshSpinnerShown;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Service instance taken from the binder in onServiceConnected; it is cleared only in
     * onDestroy, so the reference outlives the unbind done in onStop.
     */
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheTask;
    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect;
     * serviceBindRequested stops onStart from binding again while a bind is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Icon and text tints; these start values hold until applyThemeColors runs at the end of
     * onCreate and again when the toolbar swatch is ready.
     */
    private int primaryIconColor = 0xDFFFFFFF;
    private int secondaryIconColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * One reused Toast, so repeated mode toggles replace the shown message instead of queuing a
     * toast each.
     */
    private Toast toast = null;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * UI thread; used to remove or show dialogs outside the dialog callbacks.
     */
    private final Handler handler = new Handler();

    // Makes the current time blink while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Lowercases the prefix and appends the suffix, giving "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds share text for one item: the title, then in parentheses whichever of artist, album
     * and year are non-empty, comma separated, then the uri for a shareable item, all placed in
     * the listening_to string. With title "Song", artist "A", no album and year "1999" it forms
     * "Song (A, 1999)", and a shareable item adds a space and its uri. Without a title the uri
     * alone is used, and a null item yields an empty label inside the string.
     */
    private String buildTrackLabel(AudioItem item) {
        String trackLabel = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += (", " + album);
                        }
                        if (hasYear) {
                            title += (", " + year);
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += (", " + year);
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                trackLabel = title;
            } else {
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    trackLabel = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackLabel);
    }

    /**
     * Records the request in the pending fields first, because the answer can arrive later through
     * the dialog, onRequestPermissionsResult or never. With storage permission already granted it
     * sets the sound at once and clears the pending fields; otherwise it asks, showing the
     * rationale dialog first when the platform wants one.
     */
    private void checkStoragePermissionAndSet(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingItemPosition = position;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK and Cancel share this listener (see showConfirmDialog), so which tells them
                // apart; anything but OK drops the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Sends the stored pendingRequestCode, so
                                // onRequestPermissionsResult receives the same code the menu
                                // chose.
                                ActivityCompat.requestPermissions(Audio100892.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemPosition = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission already held: the request code picks the RingtoneManager type, and any
            // other code does nothing here.
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemPosition = -1;
        }
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE; separate from getPreferences,
     * which keeps the list position and current track.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.seltatix.indiafmradios.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved preference wins: readSavedRepeatMode returns null only when there is no
     * preferences object and otherwise falls back to OFF, so the playlist and service values are
     * consulted only in that null case.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = readSavedRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same precedence as getRepeatMode: the stored PLAYLIST_MODE wins, with SEQUENTIAL as the
     * stored default.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = readSavedShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Reads the stored enum name, defaulting to OFF's name; valueOf throws
     * IllegalArgumentException if a stored name matches no constant.
     */
    private RepeatMode readSavedRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String prefsMode = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(prefsMode);
        }
        return repeatMode;
    }

    private ShuffleMode readSavedShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String prefsMode = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(prefsMode);
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the index written by saveListPosition, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when no row is fully visible) in the activity's own
     * preferences, along with the playlist's player state and current index; commit writes
     * synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        int track = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", track);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service holds a playlist that matches reports as this one; most UI
     * updates and broadcasts are ignored otherwise.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * A device whose TelephonyManager reports PHONE_TYPE_NONE cannot take a ringtone; when no
     * TelephonyManager is returned the device is assumed capable.
     */
    private boolean isPhoneCapable() {
        boolean phoneCapable = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            phoneCapable = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return phoneCapable;
    }

    /**
     * Setting a sound needs external storage in the MEDIA_MOUNTED state.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * When the menu does not exist yet, the request is remembered in refreshSpinnerShown and
     * replayed by onCreateOptionsMenu; once the action is expanded the flag is cleared.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinnerShown = false;
        } else {
            refreshSpinnerShown = true;
        }
    }

    /**
     * Collapses the action view and also drops any deferred spinner request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinnerShown = false;
    }

    /**
     * Both buttons report to positiveListener, which reads its which argument; back presses and
     * outside taps go to cancelListener instead.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener positiveListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(prompt).setPositiveButton(android.R.string.ok, positiveListener).setNegativeButton(android.R.string.cancel, positiveListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Playing counts only for this activity's playlist, so another playlist playing in the service
     * still shows the play button here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Redraws the seek bar, times, title and buttons from the service. When the service plays this
     * playlist it sets the bar's range to the track duration, shows position and duration, starts
     * the one-second progressUpdater while playing and wires user seeks to the service. Otherwise
     * it disables the bar, zeroes both times, shows no_track, stops blinking and redraws the rows.
     */
    private void refreshPlaybackUi() {
        String time;

        // Looked up on every call because onStop clears the cached reference.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when none has been shown or it still says
                    // no_track, so text set by NOW_PLAYING_TEXT broadcasts is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currPos = audioService.getPosition();
                    // -1 from the service means no position yet; the bar and the label then show
                    // 0:00.
                    if (currPos != -1) {
                        seekBar.setProgress(currPos);
                        time = TimeFormatter.format(currPos);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);

                    int totalTime = audioService.getDuration();
                    time = "0:00";
                    if (totalTime != -1) {
                        time = TimeFormatter.format(totalTime);
                    }
                    setTotalTimeText(time);

                    if (audioService.isPlaying()) {
                        // Starts the one-second loop; progressUpdater reposts itself for as long
                        // as the service keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
                        // Only user drags seek, and only when the service plays this playlist; the
                        // label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(value);
                            }
                            setCurrentTimeText(TimeFormatter.format(value));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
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

                // recyclerView is assigned in onCreate, before onStart can reach this branch.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Each view is looked up once and cached; a missing view is skipped quietly.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Acts only once currentTimeView is cached; it stops the blinker and forces the time visible,
     * since the blinker may have stopped on its invisible phase.
     */
    private void resetBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Also stores the text in statusText, which governs later title refreshes and is saved with
     * the instance.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Starts a background expansion of the track resource arrays. A skeleton playlist carrying the
     * id, load mode, current shuffle and repeat modes and owner class is handed to the manager
     * through its static setter before the intent starts; the intent names the four resource
     * arrays and the JSON file and asks for a save afterwards. The refresh spinner stays until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.seltatix.indiafmradios.Audio100892.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio100892_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio100892/playlist_2";
        builder.loadMode = LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio100892_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio100892_track_files);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio100892_track_titles);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio100892_track_descriptions);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio100892_track_types);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", "Audio100892_playlist.json");
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    /**
     * Binds the playlist to the list, creating the PlaylistAdapter on the first call and handing
     * later playlists to it, then restores the scroll position. With both playlist and service
     * present it makes the single auto-play attempt: an explicit track index first, else track 0,
     * and only if the service is stopped or paused on another playlist. Example: launched with
     * AutoPlayTrack 3 while the service is stopped, track 3 starts and both flags are cleared.
     * Without a service the flags stay set for onServiceConnected.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio100892);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean playListsAreEqual = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playListsAreEqual)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playListsAreEqual = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playListsAreEqual)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Checks in order: mounted storage, a playlist, a valid item, a non-live item, and for
     * ringtones a phone-capable device, with a separate toast for each failure. On success it
     * passes the item, the playlist folder and the type to SetRingtoneService, whose answer
     * arrives through SetRingtoneReceiver.
     */
    private void setRingtoneFromItem(int position, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Notification and alarm sounds are allowed on devices without telephony;
                        // only the ringtone type needs it.
                        if (isPhoneCapable() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String typeStr = getSetTypeLabel(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeStr),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeStr = getSetTypeLabel(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeStr),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used here have labels; any other value throws
     * IllegalArgumentException.
     */
    private String getSetTypeLabel(int type) {
        int labelId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(labelId);
    }

    /**
     * In SHUFFLE only the tint changes, to the primary color; the other case also resets the
     * drawable and applies the secondary tint.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ALL_TRACKS sets two filters in a row; the second, primary color with SRC_IN, is the one left
     * in effect.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the list's playlist, reshuffling it on SHUFFLE, and to the service's
     * playlist, then updates the indicator, stores the mode name under PLAYLIST_MODE and toasts
     * msg when it is non-empty.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            // The service's playlist is reshuffled only when hasSameOrder reports that its order
            // differs from the list's; with no local playlist it is reshuffled in every case.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                boolean playListsAreEqual = false;
                if (playlist != null) {
                    playListsAreEqual = audioPlaylist.hasSameOrder(playlist);
                }
                if (!playListsAreEqual) {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Sets the mode on the service and on the list's playlist, updates the icon, and persists the
     * mode under REPEAT_MODE so getRepeatMode returns it next time; msg is toasted when non-empty.
     */
    private void setRepeatMode(RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The playlist travels to the manager through a static setter, not the intent, so it must be
     * set before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.seltatix.indiafmradios.Audio100892.PlaylistManager.action.SAVE", null,
                this, Audio100892_PlaylistManager.class);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", "Audio100892_playlist.json");

        Audio100892_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Null or empty messages are dropped.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * -1 means take the primary color from the toolbar theme's text color; any other value is used
     * directly. The secondary color starts equal to the primary and is then derived from the
     * toolbar theme when one is defined. Play, pause, prev, next and the time and title texts get
     * the primary tint; the shuffle and repeat indicators get the secondary one.
     */
    private void applyThemeColors(int newColor) {
        if (newColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                this.primaryIconColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarThemeId));
            }
        } else {
            this.primaryIconColor = newColor;
        }
        this.secondaryIconColor = this.primaryIconColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.secondaryIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarThemeId),
                    this.primaryIconColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryIconColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryIconColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryIconColor);
        }
    }

    /**
     * Before Android M there is no runtime write-settings check, so it reports true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Stores the pending request, explains the need and sends the user to the system
     * write-settings screen for this package; the outcome arrives in onActivityResult under
     * REQUEST_WRITE_SETTINGS_FOR_SET_RINGTONE.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingItemPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.seltatix.indiafmradios"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_FOR_SET_RINGTONE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemPosition = -1;
            }
        });
    }

    /**
     * Static so CacheSyncTask can call it with its activity reference; true only when the cache
     * service is set, the path is non-empty and the file at the cache service's mapped path
     * exists.
     */
    private static boolean isCachedFile(Audio100892 activity, String path) {
        return activity.cacheService != null && path != null && path.length() > 0
                && new File(activity.cacheService.getCachedPath(path)).exists();
    }

    // Hands a freshly loaded playlist to the audio service, keeping the track it is on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service holds no playlist yet, the new one is handed over without any state
        // copy.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.checkState();
                // The same object only gets its state refreshed; different objects that do not
                // match mean the service plays something else, which is left untouched.
                if (oldPlaylist != newPlaylist) {
                    if (!oldPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Keeps the old current index if it still points at the service's current
                    // item; otherwise looks that item up in the new list, first as an item and
                    // then by its uri. Example: the old index is 2 but the service plays an item
                    // now at index 5 of the new list, so 5 is chosen; with no current item the
                    // index stays -1 and is not applied.
                    int trackIndex = oldPlaylist.getCurrentIndex();
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            trackIndex = newPlaylist.indexOf(currentTrack);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUrl(currentTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the service state onto the new list so its rows show the right playing or
                // paused state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // startIndex is reset to 0 whenever a playlist is handed to the service, as elsewhere
            // in this class.
            audioService.startIndex = 0;
        }
    }

    @Override
    protected boolean isParentReachable() {
        return linkChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio100892_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Inflates the transport controls from the ViewStub, wires their clicks, sets up the list,
     * restores track-info and menu state, decides on auto-play, then obtains the playlist. If the
     * manager is idle and the track arrays need expanding, a saved copy is requested and the reply
     * arrives later through PlaylistManagerReceiver; otherwise the playlist is built synchronously
     * from resources and bound at once. If the manager is busy, only the flags are set, and the
     * spinner shows while it expands.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio100892_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated view keeps the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that item changes do not resize the list view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // Track-info fields are restored first so the maxAge choice below and onPrepareDialog can
        // see them.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            trackInfoItem = savedInstanceState.getParcelable(TRACK_INFO_ITEM);
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinnerShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A recreated activity, or one opened from the notification, does not start playback on
        // its own.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        if (!Audio100892_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio100892_track_types,
                    R.array.Audio100892_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A pending or shown track-info dialog passes 0 as the maximum age; otherwise a
                // saved playlist up to one day old qualifies.
                long maxAge = (showingTrackInfo || trackInfoItem != null) ? 0 : PLAYLIST_MAX_AGE;
                loadPlaylist(maxAge);
            } else {
                // Non-expandable tracks: the playlist is built here from the four resource arrays
                // with the saved modes and bound right away.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio100892/playlist_2";
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Audio100892_track_files,
                        R.array.Audio100892_track_titles,
                        R.array.Audio100892_track_descriptions,
                        R.array.Audio100892_track_types);
                trackBuilder.loadMode = LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshAdapter();
            }
        } else {
            // A fresh start during a running load still learns whether refresh applies; a
            // recreated activity keeps the values restored above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio100892_track_types,
                        R.array.Audio100892_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio100892_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adContainer);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors for the toolbar theme's colors; onToolbarSwatchReady repeats
        // the call with the accent color.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the ad into the same container once the base class signals its delayed load.
        super.onDelayedAdLoad();
        LinearLayout adContainer = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adContainer);
    }

    @Override
    public void onPause() {
        // Saves the scroll position and current track each time the activity leaves the
        // foreground.
        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onStop() {
        // Undoes what onStart set up. The playlist is saved only when it came from expansion and
        // the manager is not already saving or expanding. Both bind flags are cleared so the next
        // onStart binds again; the cached title and seek bar views are dropped and the spinner
        // collapsed, while audioService itself stays set.
        super.onStop();
        if (playlistExpandable &&
                !Audio100892_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // Cancels a running metadata lookup before the activity goes away.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        // Returning from the background reloads an expandable playlist according to the manager's
        // last status: EXPANDED expands again, and SAVED reloads the file with the one-day limit.
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus playlistStatus = Audio100892_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE);
            }
        }
    }

    @Override
    public void onStart() {
        // Binds the audio service with a START action and player type 0, binds the cache service,
        // and registers the service, ringtone and playlist receivers, each only if not already
        // done. The UI is redrawn at once from any service reference still held, and
        // onServiceConnected redraws again when the bind completes.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBindRequested stops a second bind while the first is still pending; onStop clears
        // it.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.seltatix.indiafmradios.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            // One filter for all five playback broadcasts; AudioServiceReceiver sorts them by
            // action.
            IntentFilter intentFilter = new IntentFilter("com.seltatix.indiafmradios.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.seltatix.indiafmradios.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.seltatix.indiafmradios.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.seltatix.indiafmradios.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.seltatix.indiafmradios.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.seltatix.indiafmradios.Audio100892.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.seltatix.indiafmradios.Audio100892.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.seltatix.indiafmradios.Audio100892.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.seltatix.indiafmradios.Audio100892.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.seltatix.indiafmradios.Audio100892.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the list menu, pins share as an always-visible icon or removes it, and keeps
        // the refresh entry only when needRefreshAction is set, replaying a deferred spinner
        // request.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // refreshMenuItem must be set before showRefreshProgress, which would otherwise only
            // store the request again.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinnerShown) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {
        // -1 means no swatch color: the controls bar keeps its background, but the icons are still
        // recolored with the accent.
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(accentColor);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle choices are applied but left unhandled, so the base class also sees them; repeat
        // choices count as handled only when a playlist exists.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Share text comes from the service's now-playing text plus a shareable uri; without a
            // service track it comes from the list's current item via buildTrackLabel, and if
            // still empty from the app name.
            case R.id.share:
                String trackString = "";
                if (audioService != null && audioService.hasTrack()) {
                    String currTrackTitle = audioService.getNowPlayingText();
                    if (currTrackTitle != null && currTrackTitle.length() > 0
                            && !currTrackTitle.equals(getString(R.string.no_track))) {
                        trackString = getString(R.string.listening_to, currTrackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (trackString.length() > 0) {
                            trackString += " ";
                        }
                        trackString += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item1 = playlist.getCurrentItem();
                    trackString = buildTrackLabel(item1);
                }
                if (trackString.length() == 0) {
                    trackString = getString(R.string.listening_to, AppInfo.getAppName(Audio100892.this, appNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackString);
                startActivity(shareIntent);
                handled = true;
                break;
            // Saves the position, then starts expansion; the result arrives as PLAYLIST_EXPANDED.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio100892");
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                Intent intent;
                // Stop is sent as a service intent carrying the service's own stop action.
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }

        // Anything not claimed above goes to the base class.
        if (!handled) {
            handled = super.onOptionsItemSelected(item) || handled;
        }

        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu is about to open.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int selectedId = getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(selectedId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int selectedId = R.id.repeat_mode_off;
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        break;
                }
                menuItem = subMenu.findItem(selectedId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onClick(View view) {
        // Play hands the list's playlist to the service and starts its current index; pause and
        // stop forward service actions. Prev and next go to the service only when it plays this
        // playlist; otherwise they just move the list's current index and redraw the rows. The
        // shuffle indicator toggles, and the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS
        // and back to OFF, each with a toast.
        Intent intent;
        boolean refreshAdapter = false;

        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist, index 0 is sent.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio100892");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        refreshAdapter = true;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(AdvanceReason.MANUAL);
                        refreshAdapter = true;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }

            if (refreshAdapter) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    public void onSaveInstanceState(Bundle outState) {
        // Saves the track-info dialog state, including its current scroll offset while it is
        // showing, plus the spinner, refresh and expandability flags and the status text; onCreate
        // reads the same keys back.
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable(TRACK_INFO_ITEM, trackInfoItem);
        }
        outState.putString(LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerShown);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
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
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause resets
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the write-settings screen, the stored request is retried through the
        // storage-permission step when access was granted and both pending values are set;
        // otherwise both are cleared. The base class sees every result.
        if (requestCode == REQUEST_WRITE_SETTINGS_FOR_SET_RINGTONE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemPosition != -1) {
                    checkStoragePermissionAndSet(pendingRequestCode, pendingItemPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // On a grant, applies the matching sound type to the stored position; a denial does
        // nothing. The pending fields are cleared afterwards in every case, including codes passed
        // to the base class.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemPosition = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Builds the row menu only for a valid position, titled by the item's title; each entry's
        // item id is the position, read back in onContextItemSelected.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on phone-capable devices.
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Reads the position from the item id and dispatches on the group id; unknown groups, or
        // an id of -1, fall through to the base class.
        boolean handled = false;
        int position = item.getItemId();

        if (position != -1) {
            Intent intent;
            boolean refreshAdapter = false;
            handled = true;
            switch (item.getGroupId()) {
                // Setting a sound needs write-settings access first and storage permission second;
                // either request can leave the position pending in the fields.
                case MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            checkStoragePermissionAndSet(REQUEST_SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
                        }
                    }
                    break;
                case MENU_GROUP_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            checkStoragePermissionAndSet(REQUEST_SET_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, position);
                        }
                    }
                    break;
                case MENU_GROUP_ALARM_SOUND:
                    if (alarmEnabled) {
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            checkStoragePermissionAndSet(REQUEST_SET_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM, position);
                        }
                    }
                    break;
                // Shares the row's label from buildTrackLabel, or the app name if the label comes
                // out empty.
                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(position);
                            if (item1 != null) {
                                String trackString = buildTrackLabel(item1);
                                if (trackString.length() == 0) {
                                    trackString = getString(R.string.listening_to,
                                            AppInfo.getAppName(Audio100892.this, appNameId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackString);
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
                // Stores the item and opens the spinner dialog; onPrepareDialog then starts the
                // lookup for trackInfoItem.
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            trackInfoItem = item1;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Builds a PendingIntent that plays this position of this playlist, carrying the
                // playlist id, the manager prefix, the title and a second PendingIntent that
                // reloads the saved playlist file; the cache service downloads the item and is
                // handed the play intent. Without a bound cache service the same request goes out
                // as a DOWNLOAD intent with AUTOPLAY true.
                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            // Fresh request codes keep each PendingIntent distinct, since
                            // PendingIntents that differ only in extras are treated as the same.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = item1.title;
                            Intent playIntent = new Intent("com.seltatix.indiafmradios.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio100892_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.seltatix.indiafmradios.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio100892_PlaylistManager.newLoadIntent(this,
                                    "Audio100892_playlist.json");
                            playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playTrackIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playTrackIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(item1.uri, false, true, playTrackIntent);
                                } else {
                                    intent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", item1.uri);
                                    intent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY", true);
                                    intent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY_INTENT",
                                            playTrackIntent);
                                    startService(intent);
                                }
                                buildEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio100892");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Queues a download only: through the bound cache service directly, or else
                // through an intent with AUTOPLAY false.
                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            if (cacheService == null) {
                                intent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.requestDownload(item1.uri);
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            cacheService.cancelDownload(item1.uri);
                        }
                    }
                    break;
                case MENU_GROUP_PLAY:
                case MENU_GROUP_RESUME:
                    playTrackAt(position);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio100892");
                    break;
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing.
                case MENU_GROUP_PAUSE:
                    if (audioService != null && playlist != null) {
                        boolean itemIsPlaying = playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);
                        if (itemIsPlaying) {
                            audioService.startIndex = 0;
                            audioService.setPlayOnStart(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        boolean itemIsPlaying = playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);
                        if (itemIsPlaying) {
                            audioService.startIndex = 0;
                            audioService.setPlayOnStart(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Restart seeks the playing track to 0 and zeroes its stored progress; for a row
                // that is not playing, only the stored progress is zeroed, and only when the cache
                // service is bound.
                case MENU_GROUP_RESTART:
                    if (audioService != null && playlist != null) {
                        boolean itemIsPlaying = playlist.matches(audioService.getPlaylist());
                        if (itemIsPlaying) {
                            itemIsPlaying = playlist.isCurrentIndex(position);
                        }
                        if (itemIsPlaying) {
                            audioService.startIndex = 0;
                            audioService.setPlayOnStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            refreshAdapter = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                                refreshAdapter = true;
                            }
                        }

                        if (refreshAdapter) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file for the row, through the bound service or else through a
                // DELETE intent.
                case MENU_GROUP_DELETE_CACHED:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            if (cacheService == null) {
                                intent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", item1.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteCached(item1.uri);
                            }
                        }
                    }
                    break;
                default:
                    handled = false;
                    break;
            }
        }

        return handled || super.onContextItemSelected(item);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        buildEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio100892");
    }

    private void loadPlaylist(long maxAge) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes
        // the receiver expand from resources instead.
        Intent loadIntent = new Intent("com.seltatix.indiafmradios.Audio100892.PlaylistManager.action.LOAD",
                null, this, Audio100892_PlaylistManager.class);
        loadIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME",
                "Audio100892_playlist.json");
        loadIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    private void playTrackAt(int position) {
        // Marks the position current, then asks the adapter for the item; with an item and a
        // service it hands over the playlist and sends a play intent for that index. The service
        // is bound with the same intent when not yet bound, otherwise the UI is redrawn right
        // away. Without a service nothing starts and only the index moves.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? playlistAdapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPlayOnStart(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", position);
            startService(startIntent);

            // Forces the title view to be looked up again on the next update.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * On connect the activity takes the service instance, redraws, and blinks if paused on this
     * playlist. If the service already holds a non-empty matching playlist, the activity adopts
     * that object so both share one current index; if it holds none or an empty one, the
     * activity's playlist is handed over. Then it makes the pending auto-play attempt and
     * refreshes the mode indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == PlaybackState.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    boolean sync = playlist.matches(audioServicePlaylist);
                    if (sync) {
                        playlist = audioServicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setPlayOnStart(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayOnStart(false);
                }

                // As in refreshAdapter, the pending track starts only when the service is
                // stopped, or paused on a different playlist.
                boolean mayPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                if (autoPlayTrackIndex >= 0) {
                    if (mayPlay) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        if (mayPlay) {
                            playTrackAt(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Takes the cache service, points it at the shared cache file and merges this screen's own
     * cache file into it; on disconnect the track-info loader reference is also dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFilename("audio_cache.dat");
            cacheService.loadAndMerge("Audio100892_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Runs on the seek bar's message queue; each run copies the position to the bar and label and
     * reposts itself one second later while the service is playing, so the loop ends by itself on
     * pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int pos;

            if (audioService != null) {
                if (seekBar != null) {
                    pos = audioService.getPosition();
                    String time;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        time = TimeFormatter.format(pos);
                    } else {
                        // -1 is passed to the bar as is, while the label shows 0:00.
                        seekBar.setProgress(pos);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to playback broadcasts only while the service plays this playlist. STATE_CHANGED
     * updates title, buttons, blinking and row states; POSITION_CHANGED moves the bar;
     * NOW_PLAYING_TEXT_CHANGED replaces the title; ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();
            if (!playingCurrentPlaylist) {
                return;
            }

            if ("com.seltatix.indiafmradios.broadcast.STATE_CHANGED".equals(action)) {
                String strState = intent.getStringExtra("com.seltatix.indiafmradios.extra.STATE");
                intent.getIntExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
                // valueOf throws if the extra is missing or names no state.
                PlaybackState playbackState = PlaybackState.valueOf(strState);
                switch (playbackState) {
                    // Preparing already shows the pause button and zeroes the position before
                    // sound starts.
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
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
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
                        resetBlink();
                        // Clears the title unless it already says no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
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
                    int position = intent.getIntExtra("com.seltatix.indiafmradios.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.seltatix.indiafmradios.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // A stopped service with a real title shows blank instead of the new text, and
                    // empty text becomes no_track.
                    if (audioService != null && audioService.getState() == PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.seltatix.indiafmradios.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.seltatix.indiafmradios.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.seltatix.indiafmradios.extra.ERROR_MESSAGE");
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
            } else if ("com.seltatix.indiafmradios.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the manager's answers. LOADED and EXPANDED both take the manager's current playlist,
     * reapply the stored modes, sync it into the service and rebind the list and indicators;
     * LOADED also saves it and redraws playback, while EXPANDED hides the spinner. NOT_LOADED
     * falls back to expanding from resources, and an ERROR_EXPANDING status only hides the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.seltatix.indiafmradios.Audio100892.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the field is replaced, against the old list: true when the
                // service has no playlist or one matching it, in which case the new playlist is
                // handed straight to the service after the sync.
                boolean playlistsAreEqual = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // Read before the swap because getRepeatMode and getShuffleMode may consult the
                // playlist being replaced.
                RepeatMode savedRepeatMode = getRepeatMode();
                ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio100892_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (playlistsAreEqual) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.seltatix.indiafmradios.Audio100892.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.seltatix.indiafmradios.Audio100892.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playlistsAreEqual = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                RepeatMode savedRepeatMode = getRepeatMode();
                ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio100892_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistsAreEqual) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.seltatix.indiafmradios.Audio100892.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.seltatix.indiafmradios.Audio100892.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusStr = intent.getStringExtra("com.seltatix.indiafmradios.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws on an unknown status name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusStr);
                    switch (playlistStatus) {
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

    // Reconciles the cache state of each playlist item with the files on disk and the current playback.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the playlist and both services through
         * it.
         */
        Audio100892 activity;

        @Override
        protected void onCancelled() {
        }

        /**
         * Walks the list on a worker thread and updates cache flags and states, returning true
         * when anything changed so onPostExecute redraws. A file counts as present only when the
         * network is connected and the cached file exists.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean updated = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean networkOK = NetworkState.isConnected();
                boolean cellularOK = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    String trackKey;
                    CacheItem cacheItem;
                    AudioItem audioItem;
                    boolean isPlaylistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another playlist is playing, each row is compared against
                    // AudioItem.empty() instead of the service's item.
                    AudioItem currentItem = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            trackKey = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(trackKey)) {
                                cacheItem = activity.cacheService.getCacheItem(trackKey);
                                // A downloaded flag without a present file is cleared.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = networkOK && isCachedFile(activity, cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.cacheService.setItemFlag(trackKey, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean fileExists = networkOK && isCachedFile(activity, cacheItem.fileName);
                                    if (fileExists) {
                                        activity.cacheService.setItemFlag(trackKey, true);
                                    } else {
                                        activity.cacheService.setItemStatus(trackKey, CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheState trackState = cacheItem.state;
                                // Queued downloadable, non-live items are requested when
                                // isDownloadAllowed permits.
                                if (cellularOK && trackState == CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.requestDownload(audioItem.uri);
                                    }
                                } else if (trackState == CacheState.PLAYING || trackState == CacheState.STREAMING) {
                                    if (!isPlaylistPlaying || !isCurrentTrack) {
                                        activity.cacheService.setItemStatus(trackKey, CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current track's state is copied from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (isPlaylistPlaying && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(trackKey, CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(trackKey, CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(trackKey, CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the flag checks run; continue skips rows
                    // needing no change, so updated is set only for rows actually changed.
                    String trackKey;
                    CacheItem cacheItem;
                    AudioItem audioItem;
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            trackKey = audioItem.uri;
                            if (activity.cacheService.hasItem(trackKey)) {
                                cacheItem = activity.cacheService.getCacheItem(trackKey);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = networkOK && isCachedFile(activity, cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.cacheService.setItemFlag(trackKey, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean fileExists = networkOK && isCachedFile(activity, cacheItem.fileName);
                                    if (fileExists) {
                                        activity.cacheService.setItemFlag(trackKey, true);
                                    } else {
                                        activity.cacheService.setItemStatus(trackKey, CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.cacheService;
                }
            }

            return updated;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            if (!isCancelled()) {
                if (updated) {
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

    /**
     * Text of the info dialog, filled by showTrackInfo and restored from saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog, reapplied after its description is laid out.
     */
    int trackInfoScrollY;
    /**
     * True while the info dialog is open; its OK button and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * Running metadata lookup; cancelled by the spinner's cancel and in onDestroy.
     */
    TrackInfoTask loadTask;
    /**
     * Item whose info is being fetched; onPrepareDialog reads it to choose the lookup.
     */
    AudioItem trackInfoItem;
    private TrackInfoTask trackInfoLoader;
    private View trackInfoView;
    /**
     * Uri of a stream whose lookup failed; hasNewHtml compares against it.
     */
    volatile String lastBadHtml;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner cancels the lookup and removes the dialog, so a
                        // later request builds it afresh.
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
        TextView tv;

        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View labelView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    labelView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    labelView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    labelView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Restoring the scroll waits for a post so it runs after the
                            // description has been laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // A live stream whose uri equals lastBadHtml skips the fetch and shows
                    // TrackInfo.empty(); other streams start StreamInfoTask2.
                    if (item.type.isLiveStream()) {
                        if (hasNewHtml(item.uri)) {
                            trackInfoItem = item;
                            // A failing uri (codes -1 and -3) is remembered so the next request for
                            // it skips the fetch.
                            StreamInfoTask2.ResultListener streamListener = new Audio100892StreamResultListener(this, item);
                            StreamInfoTask2 streamInfoTask = new StreamInfoTask2(streamListener);
                            loadTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoListener listener = new Audio100892TrackMetadataListener(this, item);
                        // Assets are opened relative to the playlist folder: folder "audio" and
                        // uri "a.mp3" open "audio/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            loadTask = assetInfoTask;
                            try {
                                String fileName = item.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    fileName = assetFolder + "/" + fileName;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(fileName);
                                AssetFileDescriptor[] params = new AssetFileDescriptor[]{fd};
                                assetInfoTask.execute(params);
                            } catch (IOException e) {
                                e.printStackTrace();
                                loadTask = null;
                                trackInfoItem = null;
                                // Removal is posted rather than done inline because the dialog is
                                // being prepared at this moment.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            loadTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without an item there is nothing to look up, so the spinner is removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    // The split-out track info helpers (Audio100892StreamResultListener,
    // Audio100892TrackMetadataListener, Audio100892ShowTrackInfoRunnable) reach the activity's
    // private steps through these.
    static void showTrackInfo(Audio100892 activity, AudioItem item, TrackInfo trackInfo) {
        // No status could be had at all: the failure toast instead of the dialog.
        if (trackInfo == null) {
            dismissTrackProgress(activity);
            new Audio100892TrackInfoErrorRunnable(activity).run();
        } else {
            activity.showTrackInfo(item, trackInfo);
        }
    }

    // Ends the lookup.
    static void dismissTrackProgress(Audio100892 activity) {
        // Clears the same lookup state that the instance showTrackInfo clears.
        activity.loadTask = null;
        activity.trackInfoItem = null;
    }

    // The filled dialog starts at its top.
    static void prepareTrackInfo(Audio100892 activity) {
        activity.trackInfoScrollY = 0;
    }

    // Nothing is left to prepare before showDialog: onPrepareDialog fills the dialog from the fields.
    static void updateTrackInfoViews(Audio100892 activity) {
    }

    /**
     * Clears the lookup state at once, then on the UI thread removes the spinner, fills the dialog
     * fields and opens the info dialog. With real info the title gains a blank line and the
     * stream's song title, and the stream section lists online state, current and unique
     * listeners, peak, maximum and bitrate, one per line; TrackInfo.empty() or null leaves only
     * the item title. Artist, album and year are blanked and the description comes from the item.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        loadTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastDescription = "";
                    // Identity comparison against the shared empty value.
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = trackInfo.getSongTitle().length() > 0
                                ? item.title + newLine + newLine + trackInfo.getSongTitle() : item.title;
                        // Any non-zero status counts as online.
                        shoutcastDescription = getString(trackInfo.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
                        shoutcastDescription += getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine;
                        shoutcastDescription += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                                + newLine;
                        shoutcastDescription += getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                                + newLine;
                        shoutcastDescription += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastDescription;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * False for a null uri or for the one recorded in lastBadHtml.
     */
    private boolean hasNewHtml(String itemUri) {
        return itemUri != null && !itemUri.equals(lastBadHtml);
    }

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate.
     */
    static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    static final String LAST_BAD7_HTML = "LastBad7Html";
    static final String TRACK_INFO_ITEM = "GettingTrackInfo";
    static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    static final String TRACK_INFO_YEAR = "TrackInfoYear";
    static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
}
