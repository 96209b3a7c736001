/*
 * Shows an audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls. It drives a bound AudioService by sending it command intents, and mirrors the
 * service's state back into the seek bar, the time labels and the title. A fixed playlist is built
 * on the spot from bundled string arrays; an expandable one comes from
 * Audio100949_PlaylistManager, whose broadcasts reach PlaylistManagerReceiver and then pass
 * through syncServicePlaylist and refreshPlaylistView. onStart binds the audio and cache services
 * and registers three local receivers, and onStop undoes each of these. The long-press menu sets
 * sounds through SetRingtoneService after write-settings and storage checks, shares text, manages
 * cached downloads and loads track info into a dialog whose fields survive recreation through the
 * saved bundle.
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

import com.seltatix.indiafmradios.Playlist.RepeatMode;
import com.seltatix.indiafmradios.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio100949 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Lowercases "Audio" and appends "_event", so the result is always "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    private static boolean enabled = true;
    /**
     * One static helper is shared by every instance of this activity; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    // Storage permission requests
    private final static int REQUEST_DOWNLOAD_REPLACEMENT_RINGTONE = 1;
    private final static int REQUEST_DOWNLOAD_REPLACEMENT_NOTIFICATION_SOUND = 2;
    private final static int REQUEST_DOWNLOAD_REPLACEMENT_ALARM_SOUND = 3;
    /**
     * Codes 1 to 3 are storage permission request codes and also tell checkStoragePermission and
     * onRequestPermissionsResult which sound type to set. Code 50 is kept apart from them so
     * onActivityResult can recognise the return from the system write-settings screen.
     */
    private final static int REQUEST_CODE_WRITE_SETTINGS = 50;
    // Dialogs
    private final static int DIALOG_TRACK_INFO_ID = 2;
    /**
     * Both ids go through the showDialog, onCreateDialog and onPrepareDialog path. Preparing the
     * progress dialog starts the info lookup, and the lookup's result opens the track info dialog.
     */
    private final static int DIALOG_GETTING_TRACK_INFO_ID = 3;
    // Context menu groups
    private final static int CONTEXT_GROUP_SET_SOUND = 1;
    /**
     * Group ids tell onContextItemSelected which action was chosen, while the item id carries the
     * track index. That is why every menu.add in onCreateItemContextMenu passes currentTrack as
     * its item id.
     */
    private final static int CONTEXT_GROUP_SET_NOTIFICATION_SOUND = 2;
    private final static int CONTEXT_GROUP_SET_ALARM_SOUND = 3;
    private final static int CONTEXT_GROUP_SHARE = 4;
    private final static int CONTEXT_GROUP_TRACK_INFO = 6;
    private final static int CONTEXT_GROUP_PLAY_CACHED_OFFLINE = 11;
    private final static int CONTEXT_GROUP_DOWNLOAD = 12;
    private final static int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
    private final static int CONTEXT_GROUP_PLAY_CACHED_ONLINE = 14;
    private final static int CONTEXT_GROUP_PLAY = 15;
    private final static int CONTEXT_GROUP_PAUSE = 16;
    private final static int CONTEXT_GROUP_STOP = 17;
    private final static int CONTEXT_GROUP_RESET_START_POSITION = 18;
    private final static int CONTEXT_GROUP_DELETE = 19;
    /**
     * A value of -1 means the app name resource has not been looked up yet; onCreate fills it
     * through AppInfo.getAppNameId.
     */
    int appNameId = -1;
    /**
     * Together with permissionRequestValue, this field holds one pending sound request across the
     * write-settings screen and the permission dialogs: the request code, then the track index.
     * Both fields are -1 when no request is pending, and every decline, cancel or completion path
     * sets them back to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestValue = -1;
    private int toolbarColor;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Each receiver field doubles as a registered flag: onStart creates and registers a receiver
     * only while the field is null, and onStop unregisters it and nulls the field again.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Local broadcasts from the services only reach receivers in this process, so the three
     * receivers register with this manager and not with the Context.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The last text passed to setTrackTitle. It is saved in the bundle, and it is compared with
     * the no_track string to decide whether a later update may overwrite the title.
     */
    private String statusText;
    /**
     * Cancelled and cleared in onStop if one is running.
     */
    private Audio100949.CacheSyncTask cacheTask;
    private AudioService audioService;
    /**
     * One Toast is reused so quick taps on shuffle or repeat replace the message shown instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    /**
     * This starting value stays until applyThemeColors finds a swatch color or a toolbar theme
     * text color; inactiveColor is always reassigned there, from activeColor.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBinding is true between a bindService call and the matching onServiceConnected, so
     * onStart does not bind twice while a bind is still in flight. onStop resets both flags after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * The three sound entries appear in the context menu only while their flag is true. Share, in
     * both the context menu and the options menu, is on by default.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The inflated body of the track info dialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the content of the track info dialog. They are filled before
     * showDialog, read in onPrepareDialog, and saved and restored through the instance bundle so
     * an open dialog survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is saved as a parcelable so a recreated activity
     * knows a lookup was under way; it is cleared when the result, a failure or a cancel arrives.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * Written from the StreamInfoTask2 error callback and read by hasChangedHtml. It holds the
     * last stream uri whose lookup failed, so the same uri is not queried again.
     */
    volatile String lastBadHtml;
    /**
     * The playlist shown in the list. After onServiceConnected or a manager broadcast, it may be
     * the very object the service plays.
     */
    private Playlist playlist;
    private TrackInfoTask playlistLoader;
    /**
     * Assigned when the cache service connects. Context menu actions fall back to sending intents
     * to AudioCacheService while it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * True when the bundled track arrays describe a playlist that must be loaded or expanded
     * through the playlist manager rather than built in place. It is saved in the bundle and also
     * decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. It is consumed once, by
     * onServiceConnected or by refreshPlaylistView, whichever first has both a playlist and a
     * service.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;
    /**
     * Set in onCreate and assumed non-null afterwards; playTrack, refreshPlaybackUi, onClick and
     * the receivers all dereference it directly.
     */
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, kept only while needRefreshAction is true. showRefreshItem expands
     * its action view to signal work in progress.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to show refresh progress made before the options menu existed;
     * onCreateOptionsMenu replays it once refreshItem is found.
     */
    private boolean startProgressPending;
    /**
     * Keeps the refresh item in the options menu. onCreate sets it only for expandable playlists,
     * and it is restored from the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be shown. The OK button and cancel clear it, and
     * onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;
    // UI elements
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView titleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A track index from the launching intent's "AutoPlayTrack" extra, or -1. When set, it takes
     * priority over autoPlayOnStart and is consumed once.
     */
    private int autoPlayTrack = -1; // Index
    /**
     * Reconciles the activity and the service each time the player service connects, then consumes
     * any pending auto-play request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name,
                                             IBinder binder) {
            // The binder must be a ServiceBinder; the service instance is taken from its
            // serviceRef.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // The UI is refreshed first so the seek bar, times and title reflect the service
            // before the playlist reconciliation below.
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // A paused service on this playlist makes the current time blink, matching what
                // the Paused broadcast does.
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Do we need to update our playlist according to the one the
            // service is using?
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds this same playlist, the activity adopts the
                    // service's instance so both sides share one object, including its current
                    // index and shuffled order; the adapter is pointed at that shared object.
                    if (playlist.matches(servicePlaylist)) {
                        // The service playlist has been reloaded
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setPlayOnStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recycler
                                .getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it receives the activity's
                    // playlist with its start index reset and play-on-start turned off.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayOnStart(false);
                }
                // Auto-play may start only when the service is stopped, or when it is paused on a
                // different playlist. For example, a service paused on this same playlist gives
                // false, so the request is consumed without interrupting the paused track.
                boolean canStart = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    // An explicit track request also cancels the start-of-list auto-play, so at
                    // most one of the two ever runs.
                    autoPlayOnStart = false; // We're overriding it now
                } else if (autoPlayOnStart) {
                    if (canStart) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
            // The indicators use getShuffleMode and getRepeatMode, which prefer the saved
            // preference over the playlist's and the service's own values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioService keeps its last value here; only onDestroy clears it.
            serviceBound = false;
        }
    };
    /**
     * Binds the download cache service, which backs the download, delete and reset-position
     * actions and the reconciliation in CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name,
                                             IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // The current cache file name is set before loadAndMerge merges in this activity's own
            // cache file.
            cacheService.setCurrentFilename("audio_cache.dat");
            // Load cache data
            cacheService.loadAndMerge("Audio100949_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistLoader = null;
        }
    };
    /**
     * Each tick flips currentTimeText between visible and invisible. blinkState carries the phase
     * between ticks, and stopBlinking leaves the text visible again.
     */
    private Blinker blinker = new Blinker((new Runnable() {
        @Override
        public final void run() {
            if (currentTimeText != null) {
                int visibility;
                if (blinkState) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                currentTimeText.setVisibility(visibility);
                blinkState = !blinkState;
            }
        }

    }));
    private boolean blinkState = false;
    /**
     * Created when the activity is constructed, so it posts to the main thread; task callbacks use
     * it to show and remove dialogs.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Updates the seek bar and current time from the service, then reposts itself every 1000 ms
     * only while the service is playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // The service reports -1 when it has no position, and the label then reads
                    // "0:00".
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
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
     * Builds the share text for one item. The title comes first, and album, artist and year follow
     * in parentheses, each only if non-empty; a remote item then gets its uri appended. Example:
     * title "Song", no album, artist "Band", year "1999" and a remote uri U give "Song (Band,
     * 1999) U". An item without a title falls back to its uri alone. The result is always wrapped
     * in the listening_to format string.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                text = title;
                if (hasAlbum || hasArtist || hasYear) {
                    text = title + " (";
                    // Album, artist and year are joined with ", " in that fixed order; whichever
                    // of them comes first starts the list without a separator.
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // Remote items carry their uri in the text, so a recipient can open the stream
                // itself.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Even a null item or an empty text still goes through listening_to, so the returned
        // string is never empty as long as the format has other text.
        return getString(R.string.listening_to, text);
    }

    /**
     * Check permission to save file.
     * <p>
     * If the permission has been denied previously, a dialog asks the user
     * to grant the permission, otherwise it is requested directly.
     */
    private void checkStoragePermission(int requestCode, int value) {
        // The pair is stored before any dialog appears, because the permission result arrives
        // later in onRequestPermissionsResult, which reads the track index back from
        // permissionRequestValue.
        permissionRequestCode = requestCode;
        permissionRequestValue = value;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(
                            DialogInterface dialog,
                            int which) {
                        // Only the positive button asks for the permission. The negative button
                        // falls through to default on purpose, so any other choice clears the
                        // pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                ActivityCompat.requestPermissions(
                                        Audio100949.this,
                                        permissions,
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // User declines, so clear the request
                            default:
                                permissionRequestCode = -1;
                                permissionRequestValue = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(
                            DialogInterface dialog) {
                        // User canceled, so clear the request
                        permissionRequestCode = -1;
                        permissionRequestValue = -1;
                    }
                };
                // Display permission rationale to provide additional context.
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            } else {
                // Storage permission has not been granted yet. Request it
                // directly.
                ActivityCompat
                        .requestPermissions(
                                this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                requestCode);
            }
        } else {
            // With the permission already granted, the sound is set at once and the pending
            // request is cleared. A request code outside 1 to 3 only clears the pair.
            switch (requestCode) {
                case REQUEST_DOWNLOAD_REPLACEMENT_RINGTONE: {
                    setAsSound(value, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_DOWNLOAD_REPLACEMENT_NOTIFICATION_SOUND: {
                    setAsSound(value, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_DOWNLOAD_REPLACEMENT_ALARM_SOUND: {
                    setAsSound(value, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            permissionRequestCode = -1;
            permissionRequestValue = -1;
        }
    }

    /**
     * Asks Audio100949_PlaylistManager to load the saved playlist JSON, passing maxAgeMillis along
     * as an extra. onCreate passes one day, or 0 while track info is showing or pending; onRestart
     * passes one day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.seltatix.indiafmradios.Audio100949.PlaylistManager.action.LOAD", null, this,
                Audio100949_PlaylistManager.class);
        intent.putExtra(
                "com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME",
                "Audio100949_playlist.json");
        intent.putExtra(
                "com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        // After loading, the BroadcastReceiver updates the UI.
        // On failure, it calls expandPlaylist()
        startService(intent);
    }

    /**
     * Fills the dialog fields from a stream lookup. infoTask and pendingItem are cleared first, so
     * a later cancel of the progress dialog does nothing and a saved bundle will not restart the
     * lookup. The UI work is posted to the handler because this may be called from the task's
     * callback.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO_ID);

                    // Info is used only when it is non-null and is not the object returned by
                    // TrackInfo.empty(); this is a reference comparison, not an equality check.
                    if (info != null && info != TrackInfo.empty()) {
                        // Save current track info
                        String systemLine = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // The song title goes two line separators below the station title. For
                            // example, item "Radio X" with song "Tune A" gives "Radio X", a blank
                            // line, then "Tune A".
                            trackInfoTitle = item.title + systemLine + systemLine
                                    + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        int stringRes = R.string.metadata_status_offline;
                        // A non-zero status selects the online label; zero selects offline.
                        if (info.status != 0) {
                            stringRes = R.string.metadata_status_online;
                        }
                        String brt = getString(stringRes);
                        String cl = getString(
                                R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        String pl = getString(
                                R.string.metadata_peak_listeners, info.peakListeners);
                        String ml = getString(
                                R.string.metadata_max_listeners, info.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate,
                                info.bitrate);
                        // Five lines: the status label, current and unique listeners, the peak,
                        // the maximum and the bitrate, each joined with the system line separator.
                        trackInfoShoutcast = brt + systemLine + cl + systemLine
                                + pl + systemLine + ml + systemLine + bitrate;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream lookups give no artist, album or year, so those empty fields hide
                    // their sections in onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh result always opens the dialog at the top; only a restored bundle
                    // carries an earlier scroll position.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);

                    hasChangedHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL restores the plain shuffle icon in the inactive color. SHUFFLE keeps the current
     * drawable and uses the active color. Any other value resets the icon and returns early with
     * the inactive color.
     */
    private void updateShuffleIndicator(ShuffleMode type) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int colorFilter;
            switch (type) {
                case SEQUENTIAL: {
                    shuffle.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    colorFilter = inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    colorFilter = activeColor;
                    break;
                }
                default: {
                    shuffle.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffle.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, updates the
     * indicator, persists the choice and shows an optional toast. The local playlist is shuffled
     * first. The service's playlist is reshuffled only when hasSameOrder reports a different
     * order, or when there is no local playlist.
     */
    private void setShuffleMode(ShuffleMode type, String message) {
        if (playlist != null) {
            playlist.shuffleMode = type;
            if (type == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = type;
            if (type == ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(type);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored so loadShuffleMode can rebuild it with valueOf; commit
                // writes synchronously before returning.
                editor.putString("PLAYLIST_MODE", type.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive color, ONE_TRACK shows the repeat-one icon
     * in the active color, and ALL_TRACKS shows the plain icon in the active color.
     */
    private void updateRepeatIndicator(RepeatMode type) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            int colorFilter;
            switch (type) {
                case OFF: {
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    colorFilter = inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    colorFilter = activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    colorFilter = activeColor;
                    break;
                }
                default: {
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            // This filter is applied last, so it is the one in effect when the method returns.
            repeat.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service receives the mode directly, the local playlist stores it, and the preference
     * keeps it for the next launch, where getRepeatMode reads it first.
     */
    private void setRepeatMode(RepeatMode type, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(type);
        }
        if (playlist != null) {
            playlist.repeatMode = type;
        }
        updateRepeatIndicator(type);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", type.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Displays a dialog asking the user to grant a permission.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles both buttons and tells them apart by the button id, while the
        // cancel listener covers back presses and touches outside the dialog.
        AlertDialog.Builder b = new AlertDialog.Builder(
                this);
        b.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause ends up visible when both exist. Pause shows only when show is
     * true and the service holds this playlist; otherwise play shows.
     */
    private void updatePlayPauseButtons(boolean show) {
        boolean isPlayingCurrentPlaylist = show && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null uri that differs from the last uri whose stream lookup failed, and false
     * for null. onPrepareDialog uses it to skip repeated network lookups for a stream that just
     * failed.
     */
    private boolean hasChangedHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The Toast is created once with empty text, then retargeted with setText, so a quick second
     * message replaces the first one on screen.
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
     * Stores the pending request, then explains why the system write-settings screen is needed.
     * The positive button opens that screen for this package, and onActivityResult resumes with
     * the storage check when the user returns.
     */
    private void showWriteSettingsDialog(int requestCode, int value) {
        permissionRequestCode = requestCode;
        permissionRequestValue = value;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog,
                                      int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: data uri makes the settings screen open directly on this
                        // app's entry.
                        intent.setData(Uri.parse("package:com.seltatix.indiafmradios"));
                        // Open a specific activity for a result
                        startActivityForResult(intent,
                                REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // User declines, so clear the request code
                    default:
                        permissionRequestCode = -1;
                        permissionRequestValue = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                // User canceled, so clear the request code
                permissionRequestCode = -1;
                permissionRequestValue = -1;
            }
        };
        // Display permission rationale to provide additional context.
        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * The label is looked up lazily and cached, so calls made before the controls are inflated do
     * nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * A swatchColor of -1 means none was given, so the toolbar theme's text color becomes the
     * active color if that theme resolves. The inactive color is derived from the active one
     * through getSecondaryColor, falling back to the active color itself. Play, pause, previous,
     * next, the title and both times use the active color; the shuffle and repeat indicators start
     * inactive.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor != -1) {
            activeColor = swatchColor;
        } else {
            int theme = ThemeUtils
                    .resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, theme));
                activeColor = swatchColor;
            }
        }

        // The inactive color always starts from the current active color, so without a toolbar
        // theme both are the same.
        inactiveColor = activeColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, theme),
                    activeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTitle = (TextView) findViewById(R.id.track_title);
        if (currentTitle != null) {
            currentTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid and that the item is not a live stream; a ringtone also needs telephony. Only then
     * does it start SetRingtoneService with the item, the playlist folder and the RingtoneManager
     * type. Each failed check shows a long toast naming the problem.
     */
    private void setAsSound(int currentTrack, int soundType) {
        // Set the sound that is selected in the list.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(currentTrack)) {
                    item = playlist.getItem(currentTrack);
                }
                if (item != null) {
                    // A live stream has no fixed file to install as a sound, so it is refused with
                    // the sound type's name in the message.
                    if (item.type.isLiveStream()) {
                        String soundName = getSoundTypeName(soundType);
                        Toast.makeText(
                                Audio100949.this,
                                getString(R.string.unable_to_set_live_stream,
                                        soundName), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // Ringtones need telephony; notification and alarm sounds are allowed on
                    // devices without it.
                    if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio100949.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent;
                    intent = new Intent(Audio100949.this, SetRingtoneService.class);
                    intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_TYPE",
                            soundType);
                    startService(intent);
                } else {
                    Toast.makeText(Audio100949.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio100949.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String soundName = getSoundTypeName(soundType);
            Toast.makeText(
                    Audio100949.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            soundName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Marks the track as current, hands the whole playlist to the service and sends a play command
     * carrying the track index. The item is taken from the adapter, so nothing plays when the
     * adapter or that row is missing. Without a connected service the method does nothing.
     */
    private void playTrack(int currentTrack) {
        if (playlist != null) {
            playlist.setCurrentIndex(currentTrack);
        }
        // recycler is set in onCreate before anything can call this method.
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(currentTrack);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setPlayOnStart(false);

                // Send commands for starting the audio player:
                Intent intent = new Intent(audioService.getPlayAction(),
                                           null, this, audioService.getClass());
                intent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", currentTrack);
                startService(intent);
                // Look up the title view again on the next update
                titleText = null;
                // The play intent is reused for binding, so onServiceConnected refreshes the UI
                // once the service is up; an already bound service is refreshed at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    // Wait until the service is loaded before refreshing the UI
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other value throws
     * IllegalArgumentException; the callers here pass only the three RingtoneManager constants.
     */
    private String getSoundTypeName(int soundType) {
        int stringRes;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                stringRes = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                stringRes = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                stringRes = R.string.alarm_sound;
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(stringRes);
    }

    /**
     * The text is recorded in statusText even when the title view cannot be found yet, so later
     * checks against no_track still see it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(text);
        }
    }

    /**
     * Builds an empty playlist carrying the id, the modes and the owner class, and hands it to the
     * manager through the static setCurrentPlaylist before the service starts. The intent carries
     * the resource ids of the bundled arrays and asks for the result to be saved. Refresh progress
     * stays visible until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        // Expand playlist
        Intent intent = new Intent(
                "com.seltatix.indiafmradios.Audio100949.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio100949_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(
                this);
        // Uses the same id string as the fixed playlist built in onCreate.
        playlistExpander.id = "Audio100949/playlist_16";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio100949_PlaylistManager.setCurrentPlaylist(playlistExpander
                .build());
        intent.putExtra(
                "com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio100949_track_files);
        intent.putExtra(
                "com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio100949_track_titles);
        intent.putExtra(
                "com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio100949_track_descriptions);
        intent.putExtra(
                "com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio100949_track_types);
        intent.putExtra(
                "com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME",
                "Audio100949_playlist.json");
        intent.putExtra(
                "com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        // After expanding, the BroadcastReceiver updates the UI
        startService(intent);
        showRefreshItem();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps its playlist, then restores the
     * saved scroll position. With both a playlist and a service, it consumes a pending auto-play
     * request under the same rule as onServiceConnected. Without a service, the request waits for
     * onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            PlaylistAdapter recyclerAdapter = new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_audio100949);
            recycler.setAdapter(recyclerAdapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler
                    .getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.matches(audioService
                        .getPlaylist());
                // Auto-play starts only when the service is stopped, or when it is paused on
                // another playlist, so a track paused here is not interrupted.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean isSamePlaylist = playlist.matches(audioService
                        .getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing was pending, so the early return leaves autoPlayOnStart untouched.
                return;
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * A named preferences file that holds the shuffle and repeat modes. It is separate from the
     * activity-private getPreferences file, which holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.seltatix.indiafmradios.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The playlist and the service are consulted only if loadRepeatMode returns null, which
     * happens only when getPrefs returns null; otherwise the stored mode, or the OFF default,
     * wins.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode type = loadRepeatMode();
        if (type == null) {
            if (playlist != null) {
                type = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    type = audioService.getRepeatMode();
                } else {
                    type = RepeatMode.OFF;
                }
            }
        }
        return type;
    }

    /**
     * Same precedence as getRepeatMode: the preference first, then the playlist, then the service,
     * then SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode type = loadShuffleMode();
        if (type == null) {
            if (playlist != null) {
                type = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    type = audioService.getShuffleMode();
                } else {
                    type = ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return type;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name;
     * setRepeatMode writes only type.name().
     */
    private RepeatMode loadRepeatMode() {
        RepeatMode type = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            type = RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", RepeatMode.OFF.name()));
        }
        return type;
    }

    /**
     * An empty preference file gives SEQUENTIAL. A stored value that is not a ShuffleMode name
     * makes valueOf throw.
     */
    private ShuffleMode loadShuffleMode() {
        ShuffleMode type = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            type = ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE",
                    ShuffleMode.SEQUENTIAL.name()));
        }
        return type;
    }

    /**
     * Scrolls to the first fully visible row recorded by saveListState, or to row 0 when nothing
     * was saved.
     */
    private void restoreListScroll() {
        // Restore preferences
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Records the first fully visible row, with -1 when none is fully visible turned into 0, so
     * restoreListScroll never receives a negative position. It also stores the playlist's player
     * state and current index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's playlist matches the activity's, whether the service is playing,
     * paused or stopped. The receivers and the controls use it to decide whether service events
     * concern this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService != null && playlist != null) {
            return playlist.matches(audioService.getPlaylist());
        }
        return false;
    }

    /**
     * Before API 23, WRITE_SETTINGS is granted at install time, so the runtime check exists only
     * from M on.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Assumes telephony when no TelephonyManager is available. PHONE_TYPE_NONE, as on devices
     * without telephony, gives false.
     */
    private boolean hasPhoneService() {
        boolean result = true;
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
        if (telephonyManager != null) {
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Checks if the external storage is mounted and therefore writable.
     *
     * @return boolean specifying if the external storage is writable.
     */
    private static boolean isExternalStorageMounted() {
        boolean mExternalStorageWriteable;
        String state = Environment.getExternalStorageState();
        // Any other state, including MEDIA_MOUNTED_READ_ONLY, counts as not writable.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageWriteable = true;
        } else {
            mExternalStorageWriteable = false;
        }
        return mExternalStorageWriteable;
    }

    /**
     * Expanding the refresh item's action view shows progress. Before onCreateOptionsMenu has
     * found the item, the request is only remembered in startProgressPending.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * The pending flag is cleared even without a menu item, so a later menu creation will not show
     * stale progress.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressPending = false;
    }

    /**
     * Looks the seek bar up again, because onStop nulls it. When the service holds this playlist,
     * it copies the duration, position and times, sets the title when the current one is missing
     * or shows no_track, restarts the progress loop while playing and lets user drags seek.
     * Otherwise it resets the whole control bar to the no-track state and stops the blinking.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // A real title already on screen, such as a service error message, is kept;
                    // only an absent title or the no_track text is replaced.
                    if (titleText == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // A position of -1 means the service has none, and it is shown as 0 and
                    // "0:00".
                    int position = audioService.getPosition();
                    String timeText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service still plays this
                        // playlist; programmatic setProgress calls from the updater never loop
                        // back into a seek.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // The list is redrawn so the rows lose any playing or paused marking.
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist is handed over through the static setCurrentPlaylist before the SAVE intent, so
     * the manager saves this exact object to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.seltatix.indiafmradios.Audio100949.PlaylistManager.action.SAVE", null, this,
                Audio100949_PlaylistManager.class);
        intent.putExtra(
                "com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME",
                "Audio100949_playlist.json");
        Audio100949_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Blinking can stop while the text is invisible, so visibility is forced back on.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeText != null) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Points the bound service at a freshly loaded or expanded playlist. When the service plays a
     * different playlist, it keeps that one: the method returns before setPlaylist. When the
     * service has no playlist, it always receives newPlaylist. The index repair below runs only
     * when the service holds a different instance that is the same playlist as newPlaylist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Same playlist: keep the track the service is on
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // Example: the service plays item U and its playlist's current index 2 still
                    // holds U, so 2 is kept. If index 2 holds another item, or there is no index,
                    // U is looked up in newPlaylist, first as an item and then by its uri, and
                    // only a valid result is applied as the current index.
                    if (currentTrack == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(currentTrack),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentTrack = newPlaylist.indexOf(item);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUrl(item.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The service's playback state is copied onto the new playlist even when both are
                // the same object, so the list rows show the right state.
                newPlaylist.playerState = audioService.getState();
            }
            // Make sure to point the audio service to the
            // newly loaded playlist
            audioService.setPlaylist(newPlaylist);
            // The start index is reset so the service does not jump to an offset left over from
            // the earlier playlist.
            audioService.startIndex = 0;
        }
    }

    /**
     * On return from the write-settings screen, a granted permission continues with the storage
     * check for the saved request, and a refusal clears it. Other request codes only go to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestValue != -1) {
                    checkStoragePermission(permissionRequestCode,
                            permissionRequestValue);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestValue = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and plays its current index, or index 0 without a
     * playlist. Pause and stop only send commands. Previous and next go to the service when it
     * holds this playlist; otherwise they only move the local selection and redraw the list.
     * Shuffle toggles and repeat cycles, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // Without a connected service the play tap is ignored, so nothing happens until
                // onServiceConnected.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    // Send commands for starting the audio player:
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int track;
                    if (playlist != null) {
                        track = playlist.getCurrentIndex();
                    } else {
                        track = 0;
                    }
                    intent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", track);
                    intent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio100949");
                    return;
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // prev and next read audioService inside this branch; isPlayingCurrentPlaylist is
                // true only with a connected service.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                Audio100949.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist
                                .next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                Audio100949.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                ShuffleMode type = getShuffleMode();
                if (type == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap.
                RepeatMode type = getRepeatMode();
                switch (type) {
                    case OFF: {
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * A negative index, such as RecyclerView's NO_POSITION of -1, is ignored.
     */
    @Override
    public final void onItemClick(int currentTrack) {
        if (currentTrack < 0) {
            return;
        }
        playTrack(currentTrack);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio100949");
    }

    /**
     * Builds the long-press menu for one row. Every entry uses the track index as its item id.
     * Track info appears only for a non-null item, the ringtone entry also needs telephony, and
     * each sound and share entry depends on its enabled flag.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int currentTrack) {
        if (playlist != null) {
            if (playlist.isValidIndex(currentTrack)) {
                AudioItem item;
                item = playlist.getItem(currentTrack);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(CONTEXT_GROUP_TRACK_INFO, currentTrack,
                            Menu.NONE,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasPhoneService()) {
                    menu.add(CONTEXT_GROUP_SET_SOUND, currentTrack,
                            Menu.NONE,
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(CONTEXT_GROUP_SET_NOTIFICATION_SOUND,
                            currentTrack, Menu.NONE,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(CONTEXT_GROUP_SET_ALARM_SOUND, currentTrack,
                            Menu.NONE,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(CONTEXT_GROUP_SHARE, currentTrack,
                            Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * The item id is the track index from onCreateItemContextMenu, and -1 is passed to super.
     * Track info does not fetch directly: it stores pendingItem and opens the progress dialog, and
     * onPrepareDialog starts the lookup. Each other group is dispatched in the switch; unknown
     * groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int currentTrack = item.getItemId();
        if (currentTrack != -1) {
            int groupId = item.getGroupId();
            if (groupId == CONTEXT_GROUP_TRACK_INFO) {
                if (playlist != null) {
                    AudioItem audioItem;
                    audioItem = playlist.getItem(currentTrack);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    }
                }
            } else {
                Intent intent = null;
                // intent is set only by the download and delete cases when the cache service is
                // unbound; it is started once after the switch.
                switch (groupId) {
                    case CONTEXT_GROUP_SET_SOUND: {
                        if (ringtoneEnabled) {
                            // Write-settings access is checked before storage: without it, the
                            // write-settings dialog runs first and onActivityResult later resumes
                            // with checkStoragePermission.
                            boolean canWriteSettings = canWriteSettings();
                            if (canWriteSettings) {
                                checkStoragePermission(
                                        REQUEST_DOWNLOAD_REPLACEMENT_RINGTONE,
                                        currentTrack);
                            } else {
                                showWriteSettingsDialog(
                                        REQUEST_DOWNLOAD_REPLACEMENT_RINGTONE,
                                        currentTrack);
                            }
                        }
                        break;
                    }
                    case CONTEXT_GROUP_SET_NOTIFICATION_SOUND: {
                        if (notificationEnabled) {
                            boolean canWriteSettings = canWriteSettings();
                            if (canWriteSettings) {
                                checkStoragePermission(
                                        REQUEST_DOWNLOAD_REPLACEMENT_NOTIFICATION_SOUND,
                                        currentTrack);
                            } else {
                                showWriteSettingsDialog(
                                        REQUEST_DOWNLOAD_REPLACEMENT_NOTIFICATION_SOUND,
                                        currentTrack);
                            }
                        }
                        break;
                    }
                    case CONTEXT_GROUP_SET_ALARM_SOUND: {
                        if (alarmEnabled) {
                            boolean canWriteSettings = canWriteSettings();
                            if (canWriteSettings) {
                                checkStoragePermission(
                                        REQUEST_DOWNLOAD_REPLACEMENT_ALARM_SOUND,
                                        currentTrack);
                            } else {
                                showWriteSettingsDialog(
                                        REQUEST_DOWNLOAD_REPLACEMENT_ALARM_SOUND,
                                        currentTrack);
                            }
                        }
                        break;
                    }
                    case CONTEXT_GROUP_SHARE: {
                        if (shareEnabled) {
                            Intent shareIntent = null;
                            if (playlist != null) {
                                AudioItem audioItem;
                                audioItem = playlist.getItem(currentTrack);
                                if (audioItem != null) {
                                    String message = getNowPlayingText(audioItem);
                                    if (message.length() == 0) {
                                        message = getString(
                                                R.string.listening_to,
                                                AppInfo.getAppName(this,
                                                        appNameId));
                                    }
                                    shareIntent = new Intent(
                                            Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(
                                            Intent.EXTRA_TEXT,
                                            message);
                                } else {
                                    Toast.makeText(
                                            Audio100949.this,
                                            R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG)
                                            .show();
                                }
                            } else {
                                Toast.makeText(Audio100949.this,
                                        R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        break;
                    }
                    case CONTEXT_GROUP_PLAY_CACHED_ONLINE:
                    case CONTEXT_GROUP_PLAY: {
                        playTrack(currentTrack);
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio100949");
                        break;
                    }
                    case CONTEXT_GROUP_PAUSE: {
                        if (audioService != null) {
                            if (playlist != null) {
                                boolean isSamePlaylist = playlist
                                        .matches(audioService.getPlaylist());
                                boolean isSameTrack = isSamePlaylist
                                        && playlist.isCurrentIndex(currentTrack);
                                // Pause is sent only when the chosen row is the current track of
                                // the playlist the service holds, so pausing another row does not
                                // stop unrelated playback.
                                if (isSameTrack) {
                                    audioService.startIndex = 0;
                                    audioService.setPlayOnStart(false);

                                    Intent commandIntent = new Intent(
                                            audioService.getPauseAction(),
                                            null, this,
                                            audioService.getClass());
                                    startService(commandIntent);
                                }
                            }
                        }
                        break;
                    }
                    case CONTEXT_GROUP_STOP: {
                        if (audioService != null) {
                            if (playlist != null) {
                                boolean isSamePlaylist = playlist
                                        .matches(audioService.getPlaylist());
                                boolean isSameTrack = isSamePlaylist
                                        && playlist.isCurrentIndex(currentTrack);
                                if (isSameTrack) {
                                    audioService.startIndex = 0;
                                    audioService.setPlayOnStart(false);

                                    Intent commandIntent = new Intent(
                                            audioService.getStopAction(),
                                            null, this,
                                            audioService.getClass());
                                    startService(commandIntent);
                                }
                            }
                        }
                        break;
                    }
                    // For the service's current track, playback seeks to 0 and the cached progress
                    // is reset. For any other row, only the cached progress is reset, which needs
                    // the cache service. The list redraws only if something changed.
                    case CONTEXT_GROUP_RESET_START_POSITION: {
                        if (audioService != null) {
                            if (playlist != null) {
                                boolean changed = false;
                                boolean isSamePlaylist = playlist
                                        .matches(audioService.getPlaylist());
                                boolean isSameTrack = isSamePlaylist
                                        && playlist.isCurrentIndex(currentTrack);
                                if (isSameTrack) {
                                    audioService.startIndex = 0;
                                    audioService.setPlayOnStart(false);
                                    audioService.seekTo(0);
                                    if (cacheService != null) {
                                        cacheService.setItemProgress(
                                                playlist.getUri(currentTrack), 0);
                                    }
                                    changed = true;
                                } else if (cacheService != null) {
                                    cacheService.setItemProgress(
                                            playlist.getUri(currentTrack), 0);
                                    changed = true;
                                }
                                if (changed) {
                                    RecyclerView.Adapter adapter = recycler
                                            .getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case CONTEXT_GROUP_DOWNLOAD: {
                        if (playlist != null) {
                            AudioItem audioItem;
                            audioItem = playlist.getItem(currentTrack);
                            // Only downloadable items that are not live streams are queued, either
                            // through the bound service or through a DOWNLOAD intent without
                            // autoplay.
                            if (audioItem != null && audioItem.isDownloadable()
                                    && !audioItem.type.isLiveStream()) {
                                if (cacheService == null) {
                                    intent = new Intent(
                                            "com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra(
                                            "com.seltatix.indiafmradios.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra(
                                            "com.seltatix.indiafmradios.extra.AUTOPLAY",
                                            false);
                                } else {
                                    cacheService.requestDownload(audioItem.uri);
                                }
                            }
                        }
                        break;
                    }
                    case CONTEXT_GROUP_CANCEL_DOWNLOAD: {
                        if (playlist != null && cacheService != null) {
                            AudioItem audioItem;
                            audioItem = playlist.getItem(currentTrack);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    }
                    case CONTEXT_GROUP_DELETE: {
                        if (playlist != null) {
                            AudioItem audioItem;
                            audioItem = playlist.getItem(currentTrack);
                            if (audioItem != null) {
                                if (cacheService == null) {
                                    intent = new Intent(
                                            "com.seltatix.indiafmradios.AudioCache.action.DELETE",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra(
                                            "com.seltatix.indiafmradios.extra.FROM_URI",
                                            audioItem.uri);
                                } else {
                                    cacheService.deleteCached(audioItem.uri);
                                }
                            }
                        }
                        break;
                    }
                    case CONTEXT_GROUP_PLAY_CACHED_OFFLINE: {
                        if (playlist != null) {
                            AudioItem audioItem;
                            audioItem = playlist.getItem(currentTrack);
                            if (audioItem != null && audioItem.isDownloadable()
                                    && !audioItem.type.isLiveStream()) {
                                // Each PendingIntent gets its own request code from
                                // IdGenerator.next(). Intents that differ only in extras count as
                                // equal, so the same request code would make them share one
                                // PendingIntent.
                                int id = IdGenerator.next();
                                Playlist localPlaylist = playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent(
                                        "com.seltatix.indiafmradios.audio.action.PLAY",
                                        null, this,
                                        AudioService.class);
                                playIntent.putExtra(
                                        "com.seltatix.indiafmradios.extra.TRACK_INDEX", currentTrack);
                                playIntent.putExtra(
                                        "com.seltatix.indiafmradios.extra.PLAYER_TYPE",
                                        0);
                                if (localPlaylist != null) {
                                    playIntent
                                            .putExtra(
                                                    "com.seltatix.indiafmradios.extra.PLAYLIST_ID",
                                                    localPlaylist.id);
                                }
                                playIntent
                                        .putExtra(
                                                "com.seltatix.indiafmradios.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio100949_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra(
                                            "com.seltatix.indiafmradios.extra.TITLE",
                                            title);
                                }
                                // The nested PendingIntent lets the play command reload this
                                // playlist's JSON if the service no longer holds it.
                                Intent playlistLoadIntent = Audio100949_PlaylistManager
                                        .createLoadIntent(Audio100949.this,
                                                "Audio100949_playlist.json");
                                playIntent
                                        .putExtra(
                                                "com.seltatix.indiafmradios.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent
                                                        .getService(
                                                                Audio100949.this,
                                                                IdGenerator
                                                                        .next(),
                                                                playlistLoadIntent,
                                                                0));
                                PendingIntent updatePendingIntent = PendingIntent
                                        .getService(Audio100949.this,
                                                id, playIntent, 0);
                                // The bound cache service downloads directly and fires the play
                                // intent when done; without it, an intent with AUTOPLAY true and
                                // the same PendingIntent does the same through startService.
                                if (updatePendingIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.download(
                                                audioItem.uri, false, true,
                                                updatePendingIntent);
                                    } else {
                                        // Start download with autoplay
                                        Intent serviceIntent = new Intent(
                                                "com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        serviceIntent
                                                .putExtra(
                                                        "com.seltatix.indiafmradios.extra.FROM_URI",
                                                        audioItem.uri);
                                        serviceIntent
                                                .putExtra(
                                                        "com.seltatix.indiafmradios.extra.AUTOPLAY",
                                                        true);
                                        serviceIntent
                                                .putExtra(
                                                        "com.seltatix.indiafmradios.extra.AUTOPLAY_INTENT",
                                                        updatePendingIntent);
                                        startService(serviceIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Audio", "Play", "Audio100949");
                                } else {
                                    Toast.makeText(
                                            Audio100949.this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    }
                    // Unknown groups return here, skipping the intent start below and the true
                    // result.
                    default: {
                        return super.onContextItemSelected(item);
                    }
                }
                if (intent != null) {
                    startService(intent);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the control stub before looking up its buttons, wires the click listeners, sets up
     * the list and restores the saved fields. It reads auto-play extras only on a fresh start,
     * then either starts an asynchronous playlist load or builds the fixed playlist at once. It
     * ends by routing volume keys to music and applying the theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio100949_activity_title);

        // The stub must be inflated before the button lookups below, which would otherwise find
        // nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; it is used without a null check.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        // The size will not change as the user swipes
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean hasTrackInfo = false;
        // Do we have previous state?
        if (savedInstanceState != null) {
            // Restores the state written by onSaveInstanceState under the same keys; a restored
            // title goes straight to the title view.
            showingTrackInfo = savedInstanceState.getBoolean(
                    "ShowingTrackInfo", false);
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            hasTrackInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady", false);
            needRefreshAction = savedInstanceState.getBoolean(
                    "NeedRefreshAction", false);
            playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable", false);
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        // Intent extras are read only without saved state, so a recreated activity does not replay
        // the launch's auto-play request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a first launch from the app list gives true; a launch with fromNotification
        // set, or any recreation, gives false.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // While the manager is not loading, an expandable playlist is loaded asynchronously through
        // the playlist manager. The result arrives as a broadcast to PlaylistManagerReceiver. A
        // fixed playlist is built synchronously from the bundled arrays.
        if (Audio100949_PlaylistManager.isLoading(this) == false) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio100949_track_types,
                    R.array.Audio100949_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // While the track info dialog is showing or a lookup is pending, 0 is passed
                // instead of one day as the maximum age.
                boolean shouldCheckRemoteFiles = showingTrackInfo == false
                        && hasTrackInfo == false;
                // If checking for remote files, allow a playlist that
                // is at most a day old
                long ageMillis = shouldCheckRemoteFiles ? 86400000 : 0;
                loadPlaylist(ageMillis);
            } else {
                // Build the playlist from the bundled resources
                Playlist.PlaylistExpander playlistExpander;
                playlistExpander = new Playlist.PlaylistExpander(
                        this);
                playlistExpander.id = "Audio100949/playlist_16";
                Playlist.PlaylistExpander loadedExpander = playlistExpander
                        .addTracks(this,
                                R.array.Audio100949_track_files,
                                R.array.Audio100949_track_titles,
                                R.array.Audio100949_track_descriptions,
                                R.array.Audio100949_track_types);
                loadedExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.ownerClassName = getClass()
                        .getName();
                playlist = loadedExpander.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is loading. The expandable flag is recomputed only on a fresh start;
            // after recreation the flags restored from the bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio100949_track_types,
                        R.array.Audio100949_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio100949_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // Allow slider to adjust media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation time in rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Apply the theme's default colors
        applyThemeColors(-1);
    }

    /**
     * The track info dialog inflates a fresh body into trackInfoView, and its OK button and cancel
     * both clear showingTrackInfo. The progress dialog is indeterminate, and cancelling it cancels
     * the running lookup. Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(
                                    DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(
                                    DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO_ID:
                dialog = new ProgressDialog(this);
                ProgressDialog progressDialog;
                progressDialog = (ProgressDialog) dialog;
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // Cancel acts only while a lookup is running; after showTrackInfo or a
                        // listener has cleared infoTask, it does nothing.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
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
     * Inflates the options menu, keeps or removes the share item, and keeps the refresh item only
     * when needRefreshAction is true, storing it in refreshItem. Progress requested before the
     * menu existed is shown now through showRefreshItem.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The running lookup is cancelled so its callback cannot show a dialog on a finished activity;
     * audioService is dropped here and nowhere else.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Share prefers the service's now-playing text plus the uri of a remote item, then the
     * playlist's current item, then a message with the app name. Refresh saves the list position
     * and re-expands the playlist. The shuffle items leave handled false, so super also receives
     * them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                String message = "";
                if (audioService != null
                        && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    message = getNowPlayingText(item2);
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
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
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio100949");
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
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
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // The list position is saved on every pause, so restoreListScroll finds it after a reload.
        super.onPause();

        saveListState();

        retainingInstance = false;
    }

    /**
     * For the track info dialog, it fills the title, with a fallback text, and shows each of the
     * artist, album, year, stream status and description sections only when its field is
     * non-empty. For the progress dialog, it starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title = trackInfoTitle;
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(title);
                    }
                    View artistHeading = trackInfoView
                            .findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView
                            .findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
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
                    View albumHeading = trackInfoView
                            .findViewById(R.id.album_heading);
                    View albumLine = trackInfoView
                            .findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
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
                    View yearHeading = trackInfoView
                            .findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView
                            .findViewById(R.id.year_text);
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
                    View shoutcastHeading = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView
                            .findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null
                            && trackInfoShoutcast.length() > 0) {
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
                    View descriptionHeading = trackInfoView
                            .findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView
                            .findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The restore is posted so the scroll runs after the dialog has
                                // laid out its text; scrolling earlier would have no content
                                // height to scroll through.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView
                                                .scrollTo(
                                                        0,
                                                        trackInfoScrollY);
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
                break;
            case DIALOG_GETTING_TRACK_INFO_ID:
                // Three lookup paths: live streams use StreamInfoTask2, assets use AssetInfoTask
                // on a file descriptor, and other items use StreamInfoTask. Each path stores its
                // task in infoTask so cancelling the progress dialog can stop it.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (hasChangedHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask2.ResultListener listener;
                            listener = new StreamInfoTask2.ResultListener() {
                                @Override
                                public final void onResult(TrackInfo info) {
                                    showTrackInfo(item, info);
                                }

                                // Only codes -3 and -1 keep the uri in lastBadHtml.
                                @Override
                                public final void onError(String streamUrl, int errCode) {
                                    if (errCode == -3 || errCode == -1) {
                                        lastBadHtml = streamUrl;
                                    }
                                }
                            };
                            final StreamInfoTask2 task;
                            task = new StreamInfoTask2(
                                    listener);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            // The same uri failed last time, so the dialog opens with only the
                            // item's own data and no network request.
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoListener listener;
                        listener = new TrackInfoListener() {
                            @Override
                            public final void onTrackInfo(TrackMetadata metadata) {
                                // The progress dialog is removed first, so the info dialog
                                // replaces it instead of stacking over it.
                                removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                                infoTask = null;
                                pendingItem = null;
                                trackInfoTitle = item.title;
                                // Without metadata, artist, album and year are blank.
                                if (metadata != null) {
                                    trackInfoArtist = metadata.artist;
                                    trackInfoAlbum = metadata.album;
                                    trackInfoYear = metadata.year;
                                } else {
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                }
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO_ID);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task;
                            task = new AssetInfoTask(listener);
                            infoTask = task;
                            try {
                                String path = item.uri;
                                // A non-empty folder of a loaded playlist prefixes the asset path,
                                // for example folder "a" and uri "b.mp3" open "a/b.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + item.uri;
                                }
                                AssetFileDescriptor afd;
                                // openFd throws an IOException when the asset is missing or stored
                                // compressed; the catch then shows the dialog with only the item's
                                // title and description.
                                afd = getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    Runnable runnable;
                                    runnable = new Runnable() {
                                        // Only the item's own title and description are shown.
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO_ID);
                                        }
                                    };
                                    handler.post(runnable);
                                }
                            }
                        } else {
                            StreamInfoTask task;
                            task = new StreamInfoTask(
                                    listener);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, for example after a lookup finished or was cancelled,
                    // the progress dialog is removed and a toast reports that no info is
                    // available.
                    if (handler != null) {
                        Runnable runnable;
                        runnable = new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                                Toast.makeText(Audio100949.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        };
                        handler.post(runnable);
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes, using the same
     * preference-first lookup as the indicators.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the current shuffle mode
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
            if (shuffleSubmenu != null) {
                ShuffleMode type = getShuffleMode();
                int current = R.id.shuffle_mode_on;
                if (type == ShuffleMode.SEQUENTIAL) {
                    current = R.id.shuffle_mode_off;
                }
                MenuItem item = shuffleSubmenu.findItem(current);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        // Check the current repeat mode
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null) {
                RepeatMode type = getRepeatMode();
                int current = R.id.repeat_mode_off;
                switch (type) {
                    case OFF: {
                        current = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        current = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        current = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem item = repeatSubmenu.findItem(current);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // permissionRequestValue holds the track index stored by checkStoragePermission. The sound
        // is set only if the first result is a grant; an empty result array, as when the request
        // is interrupted, sets nothing.
        switch (requestCode) {
            case REQUEST_DOWNLOAD_REPLACEMENT_RINGTONE: {
                // Received permission result for storage permission.
                // Check if the only required permission has been granted
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Storage permission has been granted, set the ringtone
                    setAsSound(permissionRequestValue,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_DOWNLOAD_REPLACEMENT_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestValue,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_DOWNLOAD_REPLACEMENT_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                // Handle other permission requests
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
            }
        }
        // The pending pair is cleared on every path, including codes passed to super, so no
        // request outlives its answer.
        permissionRequestCode = -1;
        permissionRequestValue = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react. A status of EXPANDED expands again, SAVED reloads the
        // JSON with a one-day maximum age, and any other status changes nothing.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio100949_PlaylistManager
                    .readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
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
        // Set only when the activity is about to be recreated with a retained instance; onPause
        // clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog scroll position is read live only while the track info dialog is showing;
     * otherwise the last stored value is written. Every trackInfo field goes out under the keys
     * that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            // The AudioItem implements Parcelable.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        savedInstanceState.putString("TrackInfoDescription",
                trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState
                .putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is reloaded each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action and player type 0 unless a bind is already done or pending.
        // BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.seltatix.indiafmradios.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.seltatix.indiafmradios.broadcast.STATE_CHANGED");
            filter.addAction("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.seltatix.indiafmradios.broadcast.POSITION_CHANGED");
            filter.addAction("com.seltatix.indiafmradios.broadcast.TRACK_CHANGED");
            filter.addAction("com.seltatix.indiafmradios.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver,
                        filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.seltatix.indiafmradios.SetRingtoneService.ERROR");
            // Set the category of the intents we accept.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver,
                        filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.seltatix.indiafmradios.Audio100949.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.seltatix.indiafmradios.Audio100949.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.seltatix.indiafmradios.Audio100949.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.seltatix.indiafmradios.Audio100949.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.seltatix.indiafmradios.Audio100949.PlaylistManager.broadcast.ERROR");
            // Set the category of the intents we accept.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager
                        .registerReceiver(playlistReceiver, filter);
            }
        }
        // The service is usually not connected yet at this point, so this draws the no-track
        // state; onServiceConnected refreshes again.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop unless the manager is already saving.
        if (playlistExpandable && !Audio100949_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // If the service was bound above, make sure to unbind it
        if (serviceBound) {
            // Unbind from the service; if no one else is using it, let it
            // destroy itself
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
        // The cached views are dropped so the next refresh looks them up again.
        titleText = null;
        seekBar = null;

        // Hide refresh action
        hideRefreshItem();
    }

    /**
     * A previousToolbarColor of -1 means no toolbar color, so the control bar keeps its
     * background. The status bar color becomes the active control color, or the theme default when
     * it is -1.
     */
    @Override
    protected void onToolbarSwatchReady(
            int previousToolbarColor, int previousStatusBarColor) {
        if (previousToolbarColor != -1) {
            toolbarColor = previousToolbarColor;

            // Set controls background
            LinearLayout music_controls = (LinearLayout) findViewById(R.id.music_controls);
            if (music_controls != null) {
                music_controls.setBackgroundColor(toolbarColor);
            }
        }
        // Set colors
        applyThemeColors(previousStatusBarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The hook that supplies the screen layout; every findViewById in this class expects views
     * from audio_main or the inflated music controls.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio100949_activity_title);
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
        // Asks the shared static helper whether the parent is reachable for the "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Nested classes
    final class CacheSyncTask extends
            AsyncTask<Object, String, Boolean> {

        /**
         * The activity whose playlist, cache service and audio service this task reconciles; it
         * must be set before execute, since doInBackground dereferences it without a null check.
         */
        Audio100949 activity;

        /**
         * Walks every playlist item and reconciles its cache entry with the files on disk and the
         * player state, stopping early once cancelled. The return value is true when any entry
         * changed, so onPostExecute redraws the list only then.
         */
        @Override
        protected final Boolean doInBackground(Object[] params) {
            boolean changed = false;

            // Find out what items need updating
            if (activity.playlist != null) {
                if (activity.cacheService != null) {
                    // With no connection, the existence checks below yield false, so downloaded
                    // flags are cleared and DOWNLOADED entries fall back to NONE.
                    boolean enabled = NetworkState.isConnected();
                    boolean downloadingEnabled = NetworkState.isDownloadAllowed();
                    /*
                     * If the audio service is not playing this playlist,
                     * compare against an empty item.
                     */
                    if (activity.audioService != null) {
                        boolean isSamePlaylist = activity.playlist
                                .matches(activity.audioService.getPlaylist());
                        AudioItem playerItem = null;
                        // When the service plays another playlist, AudioItem.empty() stands in as
                        // the player's item, so no row counts as active.
                        if (isSamePlaylist) {
                            playerItem = activity.audioService
                                    .getCurrentItem();
                        } else {
                            playerItem = AudioItem.empty();
                        }
                        int count = activity.playlist.size();
                        for (int pos = 0; pos < count
                                && !isCancelled(); pos++) {
                            AudioItem item = activity.playlist
                                    .getItem(pos);
                            if (item != null) {
                                String uri = item.uri;
                                boolean active = item
                                        .isSameAs(playerItem);
                                if (activity.cacheService.hasItem(uri)) {
                                    CacheItem cacheItem = activity.cacheService
                                            .getCacheItem(uri);
                                    // A missing file, or no connection, clears the downloaded flag
                                    // of the entry.
                                    if (cacheItem.downloaded) {
                                        // Make sure there are files in the cache
                                        // directory, or update
                                        boolean isExisting = enabled
                                                && activity.cacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && new File(
                                                activity.cacheService
                                                        .getCachedPath(cacheItem.fileName))
                                                .exists();
                                        if (isExisting == false) {
                                            // The cached file is gone
                                            activity.cacheService.setItemFlag(uri,
                                                    false);
                                            changed = true;
                                        }
                                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // Make sure the downloaded files
                                        // haven't disappeared since last check
                                        boolean isExisting = enabled
                                                && activity.cacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && new File(
                                                activity.cacheService
                                                        .getCachedPath(cacheItem.fileName))
                                                .exists();
                                        // A DOWNLOADED entry whose file exists has its downloaded
                                        // flag set; otherwise its state falls back to NONE. Either
                                        // way it counts as a change.
                                        if (isExisting) {
                                            activity.cacheService.setItemFlag(uri,
                                                    true);
                                        } else {
                                            activity.cacheService.setItemStatus(uri,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                    // Restart queued downloads when
                                    // downloading is allowed
                                    CacheItem.CacheState state = cacheItem.state;
                                    // Queued entries are requested again only while downloading is
                                    // allowed, and only for downloadable items that are not live
                                    // streams.
                                    if (downloadingEnabled
                                            && state == CacheItem.CacheState.QUEUED) {
                                        // Make sure that the item is downloadable
                                        // before continuing
                                        if (item.isDownloadable()) {
                                            if (!item.type
                                                    .isLiveStream()) {
                                                activity.cacheService
                                                        .requestDownload(item.uri);
                                            }
                                        }
                                    } else if (state == CacheItem.CacheState.PLAYING
                                            || state == CacheItem.CacheState.STREAMING) {
                                        // An entry still marked as playing or streaming that is no
                                        // longer the player's item becomes STOPPED.
                                        if (!active || !isSamePlaylist) {
                                            // The item is no longer playing
                                            activity.cacheService
                                                    .setItemStatus(uri,
                                                            CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                                // The active item mirrors the player: STREAMING or PLAYING while
                                // playing, PAUSED while paused.
                                if (active && isSamePlaylist) {
                                    // Mirror the player state on the active item
                                    CacheItem.CacheState state;
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            state = CacheItem.CacheState.STREAMING;
                                        } else {
                                            state = CacheItem.CacheState.PLAYING;
                                        }
                                    } else if (activity.audioService
                                            .isPaused()) {
                                        state = CacheItem.CacheState.PAUSED;
                                    } else {
                                        // Any other player state leaves the entry untouched.
                                        continue;
                                    }
                                    activity.cacheService.setItemStatus(uri,
                                            state);
                                    changed = true;
                                }
                            }
                        }
                    } else {
                        // Without an audio service, only the file checks run; queued and playback
                        // states are left as they are.
                        int count = activity.playlist.size();
                        for (int pos = 0; pos < count
                                && !isCancelled(); pos++) {
                            AudioItem item = activity.playlist
                                    .getItem(pos);
                            if (item != null) {
                                String uri = item.uri;
                                if (activity.cacheService.hasItem(uri)) {
                                    CacheItem cacheItem = activity.cacheService
                                            .getCacheItem(uri);
                                    if (cacheItem.downloaded) {
                                        // Make sure there are files in the cache
                                        // directory, or update
                                        boolean isExisting = enabled
                                                && activity.cacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && new File(
                                                activity.cacheService
                                                        .getCachedPath(cacheItem.fileName))
                                                .exists();
                                        if (isExisting == false) {
                                            // The cached file is gone
                                            activity.cacheService.setItemFlag(uri,
                                                    false);
                                            changed = true;
                                        }
                                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // Make sure the downloaded files
                                        // haven't disappeared since last check
                                        boolean isExisting = enabled
                                                && activity.cacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && new File(
                                                activity.cacheService
                                                        .getCachedPath(cacheItem.fileName))
                                                .exists();
                                        if (isExisting) {
                                            activity.cacheService.setItemFlag(uri,
                                                    true);
                                        } else {
                                            activity.cacheService.setItemStatus(uri,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    AudioCacheService cacheService = activity.cacheService;
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Nothing is redrawn after cancellation, because onStop may have run already.
            if (!isCancelled()) {
                if (result) {
                    if (activity.recycler != null) {
                        RecyclerView.Adapter adapter = activity.recycler
                                .getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

    }

    /**
     * Handles service broadcasts only while the service holds this playlist. STATE_CHANGED updates
     * the controls for each playback state and redraws the list. POSITION_CHANGED moves the seek
     * bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                // Ignore messages from playlists that aren't on top
                return;
            }
            if ("com.seltatix.indiafmradios.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.seltatix.indiafmradios.extra.STATE");
                intent.getIntExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE",
                        0);
                // valueOf throws if the state extra is missing or not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing: {
                        // Set track title for remote audio files
                        if (audioService != null) {
                            String trackTitle = audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped player blanks the title, but an existing no_track text is left
                        // as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        // Start blinking played time
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                }

                // The rows are redrawn after every state change so their playing or paused marking
                // follows the service.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.seltatix.indiafmradios.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra(
                            "com.seltatix.indiafmradios.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    String timeText = TimeFormatter.format(currentPosition);
                    setCurrentTimeText(timeText);
                }
            } else if ("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.seltatix.indiafmradios.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Real text is blanked while the service is stopped
                // and the title is not no_track, so a late update cannot revive the title of a
                // stopped track.
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else {
                    // Clear the text if the player is stopped
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            message = "";
                        }
                    }
                }
                setTrackTitle(message);
            } else if ("com.seltatix.indiafmradios.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.seltatix.indiafmradios.broadcast.ERROR".equals(action)) {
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
            if ("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.seltatix.indiafmradios.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    /**
     * Receives playlist manager results. LOADED and EXPANDED adopt the manager's playlist with the
     * preferred modes, sync it to the service, rebuild the list and indicators, and point the
     * service at it when it held no playlist or a matching one. LOADED also saves the playlist and
     * restarts blinking for a paused track. NOT_LOADED falls back to expanding, and an
     * ERROR_EXPANDING status hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Computed before the playlist is replaced, so the match is against the playlist the
            // activity showed until now.
            boolean shouldSyncService = audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().matches(playlist));
            // The modes are read once up front, so the loaded playlist takes the saved preference
            // rather than whatever the file stored.
            RepeatMode repeatMode = getRepeatMode();
            ShuffleMode shuffleMode = getShuffleMode();
            if ("com.seltatix.indiafmradios.Audio100949.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist localPlaylist = Audio100949_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist != null) {
                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (shouldSyncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.seltatix.indiafmradios.Audio100949.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Try expanding it
                expandPlaylist();
            } else if ("com.seltatix.indiafmradios.Audio100949.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist localPlaylist = Audio100949_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist != null) {
                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (shouldSyncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Refresh progress is hidden even when no playlist came back, so it cannot stay on
                // forever.
                hideRefreshItem();
            } else if ("com.seltatix.indiafmradios.Audio100949.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.seltatix.indiafmradios.Audio100949.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent
                        .getStringExtra("com.seltatix.indiafmradios.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the status extra is not a PlaylistStatus name; only
                    // ERROR_EXPANDING triggers an action here.
                    PlaylistStatus type = PlaylistStatus.valueOf(status);
                    switch (type) {
                        case ERROR_EXPANDING: {
                            hideRefreshItem();
                            break;
                        }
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

}
