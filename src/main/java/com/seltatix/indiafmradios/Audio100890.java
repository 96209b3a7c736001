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
import android.graphics.drawable.Drawable;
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
 * The same instance serves as the control bar's click listener and as the list's item-click and
 * context-menu listener; refreshList hands this activity to the PlaylistAdapter for all three
 * roles.
 */
public class Audio100890 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Name of the JSON file the playlist manager works on; it is sent as the FILENAME extra by
     * loadPlaylist, savePlaylist and expandPlaylist, and to the load intent built in the
     * download-and-play menu case.
     */
    private static final String playlistFilename = "Audio100890_playlist.json";

    /**
     * Keys written to the per-activity preferences by saveListPosition; stateListIndex is also
     * read back by restoreListPosition to put the list back at the same row.
     */
    private static final String statePlaylist = "playerState";
    private static final String stateListIndex = "listIndex";
    private static final String stateTrack = "currentTrack";

    /**
     * Preference keys in the named preferences file returned by getActivityPreferences;
     * setRepeatMode and setShuffleMode store the enum name() under them and the loadSaved methods
     * turn it back with valueOf.
     */
    private static final String repeatModeKey = "REPEAT_MODE";
    private static final String playlistModeKey = "PLAYLIST_MODE";

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate; together they carry the
     * track info dialog contents, its scroll offset, a lookup still in progress, the
     * refresh-action flags and the status line across recreation.
     */
    private static final String infoTitleKey = "TrackInfoTitle";
    private static final String infoArtistKey = "TrackInfoArtist";
    private static final String infoAlbumKey = "TrackInfoAlbum";
    private static final String infoYearKey = "TrackInfoYear";
    private static final String infoDescriptionKey = "TrackInfoDescription";
    private static final String infoShoutcastKey = "TrackInfoShoutcast";
    private static final String infoGettingKey = "GettingTrackInfo";
    private static final String infoScrollYKey = "TrackInfoScrollY";
    private static final String infoShowingKey = "ShowingTrackInfo";
    private static final String infoLastHtmlKey = "LastBad7Html";
    private static final String refreshActionKey = "StartProgressWhenActionReady";
    private static final String refreshAnimationKey = "NeedRefreshAction";
    private static final String expandableKey = "PlaylistIsExpandable";
    private static final String statusTextKey = "StatusText";
    /**
     * Boolean extra on the launch intent; when true, onCreate leaves autoPlayPending false so
     * opening the activity from a notification never starts track 0 on its own.
     */
    private static final String fromNotificationKey = "fromNotification";

    /**
     * Each of these values is used both as a context-menu group id and as a permission request
     * code, so onContextItemSelected, setRingtoneWithPermission and onRequestPermissionsResult all
     * switch on the same numbers to choose the ringtone, notification or alarm sound type.
     */
    private static final int permissionRongingToneCode = 1;
    private static final int permissionNotificationCode = 2;
    private static final int permissionAlarmCode = 3;

    /**
     * Ids for the managed dialogs built in onCreateDialog; showing dialogGettingInfo starts a
     * lookup in onPrepareDialog, and showTrackInfo later shows dialogTrackInfo with the result.
     */
    private static final int dialogTrackInfo = 2;
    private static final int dialogGettingInfo = 3;

    /**
     * Set only when the palette supplies a vibrant color, and then used as the control bar
     * background.
     */
    private int toolbarColor;

    /**
     * Static and shared by every instance; isParentReachable asks it whether up-navigation to the
     * parent is possible.
     */
    private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();
    private static boolean enabledByDefault = true;

    /**
     * Lowercases the prefix and appends a suffix, giving the string "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Text shown in the track info dialog; onPrepareDialog hides every section whose string is
     * null or empty, and all of them are saved and restored with the instance state.
     */
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    int trackInfoScrollY;
    /**
     * -1 means the app name resource has not been looked up; onCreate fills it once and the share
     * paths use it for the fallback "listening to" text.
     */
    int appNameId = -1;
    /**
     * Item whose info lookup is under way; set when the menu entry is chosen and cleared by
     * showTrackInfo, by a failed lookup or by cancelling, and saved so a recreated activity knows
     * a lookup was pending.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * True while the result dialog is up; its OK button and cancel listener set it back to false,
     * and onCreate uses it to force an immediate playlist reload.
     */
    boolean showingTrackInfo;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Compared with a track uri in hasChanged; being volatile, a read always sees the latest write
     * made from any thread.
     */
    volatile String lastHtml;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    private View trackInfoView;
    private CacheSyncTask cacheSyncTask;

    private String statusText;
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    private Playlist playlist;
    private boolean playlistExpandable;
    /**
     * autoPlayPending is true only on a fresh launch that did not come from a notification;
     * whichever of refreshList or onServiceConnected first has both a playlist and a service
     * consumes it and clears it.
     */
    private boolean autoPlayPending, retainingInstance;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoTask loadTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private TextView trackTitleView, currentTimeView, totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton;
    /**
     * Remember which sound type and which row are waiting on a storage permission grant or on the
     * write-settings screen; -1 means nothing is pending, and every outcome path sets both back to
     * -1.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Overwritten in onStart from the stored player preference.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;
    /**
     * Tints for the control bar: activeColor for buttons and text, inactiveColor for indicators
     * that are off; both start from a fixed value until applyThemeColors replaces them.
     */
    private int activeColor = -536870913, inactiveColor = -536870913;

    /**
     * serviceBinding keeps onStart from issuing a second bindService while one is still
     * outstanding; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false, serviceBinding = false;
    private AudioService audioService;
    /**
     * Track index taken from the launch intent's AutoPlayTrack extra; -1 means none was given, and
     * it is reset to -1 once consumed.
     */
    private int autoPlayTrack = -1;

    /**
     * Switches for the context-menu entries; an entry is added only when its switch is true, and
     * onContextItemSelected checks the switch again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object; the checks that follow still
            // allow for it being null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // With the service now reachable the seek bar, times, title and buttons can be drawn
            // from its real state.
            updateControls();
            // A service that is paused on this same list restarts the blinking time label, so the
            // pause is still visible after the activity rebinds.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Only runs once both sides exist; playlist can still be null here while an expandable
            // list is being loaded, in which case PlaylistManagerReceiver does this handover
            // later.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list or an empty one simply takes ours, without starting
                // playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayOnStart(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setPlayOnStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit AutoPlayTrack from the launch intent wins over the default of track
                // 0; both are cleared so this runs once. As in refreshList, it never
                // interrupts playback or a pause on this list.
                boolean mayPlay = audioService.isStopped() ||
                        audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            // The indicators are redrawn here because both getters can fall back to the service's
            // modes and the service was not known before.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Same unwrapping as for the audio service; cacheBound lets onStop know whether to
            // unbind.
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            // The service first selects its working cache file, then merges the entries from this
            // activity's own cache file into it.
            cacheService.setCurrentFilename("audio_cache.dat");
            cacheService.loadAndMerge("Audio100890_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // loadTask is dropped together with the connection.
            loadTask = null;
        }
    };

    private boolean blinkVisible = false;
    // toggles the current time label while playback is paused
    private Blinker blinkController = new Blinker(new Runnable() {
        @Override
        public void run() {
            // The label is looked up lazily by setCurrentTime, so nothing happens until it exists;
            // each run flips the label, and blinkVisible holds what the next run will set.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created with no looper argument, so it posts to the thread that constructs the activity, the
     * main thread; used to remove and show dialogs after the current callback returns.
     */
    private final Handler handler = new Handler();
    /**
     * Reposts itself every 1000 ms through the seek bar only while the service reports playing, so
     * the loop ends by itself after a pause or stop; updateControls starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int currentPos = audioService.getPosition();
                    // -1 from getPosition means there is no position, and the label falls back to
                    // 0:00.
                    if(currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(currentPos);
                        setCurrentTime("0:00");
                    }
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private int displayRotation = -1;

    /**
     * Builds the share text as the title followed by the non-empty parts of artist, album and year
     * in parentheses, then the uri when the item is shareable. Example: title "Song", empty
     * artist, album "B", year "2001" gives "Song (B, 2001)"; with artist "A" and only a year it
     * gives "Song (A, 2001)". With no title the uri alone is used, and a null item leaves the text
     * empty. Whatever results is passed into the listening_to format string.
     */
    private String buildShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parenthesis is opened only when at least one detail exists, so a bare title
                // gets no empty "()".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                text = title;
                // A space separates title and uri only if the title part is non-empty.
                if (item.isShareable()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Entry point once write-settings access is settled: it records the type and row, then checks
     * WRITE_EXTERNAL_STORAGE. If the permission is missing, the request is made, either directly
     * or after an explanation dialog, and the answer comes back through
     * onRequestPermissionsResult, which reads pendingTrackIndex. If the permission is already
     * granted, the sound is set right away and the pending values are cleared.
     */
    private void setRingtoneWithPermission(int code, int pos) {

        permissionRequestCode = code;
        pendingTrackIndex = pos;

        int hasPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (hasPermission != PackageManager.PERMISSION_GRANTED) {

            // The platform reports that the user has refused before, so an explanation is shown
            // first and the request is only made if they press OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // showPermissionDialog attaches this listener to both buttons, so the switch tells
                // OK from Cancel by the button constant.
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio100890.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;

                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        okListener, cancelListener);
                return;
            }

            // First-time request without explanation; the pending fields stay set for the result
            // callback.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    code);
            return;
        }

        // Only the three sound-type codes do anything; any other code falls through to the reset
        // below.
        switch (code) {
            case permissionRongingToneCode: {
                startSetRingtone(pos, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case permissionNotificationCode: {
                startSetRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case permissionAlarmCode: {
                startSetRingtone(pos, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;

    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing ageMillis as the
     * MAX_AGE_MILLISECS extra. onCreate passes one day, or 0 when a dialog was showing or a lookup
     * was pending; onRestart passes one day. The result arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter makes the receiver start an expansion.
     */
    private void loadPlaylist(long ageMillis) {

        Intent loadService = new Intent(
                "com.seltatix.indiafmradios.Audio100890.PlaylistManager.action.LOAD",
                null, this, Audio100890_PlaylistManager.class);

        loadService.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME",
                playlistFilename);

        loadService.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS",
                ageMillis);

        startService(loadService);
    }

    @Override
    public void onItemClick(int position) {
        // A negative position means no row is attached to the click, so nothing is played or
        // logged.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio100890");
    }

    /**
     * The menu item id carries the row position and the group id carries the action, which is how
     * onContextItemSelected recovers both. Rows outside the list get no entries at all, the track
     * info entry needs a non-null item, and the ringtone entry also needs a device with telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {

            final AudioItem file = playlist.getItem(position);

            if (file != null) {
                menu.setHeaderTitle(file.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(permissionRongingToneCode, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(permissionNotificationCode, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(permissionAlarmCode, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateItemContextMenu; -1 marks an item that is
        // not a row action and goes to the base class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case permissionRongingToneCode: {
                if (!ringtoneEnabled) {
                    break;
                }
                // Setting a system sound needs write-settings access first; if it is missing,
                // requestSettingsPermission sends the user to the system screen and
                // onActivityResult resumes with the stored type and row.
                if (canWriteSettings()) {
                    setRingtoneWithPermission(permissionRongingToneCode, position);
                } else {
                    requestSettingsPermission(permissionRongingToneCode, position);
                }
                break;
            }
            case permissionNotificationCode: {
                if (!notificationEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    setRingtoneWithPermission(permissionNotificationCode, position);
                } else {
                    requestSettingsPermission(permissionNotificationCode, position);
                }
                break;
            }
            case permissionAlarmCode: {
                if (!alarmEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    setRingtoneWithPermission(permissionAlarmCode, position);
                } else {
                    requestSettingsPermission(permissionAlarmCode, position);
                }
                break;
            }
            // Share entry: builds a plain-text ACTION_SEND from the item, with a toast instead
            // when there is no list or no item at that row.
            case 4: {
                if (!shareEnabled) {
                    break;
                }
                Intent shareIntent = null;
                int errorId;
                if (playlist != null) {
                    AudioItem file = playlist.getItem(position);
                    String text;
                    if (file != null) {
                        text = buildShareText(file);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to,
                                    AppInfo.getAppName(this, appNameId));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        errorId = R.string.error_could_not_get_selected_item;
                        Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                    }
                } else {
                    errorId = R.string.error_no_playlist;
                    Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null)
                    startActivity(shareIntent);
                break;
            }
            // The item is stored and the progress dialog is shown; onPrepareDialog for that dialog
            // is where the lookup actually starts.
            case 6: {
                if (playlist != null) {
                    AudioItem file = playlist.getItem(position);
                    if (file != null) {
                        trackInfoItem = file;
                        showDialog(dialogGettingInfo);
                    }
                }
                break;
            }
            // Download, then play: a PLAY intent for the audio service is wrapped in a
            // PendingIntent and handed to the cache service, which can fire it once the file is
            // cached. Live streams and items that cannot be cached are ignored.
            case 11: {
                if (playlist == null)
                    break;
                AudioItem file = playlist.getItem(position);
                if (file != null && file.isCacheable() && !file.type.isLiveStream()) {
                    // With flags 0 a matching PendingIntent is returned with its earlier extras,
                    // so the request codes come from IdGenerator.next() instead of a constant.
                    int requestCode = IdGenerator.next();
                    Playlist playlist = this.playlist;

                    String title = file.title;

                    Intent playIntent =
                            new Intent("com.seltatix.indiafmradios.audio.action.PLAY", null, this,
                                    AudioService.class);
                    playIntent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
                    if (playlist != null) {
                        playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_ID", playlist.id);
                    }
                    playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio100890_PlaylistManager.getPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.seltatix.indiafmradios.extra.TITLE", title);
                    }

                    // A second PendingIntent reloads this playlist file; it travels inside the
                    // play intent as the PLAYLIST_LOAD_INTENT extra.
                    Intent loadIntent =
                            Audio100890_PlaylistManager.createLoadIntent(this, playlistFilename);

                    PendingIntent resultPendingIntent =
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                    playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_LOAD_INTENT",
                            resultPendingIntent);

                    PendingIntent resultIntent = PendingIntent.getService(this, requestCode,
                            playIntent, 0);
                    if (resultIntent != null) {
                        // With the cache service bound it is called directly; otherwise the
                        // service is started with a DOWNLOAD intent that carries the same autoplay
                        // PendingIntent.
                        if (cacheService != null) {
                            cacheService.download(file.uri, false, true, resultIntent);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI",
                                    file.uri);
                            downloadIntent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY_INTENT",
                                    resultIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio100890");
                    } else {
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            // Download only: same cacheable, non-stream rule as above, but without autoplay.
            case 12: {
                if (playlist == null)
                    break;
                AudioItem file = playlist.getItem(position);
                if (file != null && file.isCacheable() && !file.type.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.requestDownload(file.uri);
                    } else {
                        Intent downloadIntent = new Intent(
                                "com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", file.uri);
                        downloadIntent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                break;
            }
            // Cancel only works through a bound cache service; without one the choice is silently
            // ignored.
            case 13: {
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem file = playlist.getItem(position);
                    if (file != null) {
                        cacheService.cancelDownload(file.uri);
                    }
                }
                break;
            }
            // Both groups simply play the chosen row, as a tap would.
            case 14:
            case 15: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio100890");
                break;
            }
            // Pause and stop act only when the row is the current track of the list the service is
            // holding; any other row is ignored.
            case 16: {
                if (audioService == null || playlist == null)
                    break;
                if (!playlist.matches(audioService.getPlaylist()) ||
                        !playlist.isCurrentIndex(position))
                    break;
                audioService.startIndex = 0;
                audioService.setPlayOnStart(false);
                Intent pauseIntent =
                        new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
                break;
            }
            case 17: {
                if (audioService == null || playlist == null)
                    break;
                if (!playlist.matches(audioService.getPlaylist()) ||
                        !playlist.isCurrentIndex(position))
                    break;
                audioService.startIndex = 0;
                audioService.setPlayOnStart(false);
                Intent stopIntent =
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
                break;
            }
            // Restart from the beginning: the playing track seeks to 0 and its stored progress is
            // reset; for any other row only the stored progress is reset, and only with a bound
            // cache service. The list is redrawn when something changed.
            case 18: {
                if (audioService == null || playlist == null)
                    break;
                boolean redraw = false;
                if (playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setPlayOnStart(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                    }
                    redraw = true;
                } else if (cacheService != null) {
                    cacheService.setItemProgress(playlist.getUri(position), 0);
                    redraw = true;
                }
                if (redraw) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Delete the cached copy, directly through the bound cache service or with a DELETE
            // intent when it is not bound.
            case 19: {
                if ((playlist != null)) {
                    AudioItem file = playlist.getItem(position);
                    if (file != null) {
                        Intent downloadIntent;
                        if (cacheService != null) {
                            cacheService.deleteCached(file.uri);
                        } else {
                            downloadIntent = new Intent(
                                    "com.seltatix.indiafmradios.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", file.uri);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        // Every group handled above returns true, including those that did nothing because a
        // feature switch was off.
        return true;
    }

    /**
     * Below API 23 write-settings access is granted at install time, so only newer versions need
     * the runtime check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE, as on a
     * device without phone hardware; then the ringtone entry is hidden and startSetRingtone
     * refuses ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return !(telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 50 is the request code used by requestSettingsPermission; the result code is not
        // consulted, the permission is checked again directly and the stored request resumes only
        // if both pending values are still set.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * -1 means the palette found no vibrant color, and the control bar background stays as it is;
     * the light color is passed on even when it is -1, which applyThemeColors treats as "use the
     * theme".
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int lightVibrantColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(lightVibrantColor);
    }

    /**
     * The parameter shadows the field; -1 takes the text color of the toolbar theme, any other
     * value is used as is. inactiveColor starts equal to activeColor and becomes the theme's
     * secondary color when a toolbar theme exists. Play, pause, prev, next and the time labels get
     * activeColor; the shuffle and repeat indicators get inactiveColor until
     * updateShuffleIndicator and updateRepeatIndicator change them.
     */
    private void applyThemeColors(int activeColor) {
        if (activeColor == -1) {
            // derive the color from the toolbar theme, if there is one
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarThemeId));
            }
        } else {
            this.activeColor = activeColor;
        }
        inactiveColor = this.activeColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarThemeId),
                    this.activeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }
        TextView trackTime = (TextView) findViewById(R.id.time_current);
        if (trackTime != null) {
            trackTime.setTextColor(this.activeColor);
        }
        ImageView previous = (ImageView) findViewById(R.id.prev);
        if (previous != null) {
            previous.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackDuration = (TextView) findViewById(R.id.time_total);
        if (trackDuration != null) {
            trackDuration.setTextColor(this.activeColor);
        }

    }

    /**
     * Stores the type and row, then explains why write-settings access is needed; OK opens the
     * system screen for this package with request code 50, which onActivityResult handles, and any
     * other outcome clears the pending values.
     */
    private void requestSettingsPermission(int code, int pos) {

        permissionRequestCode = code;
        pendingTrackIndex = pos;

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE: {

                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.seltatix.indiafmradios"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    default: {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                okListener, cancelListener);

    }

    /**
     * Both buttons share okListener, which tells them apart by button constant; back or a touch
     * outside the dialog goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int id = view.getId();
        // Hands the list to the service and starts at the list's current index, or at 0 without a
        // list, so play resumes at the selected row rather than the service's own position.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playService =
                        new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                playService.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", trackIndex);
                playService.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
                startService(playService);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio100890");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseService =
                        new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseService);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopService =
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopService);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent previousService =
                        new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(previousService);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent nextService =
                        new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextService);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
            // mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Managed dialogs are built once per id and reused until removeDialog; onPrepareDialog runs
     * before every show, which is where the lookup starts and where the info text is filled in.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case dialogGettingInfo: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {

                        // Cancelling matters only while a task is running: the task is cancelled
                        // and the dialog removed so the next lookup starts fresh.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(dialogGettingInfo);
                        }
                    }
                });
                break;
            }
            case dialogTrackInfo: {

                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio100890_activity_title);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The result dialog is filled only while showingTrackInfo is true; each of the artist,
        // album, year, shoutcast and description sections shows its heading, rule and text when
        // its string is non-empty and hides all three otherwise.
        if (id == dialogTrackInfo) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title text instead of a blank line.
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleText.setText(trackInfoTitle);
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        // Scrolling is posted because the text has just been set and the layout
                        // has not yet been measured; trackInfoScrollY restores the offset saved
                        // before recreation.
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
        } else if (id == dialogGettingInfo) {
            // Starting the lookup: live streams use StreamInfoTask2 on the uri, but only when
            // hasChanged says the uri differs from lastHtml, and otherwise the dialog opens at
            // once with empty info. Asset items read the asset file through AssetInfoTask, and all
            // other items use StreamInfoTask on the uri. Results come back through the listener
            // helpers, which call onTrackInfoResult.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasChanged(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoTask2.ResultListener listener = new Audio100890StreamResultListener(this, item);
                        StreamInfoTask2 streamTask = new StreamInfoTask2(listener);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo.empty());
                    return;
                }
                trackInfoItem = item;
                TrackInfoListener listener = new Audio100890TrackMetadataListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or
                        // empty folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(dialogGettingInfo);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask remoteTask = new StreamInfoTask(listener);
                infoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // With no item there is nothing to look up, so the progress dialog is removed right
            // after this call returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(dialogGettingInfo);
                    }
                });
            }
        }
    }

    /**
     * Clears the lookup state at once, then on the main thread swaps the progress dialog for the
     * result dialog. Without info only the item title is shown; with info the title becomes the
     * item title, a blank line and the song title, and the shoutcast text becomes five lines of
     * status, listeners, peak, maximum and bitrate. Artist, album and year are always emptied, so
     * those sections stay hidden.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {

        infoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(dialogGettingInfo);
                    String shoutcastInfo = "";
                    if (trackInfo == null || trackInfo == TrackInfo.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String newline = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            // Example: item title "Radio X" with song title "Tune" shows "Radio
                            // X", a blank line, then "Tune".
                            trackInfoTitle = item.title + newline + newline + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online, zero as offline.
                        shoutcastInfo = getString(trackInfo.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
                                        trackInfo.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(dialogTrackInfo);
                    hasChanged(item.uri);
                }
            });
        }
    }

    /**
     * Example: with lastHtml null any non-null uri gives true; a uri equal to lastHtml gives
     * false; a null uri always gives false.
     */
    private boolean hasChanged(String url) {

        return url != null && !url.equals(lastHtml);
    }

    // The split-out track info helpers (Audio100890StreamResultListener,
    // Audio100890TrackMetadataListener, Audio100890ShowTrackInfoRunnable) reach the activity's
    // private steps through these.
    static void onTrackInfoResult(Audio100890 activity, AudioItem item, TrackInfo info) {
        // No status could be had at all: the failure toast instead of the dialog.
        if (info == null) {
            // The lookup state is cleared before the error runnable runs, so the next track info
            // request can start cleanly.
            endTrackInfoLookup(activity);
            new Audio100890TrackInfoErrorRunnable(activity).run();
        } else
            activity.showTrackInfo(item, info);
    }

    // Ends the lookup.
    static void endTrackInfoLookup(Audio100890 activity) {
        activity.infoTask = null;
        activity.trackInfoItem = null;
    }

    // The filled dialog starts at its top.
    static void resetTrackInfoScroll(Audio100890 activity) {
        activity.trackInfoScrollY = 0;
    }

    // Nothing is left to prepare before showDialog: onPrepareDialog fills the dialog from the fields.
    static void beforeShowingTrackInfo(Audio100890 activity) {
    }

    /**
     * SHUFFLE only switches the tint to activeColor and keeps the current image; SEQUENTIAL and
     * any other value reset the shuffle icon and tint it inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    Drawable shuffle =
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleButton.setImageDrawable(shuffle);
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    Drawable shuffle =
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleButton.setImageDrawable(shuffle);
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * ONE_TRACK switches to the repeat-one icon and ALL_TRACKS to the plain repeat icon, both
     * tinted activeColor; OFF and any other value use the plain icon in inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF: {
                    Drawable repeat =
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(repeat);
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    Drawable repeat = getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatIndicator.setImageDrawable(repeat);
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    Drawable repeat =
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(repeat);
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    Drawable repeat =
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(repeat);
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * statusText mirrors what is shown so updateControls and the service receiver can tell the
     * no_track text from a real title, and it is saved with the instance state. The view is found
     * lazily; onStop and playTrack clear it so the next call finds it again.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Sets the local current index, then plays only if the adapter has an item at that index and
     * the service is known. The list and a PLAY intent with the index go to the service; if not
     * yet bound, the same intent is used to bind so onServiceConnected finishes the job.
     */
    private void playTrack(int trackIndex) {

        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPlayOnStart(false);

            Intent playService =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playService.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", trackIndex);
            startService(playService);
            // Clearing the cached title view makes the next updateControls replace the title with
            // the service's now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playService, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Collapses the refresh action view and clears the deferred start, so a menu built later will
     * not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * True whenever the service holds a list matching ours, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Finds the seek bar again on every call. When the service holds this list it enables the bar,
     * sets its range to the track duration, shows position and total time, starts the progress
     * loop if playing and attaches the seek listener. Otherwise the bar is disabled and reset,
     * times show 0:00, the title shows no_track, blinking stops and the list is redrawn.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when there is no cached view or the shown text is
                    // null or no_track, so a title or error already set by a broadcast is not
                    // overwritten on each refresh.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalDuration = audioService.getDuration();
                    // -1 from getDuration means the length is unknown, and the total shows 0:00.
                    if (totalDuration != -1) {
                        setTotalTime(TimeFormatter.format(totalDuration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service holds this list; the
                        // time label follows the drag in either case.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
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
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause only when playing and the service holds
     * this list, play in every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isVisible = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * The label is forced visible because the blinker may have stopped on a hidden phase; nothing
     * is done before the label has been looked up.
     */
    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies the mode to the local list, shuffling it when SHUFFLE is chosen, then to the
     * service's list, which is shuffled only when its order differs from the local list's. The
     * indicator is redrawn, the mode is stored with commit(), which writes before returning, and
     * the message, if any, is shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences settings = getActivityPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(playlistModeKey, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The mode goes to the service, the local list, the indicator and the preferences, in that
     * order; a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences settings = getActivityPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(repeatModeKey, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem item;
        // The share action is shown always in the toolbar when enabled and removed from the menu
        // otherwise.
        if (shareMenuVisible) {
            item = menu.findItem(R.id.share);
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
        // The refresh item exists only for expandable playlists; if an animation was requested
        // before the menu existed, startProgressWhenReady is set and the animation starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio100890_activity_title);
        // The control bar stub is replaced by the music_controls layout; with NO_ID the inflated
        // root keeps the id from its layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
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
        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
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
        // The layout is expected to contain the recycler; a fixed size lets it skip relayout of
        // itself when rows change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean newlyLoadingPlaylist = false;
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }
        // Restoring after recreation: the track info dialog text, a pending lookup item, the
        // status line and the refresh flags are read back.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(infoShowingKey);
            lastHtml = savedInstanceState.getString(infoLastHtmlKey);
            trackInfoItem =
                    savedInstanceState.getParcelable(infoGettingKey);
            // A lookup that was in progress when the state was saved forces the playlist to reload
            // with a maximum age of 0.
            newlyLoadingPlaylist = (trackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString(infoTitleKey);
            trackInfoAlbum = savedInstanceState.getString(infoAlbumKey);
            trackInfoArtist = savedInstanceState.getString(infoArtistKey);
            trackInfoYear = savedInstanceState.getString(infoYearKey);
            trackInfoShoutcast = savedInstanceState.getString(infoShoutcastKey);
            trackInfoDescription = savedInstanceState.getString(infoDescriptionKey);
            trackInfoScrollY = savedInstanceState.getInt(infoScrollYKey, 0);
            statusText = savedInstanceState.getString(statusTextKey);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady =
                    savedInstanceState.getBoolean(refreshActionKey);
            needRefreshAction =
                    savedInstanceState.getBoolean(refreshAnimationKey);
            playlistExpandable =
                    savedInstanceState.getBoolean(expandableKey);
        }
        boolean startedFromNotification = false;
        Intent startIntent = getIntent();
        if (startIntent != null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startedFromNotification =
                    startIntent.getBooleanExtra(fromNotificationKey, false);
        }
        // Example: a launch from the launcher gives true; a rotation, which has saved state, gives
        // false; a launch with fromNotification true gives false.
        autoPlayPending = (savedInstanceState == null && !startedFromNotification);
        // When the manager is not already loading, an expandable list is loaded from file with a
        // maximum age of 24*60*60*1000 = 86,400,000 ms, one day, and a fixed list is built
        // straight from the arrays and shown. When a load is already running, only the flags are
        // recomputed on a fresh start and the spinner is started if an expansion is under way; the
        // running job's broadcast delivers the list.
        if (!Audio100890_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio100890_track_types,
                    R.array.Audio100890_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long ageNeeded = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || newlyLoadingPlaylist) {
                    ageNeeded = 0;
                }
                loadPlaylist(ageNeeded);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio100890/playlist_1";
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Audio100890_track_files,
                        R.array.Audio100890_track_titles,
                        R.array.Audio100890_track_descriptions,
                        R.array.Audio100890_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio100890_track_types,
                        R.array.Audio100890_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio100890_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display rotation is recorded once at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Colors come from the theme first; onToolbarSwatchReady can replace them later with
        // palette colors.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled so it does not report back to a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The checked entry in each submenu follows the current mode: SEQUENTIAL checks
                // "off", any other shuffle mode checks "on", and repeat modes other than ONE_TRACK
                // and ALL_TRACKS check "off".
                MenuItem currentItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (currentItem != null) {
                    currentItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resourceId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        resourceId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        resourceId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem currentItem = subMenu.findItem(resourceId);
                if (currentItem != null) {
                    currentItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The row comes from pendingTrackIndex stored before the request; an empty grant array, as
        // from an interrupted request, counts as a refusal, and a refusal sets nothing. The
        // pending values are cleared afterwards in every case.
        switch (requestCode) {
            case permissionRongingToneCode: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case permissionNotificationCode: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case permissionAlarmCode: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * A named preferences file for the shuffle and repeat modes, separate from the per-activity
     * file that getPreferences returns for the list position.
     */
    private SharedPreferences getActivityPreferences() {
        return getSharedPreferences("com.seltatix.indiafmradios.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored mode wins; the list's and then the service's mode, and finally OFF, are used only
     * when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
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
     * With no stored key the default is OFF's name; valueOf turns the string back into the
     * constant, which works because setRepeatMode stores name().
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getActivityPreferences();
        if (settings != null) {
            String modeName = settings.getString(repeatModeKey, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        return repeatMode;
    }

    /**
     * Same scheme for shuffle, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getActivityPreferences();
        if (settings != null) {
            String modeName = settings.getString(playlistModeKey, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return shuffleMode;
    }

    /**
     * One Toast is reused so quick repeated taps replace its text instead of queueing several
     * toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The stored row, 0 by default, is scrolled to after each refreshList.
     */
    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt(stateListIndex, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored together with the list's player state and
            // current index; called from onPause and before a refresh.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible; it is stored as 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(stateListIndex, listIndex);
                    if (playlist != null) {
                        editor.putString(statePlaylist, playlist.playerState.name());
                        editor.putInt(stateTrack, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void startRefreshAnimation() {
        // Expanding the refresh item's action view shows the progress indicator in the toolbar.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // the menu is not ready yet; start once it is created
            startProgressWhenReady = true;
        }
    }

    /**
     * Creates the adapter on first use or gives the existing one the new list, restores the scroll
     * position, then applies the auto-play rules: an explicit track beats track 0, and either
     * plays only if the service is stopped or paused on another list. Both requests are cleared
     * whether or not anything played.
     */
    private void refreshList() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio100890));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean serviceIsSame = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !serviceIsSame) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean serviceIsSame = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !serviceIsSame) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * The list is handed over through the manager's static setCurrentPlaylist before the service
     * starts, because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent saveService = new Intent(
                "com.seltatix.indiafmradios.Audio100890.PlaylistManager.action.SAVE",
                null, this, Audio100890_PlaylistManager.class);
        saveService.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME",
                playlistFilename);
        Audio100890_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveService);
    }

    /**
     * Seeds the manager with an empty list carrying this activity's id, modes and owner class,
     * then asks it to fill that list from the four resource arrays and save it afterwards. The
     * result comes back as PLAYLIST_EXPANDED, which stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent expandService = new Intent(
                "com.seltatix.indiafmradios.Audio100890.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio100890_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio100890/playlist_1";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio100890_PlaylistManager.setCurrentPlaylist(expander.build());
        expandService.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio100890_track_files);
        expandService.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio100890_track_titles);
        expandService.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio100890_track_descriptions);
        expandService.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio100890_track_types);
        expandService.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME",
                playlistFilename);
        expandService.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandService);
        startRefreshAnimation();
    }

    // hands the loaded playlist to the audio service, keeping the current track when the lists match
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.checkState();
                // Reached only when the service holds a list other than newPlaylist itself; if it is
                // not even the same logical list as newPlaylist, the service is left untouched.
                if (audioPlaylist != newPlaylist) {
                    if (!audioPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is kept only if it still points at the
                    // playing item; otherwise the playing item is searched in the new list, first
                    // as an item and then by uri, and -1 means nothing was found. Example: index 3
                    // points at X while Y is playing, so the new list is searched for Y.
                    int newCurrentTrack = audioPlaylist.getCurrentIndex();
                    if (newCurrentTrack == -1 ||
                            !AudioItem.areSame(audioPlaylist.getItem(newCurrentTrack),
                                    audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            newCurrentTrack =
                                    newPlaylist.indexOf(playingItem);
                            if (newCurrentTrack == -1) {
                                newCurrentTrack =
                                        newPlaylist.indexOfUrl(playingItem.uri);
                            }
                        } else {
                            newCurrentTrack = -1;
                        }
                    }
                    // An index of -1 or outside the new list leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(newCurrentTrack)) {
                        newPlaylist.setCurrentIndex(newCurrentTrack);
                    }
                }
                // The new list takes over the service's playback state so saved state and controls
                // agree.
                newPlaylist.playerState =
                        audioService.getState();
            }
            // Except for the early return above, the service now holds the new list whenever both
            // exist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The list position is saved before the list is rebuilt so restoreListPosition can go
            // back to the same row afterwards.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio100890");
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The shuffle entries leave handled false, so the base class's result is returned for
            // them.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // Repeat entries take effect only once a playlist exists.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                String text = "";
                // With a track in the service the text is "listening to" the now-playing text,
                // unless that is no_track, plus the uri of a shareable current item; without one,
                // the local current item's share text is used, and as a last resort the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (item2.isShareable()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += item2.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    text = buildShareText(item2);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // Stop is sent only when the service is known, but the item always counts as handled.
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
            default: {
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The intent here is a local variable named like the field; the field itself is set only
        // in onServiceConnected. Binding with BIND_AUTO_CREATE creates the service if it is not
        // running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent audioService = new Intent("com.seltatix.indiafmradios.audio.action.START",
                    null, this, AudioService.class);
            audioService.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
            bindService(audioService, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only if it is not already registered, and onStop unregisters
        // and clears it, so start and stop cycles never register one twice.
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
            IntentFilter filter = new IntentFilter(
                    "com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.seltatix.indiafmradios.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.seltatix.indiafmradios.Audio100890.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.seltatix.indiafmradios.Audio100890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.seltatix.indiafmradios.Audio100890.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.seltatix.indiafmradios.Audio100890.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.seltatix.indiafmradios.Audio100890.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Controls are reset from whatever service state is known, which is none until the binding
        // completes.
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved on every stop unless the manager is already saving.
        if (playlistExpandable) {
            if (!Audio100890_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding before clearing the flags lets the next onStart bind again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // Cached views are dropped so the next lookups find them fresh.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // The lookup item is saved only while a lookup is running; onCreate uses its presence to
        // force a fresh playlist load.
        if (trackInfoItem != null) {
            outState.putParcelable(infoGettingKey, trackInfoItem);
        }

        outState.putString(infoLastHtmlKey, lastHtml);
        outState.putBoolean(infoShowingKey, showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise
        // nothing is stored and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(infoScrollYKey, trackInfoScrollY);
            }
        }
        outState.putString(infoTitleKey, trackInfoTitle);
        outState.putString(infoAlbumKey, trackInfoAlbum);
        outState.putString(infoArtistKey, trackInfoArtist);
        outState.putString(infoYearKey, trackInfoYear);
        outState.putString(infoShoutcastKey, trackInfoShoutcast);
        outState.putString(infoDescriptionKey, trackInfoDescription);
        outState.putBoolean(refreshActionKey, startProgressWhenReady);
        outState.putBoolean(refreshAnimationKey, needRefreshAction);
        outState.putBoolean(expandableKey, playlistExpandable);
        outState.putString(statusTextKey, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set here and cleared on every onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After coming back, an expandable list is expanded again if its last status was EXPANDED,
        // or reloaded with a one-day maximum age if it was SAVED; other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio100890_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long ageNeeded = 24 * 60 * 60 * 1000;
                loadPlaylist(ageNeeded);
            }
        }
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid row with an item, not a live
     * stream, and telephony when a ringtone is requested; each failure shows its own toast and
     * stops. Otherwise SetRingtoneService receives the item, the playlist folder and the type, and
     * reports back through SetRingtoneReceiver.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {

        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getSetTypeName(ringtoneType)),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(trackIndex) ?
                playlist.getItem(trackIndex) : null;

        if (item == null) {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(
                            R.string.unable_to_set_live_stream,
                            getSetTypeName(ringtoneType)),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        Intent ringtoneService = new Intent(this, SetRingtoneService.class);
        ringtoneService.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_ITEM", item);
        ringtoneService.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
        ringtoneService.putExtra("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_TYPE",
                ringtoneType);

        startService(ringtoneService);

    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getSetTypeName(int setTypeId) {
        int resId;
        switch (setTypeId) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + setTypeId);
            }
        }
        return getString(resId);
    }

    /**
     * Storage counts as usable only in the MEDIA_MOUNTED state, so read-only or missing storage is
     * refused.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this activity's list, so playback of
            // another list never changes these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.seltatix.indiafmradios.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.seltatix.indiafmradios.extra.STATE");
                intent.getIntExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
                // The state extra is a PlaybackState name turned back with valueOf; after any
                // state change the list is redrawn so the rows reflect it.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button at once and resets the
                    // position to zero before any audio starts.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing: {
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused swaps to the play button and starts the blinking time label.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stop blanks the title unless it already shows no_track, so a stopped
                        // player does not keep showing the last track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.seltatix.indiafmradios.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 and sets both the bar and the time label.
                    int timeValue = intent.getIntExtra("com.seltatix.indiafmradios.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(timeValue);
                    setCurrentTime(TimeFormatter.format(timeValue));
                }
            } else if ("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.seltatix.indiafmradios.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track; while the service is stopped a
                // non-empty text is blanked instead, unless no_track is already shown. Example:
                // stopped with statusText "Song" and new text "Other" shows an empty line.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);

            } else if ("com.seltatix.indiafmradios.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.seltatix.indiafmradios.broadcast.ERROR".equals(action)) {
                // Playback errors replace the title line; a missing message leaves it as it is.
                String error = intent.getStringExtra("com.seltatix.indiafmradios.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if ("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.seltatix.indiafmradios.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Each manager broadcast maps to one step: a loaded or expanded list replaces the
            // current one, a failed load starts an expansion, and an expansion error stops the
            // spinner.
            String action = intent.getAction();

            if ("com.seltatix.indiafmradios.Audio100890.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is replaced, so it says whether the service held the
                // previous list or no list at all; only then is the new list pushed to it again
                // below.
                boolean sync =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the loaded list through its static holder; the current stored
                // modes override whatever the file held.
                Playlist builder = Audio100890_PlaylistManager.getCurrentPlaylist();
                if (builder != null) {
                    playlist = builder;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // After a load the list is saved back at once.
                    savePlaylist();
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.seltatix.indiafmradios.Audio100890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file, so the list is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.seltatix.indiafmradios.Audio100890.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean sync =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist builder = Audio100890_PlaylistManager.getCurrentPlaylist();
                if (builder != null) {
                    playlist = builder;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager supplied no list.
                stopRefreshAnimation();
            } else if ("com.seltatix.indiafmradios.Audio100890.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.seltatix.indiafmradios.Audio100890.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                PlaylistStatus playlistStatus;
                String status = intent.getStringExtra(
                        "com.seltatix.indiafmradios.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra is a PlaylistStatus name; only ERROR_EXPANDING changes
                    // anything.
                    playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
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

    /**
     * Background task that reconciles cache entries with the current list: it updates downloaded
     * flags and states from whether the cached file exists, re-requests queued downloads on a
     * mobile connection, marks playing entries that are no longer playing as stopped, and gives
     * the current item the service's state. It returns whether anything changed so onPostExecute
     * knows whether to redraw.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * All state is read through this reference to the activity.
         */
        Audio100890 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                boolean wifi = NetworkState.isWifi();
                boolean mobile = NetworkState.isMobileConnected();
                if (activity.audioService != null) {
                    // When the service holds another list, AudioItem.empty() stands in for the
                    // playing item, so isSameAs finds no current row.
                    final boolean serviceIsCurrent =
                            activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem playingItem
                            = serviceIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int num = activity.playlist.size();
                    for (int i = 0; i < num; ++i) {
                        // Cancellation is checked before each row so onStop's cancel ends the loop
                        // early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(playingItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A row marked downloaded whose file is not confirmed loses the
                                // flag; a row in DOWNLOADED state gets the flag when the file is
                                // found and goes back to NONE when it is not.
                                if (cacheItem.downloaded) {
                                    boolean fileGood = false;
                                    if (wifi) {
                                        if (activity.cacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                File file = new File(activity.cacheService.getCachedPath(cacheItem.fileName));
                                                fileGood = file.exists();
                                            }
                                        }
                                    }
                                    if (!fileGood) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileGood = false;
                                    if (wifi) {
                                        if (activity.cacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                File file = new File(activity.cacheService.getCachedPath(cacheItem.fileName));
                                                fileGood = file.exists();
                                            }
                                        }
                                    }
                                    if (fileGood) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued rows are requested again on a mobile connection, with the
                                // same cacheable, non-stream rule as the menu.
                                if (mobile && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.requestDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // A row recorded as playing or streaming that is not the
                                    // service's current item is marked STOPPED.
                                    if (!serviceIsCurrent || !isCurrent) {
                                        activity.cacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current row takes the service's state: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves the row
                            // unchanged.
                            if (serviceIsCurrent && isCurrent) {
                                CacheItem.CacheState state = CacheItem.CacheState.NONE;
                                AudioCacheService service = null;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    service = activity.cacheService;
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                if (service != null) {
                                    service.setItemStatus(uri, state);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; no playback states are
                    // touched.
                    int num = activity.playlist.size();
                    for (int i = 0; i < num; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileGood = false;
                                    if (wifi) {
                                        if (activity.cacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                File file = new File(activity.cacheService.getCachedPath(cacheItem.fileName));
                                                fileGood = file.exists();
                                            }
                                        }
                                    }
                                    if (!fileGood) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileGood = false;
                                    if (wifi) {
                                        if (activity.cacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                File file = new File(activity.cacheService.getCachedPath(cacheItem.fileName));
                                                fileGood = file.exists();
                                            }
                                        }
                                    }
                                    if (fileGood) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The list is redrawn only when the task finished uncancelled and changed at least one
            // entry.
            boolean changed = (Boolean)result;
            if (!isCancelled() && changed) {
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
