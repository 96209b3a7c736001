/*
 * Runs a track-list screen whose playback lives in a bound AudioService. AudioCacheService keeps
 * per-item download state, and a playlist manager service loads, expands and saves the list.
 * onCreate builds the list from resource arrays or asks the manager for it. onStart binds both
 * services and registers three local broadcast receivers, and onStop undoes all of that.
 * onServiceConnected and the manager's LOADED and EXPANDED broadcasts reconcile the playlist field
 * with the service's list, and refreshPlayerUi redraws the controls from it. Track-info dialogs,
 * sound requests and share texts are driven from the row context menu and the options menu.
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

/**
 * Receives its own button clicks as well as the row click and row context-menu callbacks, which is
 * why refreshPlaylistAdapter hands this activity to the adapter three times.
 */
public class Audioplayer_1590606907_43ce9f1872 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Request codes 1 to 3 have two jobs. They are the requestPermissions code, and they name the
     * sound type, which onRequestPermissionsResult and setRingtoneOrSound map to RingtoneManager
     * types.
     */
    private final static int REQUEST_CODE_RINGTONE_PERMISSION = 1;
    private final static int REQUEST_CODE_NOTIFICATION_PERMISSION = 2;
    private final static int REQUEST_CODE_ALARM_PERMISSION = 3;
    /**
     * Kept apart from 1 to 3 so onActivityResult can recognise the return from the write-settings
     * screen.
     */
    private final static int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * These are dialog ids for showDialog. They are a separate number space from the request
     * codes, so sharing the value 2 does not clash.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_LOADING_TRACK_INFO = 3;
    private static boolean handleCaching = true;
    /**
     * Static, so one helper is shared by every instance of this activity; in this class only
     * isParentReachable reads it.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();
    /**
     * Swatch colour from onToolbarSwatchReady, painted behind the controls layout; it stays 0
     * while the reported swatch is -1.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is saved as "StatusText", restored in onCreate, and
     * compared with the no_track placeholder to decide whether a real title is showing.
     */
    private String statusText;
    /**
     * Null until onServiceConnected and set back to null in onDestroy; code in this class checks
     * it before use, either directly or through isPlayingCurrentPlaylist, which checks it too.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while registered with localBroadcastManager, that is from onStart until
     * onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by the cache connection callbacks and cleared after unbinding in onStop; onStart binds
     * the cache service only while it is false.
     */
    private boolean cacheServiceBound;
    /**
     * When this is null the context menu sends DOWNLOAD or DELETE intents to AudioCacheService
     * instead of calling it, and cancelling a download or resetting a resume position is skipped.
     */
    private AudioCacheService audioCacheService;
    /**
     * Same lifetime as audioServiceReceiver: created and registered in onStart, unregistered and
     * set to null in onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Taken once in onCreate; onStart and onStop register and unregister the receivers with it, so
     * it must be set before the first onStart.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * onStop cancels any task held here and clears the field; the task ends its per-item loop once
     * it sees the cancel.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the track-info dialog, inflated once in onCreateDialog; onPrepareDialog fills its
     * sections and onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical offset of the dialog's scroll view. It is saved under "TrackInfoScrollY", applied
     * by a posted scrollTo in onPrepareDialog, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The text fields below are filled by showTrackInfo and drawn by onPrepareDialog:
     * trackInfoName goes to the title line, trackInfoTitle to the album section, trackInfoArtist
     * to the artist section, trackInfoAlbum to the year section, trackInfoComment to the shoutcast
     * section and trackInfoUrl to the description section.
     */
    String trackInfoName;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoComment;
    String trackInfoUrl;
    /**
     * Item whose info is being fetched. It is set when the context-menu choice is made and cleared
     * by the result or a cancel. A non-null value is saved, and on restore it makes onCreate
     * request the playlist file with age 0 when the list is expandable.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch for trackInfoItem. It is cancelled, with interruption, by the loading dialog's
     * cancel and by onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * volatile, so a value written on another thread is seen by the next read here.
     * onPrepareDialog compares live-stream uris with it, and it is saved as "LastBad7Html".
     */
    volatile String lastStreamInfoError;
    /**
     * True when the resource arrays need the playlist manager. It turns on the refresh action, the
     * reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from the notification. It is cleared once autoplay
     * has been decided, either in onServiceConnected or in refreshPlaylistAdapter.
     */
    private boolean autoPlayOnStart;
    /**
     * Set when the framework asks for a retained instance and reset in every onPause.
     */
    private boolean retainingInstance;
    /**
     * Found in onCreate and assumed present afterwards, since several paths call getAdapter on it
     * directly.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The options-menu refresh item, or null when the list is not expandable or the menu has not
     * been built yet; startRefreshProgress and stopRefreshProgress act on it only when it is set.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before refreshMenuItem existed. onCreateOptionsMenu replays
     * it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is set for expandable lists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the filled track-info dialog is meant to be open. It is saved as
     * "ShowingTrackInfo", gates the filling in onPrepareDialog, and on restore turns the requested
     * playlist file age to 0.
     */
    boolean trackInfoAvailable;
    /**
     * The list this screen shows. It starts as the activity's own build and can be swapped for the
     * service's equivalent instance or for one handed over by the playlist manager, so most
     * comparisons use matches.
     */
    private Playlist playlist;
    private TrackInfoTask loadTask;

    // UI widget
    private SeekBar seekBar;
    /**
     * The views here are looked up lazily by their setters, so they can stay null until first use.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * playButton and pauseButton are shown one at a time by updatePlayPauseButtons.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves it through AppInfo; it names the app in the fallback share text.
     */
    int appNameId = -1;
    /**
     * -1 means nothing is pending. The code and the track index are always set together and
     * cleared together.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read again from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single reusable toast, created lazily by showToast.
     */
    private Toast toast = null;
    /**
     * ARGB white with alpha 0xdf, which is 223 of 255, about 87 percent opaque. It is used until
     * applyThemeColor finds a theme text colour.
     */
    private int primaryTint = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators in their off state; their on states use
     * primaryTint.
     */
    private int secondaryTint = 0xdfffffff;
    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects.
     */
    private boolean serviceBound = false;
    /**
     * This blocks a second bindService while one is in flight. Both flags are reset in onStop
     * after unbinding.
     */
    private boolean bindRequested = false;
    /**
     * The three sound entries start off, so onCreateItemContextMenu adds none of them and their
     * context handlers do nothing unless these flags are switched on.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    /**
     * Share entry in the row context menu.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Decides whether the options menu keeps its share item, which is then always shown as an
     * action.
     */
    private boolean shareMenuVisible = true;
    /**
     * Next visibility the blinker applies. Starting from false, the first tick hides the time
     * label, the second shows it, and so on.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity object is built on the main thread, so runnables posted to it run
     * there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" launch extra. -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService. It is bound in onStart and unbound in onStop. It reconciles this
     * activity's playlist with the one the service already holds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Runs on the main thread once the bind from onStart or playTrack completes. The UI is
        // redrawn against the activity's own list before the service list is reconciled, and the
        // indicators are updated last.
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The reference taken from the binder can be null. Every use below checks audioService
            // first.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();

            // A service that is paused on this list gets the blinking time label back after the
            // bind.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) blinker.start();
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    // A service with no list, or an empty one, takes ours. Retry and resume state
                    // are reset so no earlier attempt carries over.
                    if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setPlayOnStart(false);
                    } else {
                        // For an equivalent list the service's instance is adopted, so the current
                        // index and player state shown here are the service's own. A
                        // non-equivalent list is left playing untouched.
                        if (playlist.matches(audioServicePlaylist)) {
                            playlist = audioServicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setPlayOnStart(false);
                            // The adapter switches to the adopted instance as well, so the rows
                            // are drawn from the same object the service uses.
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(audioServicePlaylist);
                            }
                        }
                    }

                    // An explicit track from the launch intent wins over autoPlayOnStart. Both are
                    // cleared so autoplay happens once. Autoplay is skipped here if the playlist
                    // has not loaded yet; refreshPlaylistAdapter handles it later.
                    boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
                    // autoPlayTrack reaches playTrack unchecked; playTrack sends nothing unless
                    // the adapter returns an item for that index.
                    if (autoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayOnStart = false;
                    } else if (autoPlayOnStart) {
                        if (canAutoPlay) {
                            playTrack(0);
                        }
                        autoPlayOnStart = false;
                    }
                }
            }

            // Both indicators follow the effective modes, where stored preferences come before the
            // list or the service.
            setShuffleIndicatorMode(getEffectiveShuffleMode());
            updateRepeatIndicator(getEffectiveRepeatMode());
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. onStart reads it, together with bindRequested, to decide
            // whether to bind again.
            serviceBound = false;
        }
    };
    /**
     * Binding to AudioCacheService. onStart binds it whenever cacheServiceBound is false, and
     * onStop unbinds it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // The service is given its current file name first, and only then is loadAndMerge
            // called with this module's own cache file name.
            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.loadAndMerge("Audioplayer_1590606907_43ce9f1872_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            loadTask = null;
        }
    };
    /**
     * Each tick flips the current-time label between visible and hidden. It runs while paused, and
     * resetBlink stops it and leaves the label visible.
     */
    private Blinker blinker = new Blinker(
            new Runnable() {
                @Override
                public void run() {
                    // currentTimeView is set only by setCurrentTime, so ticks before that change
                    // nothing.
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        // Flipped after it is applied, so the field always holds what the next
                        // tick will show.
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );
    /**
     * Redraws the position once a second. It reposts itself only while the service is playing, and
     * stops once onStop clears seekBar.
     */
    private final Runnable progressRunnable = new Runnable() {

        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return; // conditions changed since we were posted
            }

            // The position uses the same scale as the seek bar, whose maximum refreshPlayerUi sets
            // to the duration.
            int progress = audioService.getPosition();

            // -1 means the service has no position, so the label shows 0:00.
            if (progress != -1) {
                seekBar.setProgress(progress);

                setCurrentTime(TimeFormatter.format(progress));
            } else {
                seekBar.setProgress(progress);

                setCurrentTime("0:00");
            }

            // A pause or stop ends the loop here; when playback resumes, the STATE_CHANGED
            // receiver calls refreshPlayerUi, which posts a new first run.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Result receiver for SetRingtoneService. It is registered in onStart and unregistered in
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.seltatix.indiafmradios.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    @Override
    public void onItemClick(int i) {
        // Negative indexes are ignored, so no unset row position reaches playTrack.
        if (i < 0) return;
        playTrack(i);
        getEventName();
        getActivityTitleForAnalytics();
        // The same category, action and label are logged at every play entry point in this class.
        Analytics.logEvent("Audio", "Play", "Audioplayer_1590606907_43ce9f1872");
    }

    /**
     * The group id carries the action and the item id carries the track index.
     * onContextItemSelected decodes both. The groups are 1 ringtone, 2 notification, 3 alarm, 4
     * share and 6 track info.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int i) {
        if (playlist == null) return;
        // Invalid indexes add nothing, so no handler ever receives an out-of-range track.
        if (!playlist.isValidIndex(i)) return;
        // A null item still gets the sound and share entries, under the generic menu title, but no
        // track info entry.
        AudioItem item = playlist.getItem(i);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, i, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry appears only on devices that report a phone radio.
        if (ringtoneMenuEnabled && hasPhoneService()) {
            // Every entry carries the row index i as its item id, which onContextItemSelected
            // reads back as the track index.
            menu.add(1, i, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, i, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, i, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, i, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Analytics reads the activity title string and the fixed "Audio" type from these two
     * overrides.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1590606907_43ce9f1872_activity_title);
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

    /**
     * Builds the share text. For example, title "Song", artist "A", no album and year "1999" give
     * "Song (A, 1999)". A web uri is appended after a space. With no title the uri alone is used.
     * A null item gives an empty description.
     */
    private String describeItem(AudioItem item) {
        // context starts empty, so a null item goes straight to the format call.
        String context = "";
        if (item != null) {
            context = item.title;
            // A title is needed for the metadata form; the else branch below handles a null or
            // empty title.
            if (context != null && context.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // Example: with no artist, album "B" and year "2001", the text is "Song (B,
                // 2001)"; with only year "2001" it is "Song (2001)".
                if (haveArtist || haveAlbum || haveYear) {
                    context = context + " (";

                    if (haveArtist) {
                        context = context + artist;
                        if (haveAlbum) {
                            context = context + ", " + album;
                        }
                        if (haveYear) {
                            context = context + ", " + year;
                        }
                    } else if (haveAlbum) {
                        context = context + album;
                        if (haveYear) {
                            context = context + ", " + year;
                        }
                    } else if (haveYear) {
                        context = context + year;
                    }

                    context = context + ")";
                }

                // Items that are not shareable contribute the title text only.
                if (item.isShareable()) {
                    if (context.length() > 0) {
                        context = context + " ";
                    }

                    context = context + item.uri;
                }
            } else {
                context = "";
                // In the no-title branch the uri is used whether or not the item is shareable.
                String fragment = item.uri;
                if (fragment != null && fragment.length() > 0) {
                    context = item.uri;
                }
            }
        }
        // The description is always wrapped in the listening_to format string.
        return getString(R.string.listening_to, context);
    }

    /**
     * The grant is read again with canWriteSettings rather than taken from resultCode. A pending
     * request continues only if both pending fields are set; a refusal clears them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                        // setRingtoneOrSound now checks the storage permission, which may ask the
                        // user again before the sound is set.
                        setRingtoneOrSound(pendingPermissionCode, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        // super still sees every result, including the write-settings one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The play button hands this activity's list to the service and plays its current index, or
     * index 0 with no list. Player type 0 matches the value sent in onStart.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The service's list is replaced by this activity's list before every play,
                    // even when the service already held an equivalent one.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    // The action and the target class both come from the bound service instance.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        // The local cursor, which prev and next move while this list is not in the
                        // service, decides which track starts.
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audioplayer_1590606907_43ce9f1872");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // While the service plays this list, prev and next go to the service. Otherwise
                // only the local cursor moves and the list is redrawn, with nothing played.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Moving the cursor only changes which track the play button starts later.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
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
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the next tap turns shuffle off.
                if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // The effective mode is read, so a stored preference sets the starting point of
                // the cycle.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();

                // Each tap moves to the next repeat mode: OFF, then ONE_TRACK, then ALL_TRACKS,
                // then OFF again.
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

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the track index, and -1 marks items that did not come from a track row.
     * Groups 1 to 6 come from onCreateItemContextMenu. Groups 11 to 19 are also handled here, and
     * any other group goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) return super.onContextItemSelected(item);
        // Groups with no case here, such as 5 or 7, go to super through the default branch.
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // Before API 23 this check is always true. On newer systems the request is
                    // parked in the pending fields and resumed from onActivityResult.
                    if (canWriteSettings()) {
                        // The storage permission is checked next, inside setRingtoneOrSound.
                        setRingtoneOrSound(REQUEST_CODE_RINGTONE_PERMISSION, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_RINGTONE_PERMISSION, index);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneOrSound(REQUEST_CODE_NOTIFICATION_PERMISSION, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION_PERMISSION, index);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneOrSound(REQUEST_CODE_ALARM_PERMISSION, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_ALARM_PERMISSION, index);
                    }
                }
                break;

            case 4:
                if (shareMenuEnabled) {
                    // intent stays null on both error paths, so nothing is started after a toast.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            String message = describeItem(audioItem);

                            if (message.length() == 0) {
                                // Falls back to the app name in the same listening_to format.
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }

                            // Started directly with ACTION_SEND and text/plain; no chooser is
                            // built here.
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 6:
                // Track info.
                if (playlist != null) {
                    // This only stores the item and opens the loading dialog. onPrepareDialog
                    // starts the actual fetch.
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // The loading dialog's onPrepareDialog reads this field to pick the fetch,
                        // so it must be set before showDialog.
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_LOADING_TRACK_INFO);
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Play-after-download applies only to remote items that are not live
                        // streams. Other items fall through with no action.
                        boolean fromStream = audioItem.isRemote() && !audioItem.type.isLiveStream();

                        // Example: a remote item that is not a live stream gives true. A remote
                        // live stream or a non-remote item gives false, and then this case does
                        // nothing.
                        if (fromStream) {
                            // Play now.

                            Context ctx = this;
                            // Each PendingIntent gets a fresh request code from IdGenerator. This
                            // keeps it from matching an earlier one with the same action and
                            // having its extras replaced.
                            int audioItemId = IdGenerator.next();
                            // The local copy shadows the field with the same value.
                            Playlist playlist = this.playlist;

                            String title = audioItem.title;
                            // Targets AudioService by class rather than through the bound
                            // instance, so the intent can be built while no service is bound.
                            Intent playIntent = new Intent("com.seltatix.indiafmradios.audio.action.PLAY", null, ctx, AudioService.class);
                            playIntent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);

                            if (playlist != null) {
                                // The playlist id and the manager's action prefix are added so the
                                // play request names its list and the manager it belongs to.
                                playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1590606907_43ce9f1872_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.seltatix.indiafmradios.extra.TITLE", title);
                            }

                            // The service also receives a way to reload this module's playlist
                            // file, so it can play the track even if the activity is gone.
                            Intent playlistLoadIntent = Audioplayer_1590606907_43ce9f1872_PlaylistManager.createLoadIntent(ctx, "Audioplayer_1590606907_43ce9f1872_playlist.json");

                            playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(ctx, IdGenerator.next(), playlistLoadIntent, 0));

                            // This PendingIntent wraps the play request. It goes to the cache
                            // service with the download, and on the intent path it is sent as
                            // AUTOPLAY_INTENT.
                            PendingIntent okToPlayIntent = PendingIntent.getService(ctx, audioItemId, playIntent, 0);
                            // A null PendingIntent leads to the toast below, and no download is
                            // requested.
                            if (okToPlayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, okToPlayIntent);
                                } else {
                                    // Intent form of the direct call above, built with the
                                    // application context and AUTOPLAY set to true.
                                    Intent cacheServiceIntent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheServiceIntent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", audioItem.uri);
                                    cacheServiceIntent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY", true);
                                    cacheServiceIntent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY_INTENT", okToPlayIntent);
                                    startService(cacheServiceIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audioplayer_1590606907_43ce9f1872");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        boolean fromStream = audioItem.isRemote() && !audioItem.type.isLiveStream();

                        if (fromStream) {
                            // Download.

                            if (audioCacheService != null) {
                                // Download only: the bound call takes just the uri, and the intent
                                // form sends AUTOPLAY false.
                                audioCacheService.requestDownload(audioItem.uri);
                            } else {
                                Intent cacheServiceIntent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", audioItem.uri);
                                cacheServiceIntent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY", false);
                                startService(cacheServiceIntent);
                            }
                        }
                    }
                }
                break;

            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        // Cancelling needs the bound service; this case has no intent fallback.
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                // Play.
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audioplayer_1590606907_43ce9f1872");
                break;

            case 16:
                if (audioService != null) {
                    // Same check as in groups 17 and 18: the row must be the current index of a
                    // list equivalent to the service's.
                    boolean currentTrackIsPlaying = false;
                    if (playlist != null) {
                        Playlist currentPlaylist = audioService.getPlaylist();
                        if (playlist.matches(currentPlaylist)) {
                            currentTrackIsPlaying = playlist.isCurrentIndex(index);
                        }
                    }

                    // Pause and stop act only when the chosen row is the current track of the list
                    // the service holds. Any other row is ignored.
                    if (currentTrackIsPlaying) {
                        // Pause.
                        audioService.startIndex = 0;
                        // The start index and play-on-start flag are reset before the pause is
                        // sent, as on the other paths that hand the service work.
                        audioService.setPlayOnStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                if (audioService != null) {
                    boolean currentTrackIsPlaying = false;
                    if (playlist != null) {
                        Playlist currentPlaylist = audioService.getPlaylist();
                        if (playlist.matches(currentPlaylist)) {
                            currentTrackIsPlaying = playlist.isCurrentIndex(index);
                        }
                    }

                    if (currentTrackIsPlaying) {
                        // Stop.
                        audioService.startIndex = 0;
                        audioService.setPlayOnStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 18:
                if (audioService != null && playlist != null) {
                    boolean currentTrackIsPlaying = false;

                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (playlist.matches(currentPlaylist)) {
                        currentTrackIsPlaying = playlist.isCurrentIndex(index);
                    }

                    // progress stays -1 when neither the service nor the cache was touched, and
                    // then the list is not redrawn.
                    int progress = -1;
                    if (currentTrackIsPlaying) {
                        audioService.startIndex = 0;
                        audioService.setPlayOnStart(false);

                        // For the current track, playback seeks to the start and the cached resume
                        // position is reset. For another track only the cached position is reset.
                        audioService.seekTo(0);
                        // Example: resetting the current track seeks to 0 and stores progress 0
                        // for its uri. Resetting another row with the cache bound stores 0 only.
                        // Another row with no cache leaves progress at -1 and changes nothing.
                        progress = 0;
                        if (audioCacheService != null) {
                            // The uri comes from getUri(index) rather than from an item's uri
                            // field.
                            audioCacheService.setItemProgress(playlist.getUri(index), progress);
                        }
                    } else if (audioCacheService != null) {
                        progress = 0;
                        audioCacheService.setItemProgress(playlist.getUri(index), progress);
                    }

                    if (progress >= 0) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            // With the cache unbound a DELETE intent carries the uri; with it
                            // bound, deleteCached is called directly.
                            Intent cacheServiceIntent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", audioItem.uri);
                            startService(cacheServiceIntent);
                        } else {
                            audioCacheService.deleteCached(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled above reports the event as consumed, even when its guard skipped the
        // action.
        return true;
    }

    /**
     * Sets up controls, the list and the playlist source. With resource arrays alone the playlist
     * is built here. An expandable list comes back later through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken before onStart runs, since onStart registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1590606907_43ce9f1872_activity_title);

        // The stub must be inflated before the buttons below are looked up, because they live in
        // the inflated layout. NO_ID keeps the id the layout itself gives its root.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The lookups run after the stub is inflated; a layout without one of these buttons just
        // leaves it unwired.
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


        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }


        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The list view must exist in audio_main. Fixed size tells RecyclerView that adapter
        // changes do not resize the view itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean fetchingTrackInfo = false;
        // These keys must match the ones written in onSaveInstanceState, including "LastBad7Html".
        if (savedInstanceState != null) {
            // Each field is read from the key onSaveInstanceState writes it under; for example
            // trackInfoName comes back from "TrackInfoTitle" and trackInfoAlbum from
            // "TrackInfoYear".
            trackInfoAvailable = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastStreamInfoError = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            fetchingTrackInfo = trackInfoItem != null;
            trackInfoName = savedInstanceState.getString("TrackInfoTitle");
            trackInfoTitle = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoYear");
            trackInfoComment = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoUrl = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before any service has connected.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean launchedFromNotification;
        if (intent != null) {
            // A recreated activity ignores the extra, so a rotation never plays the launch track
            // again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            launchedFromNotification = false;
        }
        // Autoplay happens only on a fresh launch that did not come from the notification. A
        // recreated activity never restarts playback.
        autoPlayOnStart = savedInstanceState == null && !launchedFromNotification;

        // While the manager is already loading or expanding, no second request is started. Only
        // the spinner state is restored.
        if (!Audioplayer_1590606907_43ce9f1872_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decided from the track types and files arrays each time the manager is idle.
            playlistExpandable = Playlist.isExpandable(Audioplayer_1590606907_43ce9f1872.this, R.array.Audioplayer_1590606907_43ce9f1872_track_types, R.array.Audioplayer_1590606907_43ce9f1872_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist file may be up to 86,400,000 ms old, which is 24 hours. 0 is
                // used while a track info dialog is shown or being fetched.
                long maxAge = 86400000L;
                if (trackInfoAvailable || fetchingTrackInfo) {
                    maxAge = 0L;
                }
                // Example: a saved file younger than 24 hours is reused. Otherwise
                // PLAYLIST_NOT_LOADED arrives and PlaylistManagerReceiver calls expandPlaylist.
                loadPlaylistFile(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audioplayer_1590606907_43ce9f1872.this);
                // The name, modes and id match the ones set in expandPlaylist.
                expander.id = "Audioplayer_1590606907_43ce9f1872/playlist_55";
                // addTracks returns the expander to keep using, so the result is assigned back.
                expander = expander.addTracks(Audioplayer_1590606907_43ce9f1872.this, R.array.Audioplayer_1590606907_43ce9f1872_track_files, R.array.Audioplayer_1590606907_43ce9f1872_track_titles, R.array.Audioplayer_1590606907_43ce9f1872_track_descriptions, R.array.Audioplayer_1590606907_43ce9f1872_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getEffectiveShuffleMode();
                expander.repeatMode = getEffectiveRepeatMode();
                // This second id assignment is the one in place when build runs, so the list id is
                // the class name.
                expander.id = getClass().getName();
                this.playlist = expander.build();
                // A resource-built list gets its adapter now, while an expandable list gets its
                // adapter when the manager broadcasts.
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // The chained assignment gives needRefreshAction and playlistExpandable the same
                // value.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1590606907_43ce9f1872_track_types, R.array.Audioplayer_1590606907_43ce9f1872_track_files);
            }

            if (Audioplayer_1590606907_43ce9f1872_PlaylistManager.isExpanding(this)) {
                // The menu is normally not built yet, so this usually only sets
                // startProgressWhenReady for onCreateOptionsMenu.
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad goes into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks for the toolbar theme's text colour. onToolbarSwatchReady may tint again later
        // with the swatch's body colour.
        applyThemeColor(-1);
    }

    /**
     * The framework calls this the first time an id is shown and again only after removeDialog;
     * later shows go straight to onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_LOADING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                // Indeterminate: no progress value is ever set on this dialog.
                progressDialog.setIndeterminate(true);

                // Cancelling the loading dialog stops the fetch and drops the item. A saved state
                // then will not restart the fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // Removing the dialog makes the next request build a new one.
                            removeDialog(DIALOG_LOADING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated with no parent and kept in the field, so onPrepareDialog and
                // onSaveInstanceState can find its views.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder theBuilder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The OK button and a cancel both mark the info as closed, so
                        // onPrepareDialog stops filling and the saved flag reads false.
                        trackInfoAvailable = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        trackInfoAvailable = false;
                    }
                });

                dialog = theBuilder.create();
                break;
            }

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

        // The share item is forced into the action bar with its share icon; without
        // shareMenuVisible it is removed.
        if (shareMenuVisible) {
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

        // The refresh item exists only for an expandable list. A spinner requested before the menu
        // existed is started here.
        if (needRefreshAction) {
            // Kept so startRefreshProgress can expand it later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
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

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running track info fetch is cancelled so it does not go on to open dialogs after the
        // activity is destroyed.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled starts true. Cases that set it false, and the default, reach super through the
        // final return.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before expanding, because the new list resets the
                // adapter and restores the saved row.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audioplayer_1590606907_43ce9f1872");
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // handled is false, so super.onOptionsItemSelected also receives these items.
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            // This item always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.repeat_mode_off:
                // Without a playlist the repeat items are not handled here and go to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.share: {
                String message = "";
                String tmp;
                // The service's now-playing text is preferred unless it is the no-track
                // placeholder. Otherwise the local current item is described. If still empty, the
                // app label is used.
                if (audioService != null && audioService.hasTrack()) {
                    // Example: now-playing text "Song" on a shareable item gives the listening_to
                    // text for "Song", a space, then the item's uri.
                    tmp = audioService.getNowPlayingText();

                    if (tmp != null && tmp.length() > 0 && !tmp.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, tmp);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isShareable()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }

                        message = message + currentItem.uri;
                    }
                } else if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    // A cursor of -1 leaves message empty, so the app-name text below is used.
                    if (trackIndex != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        message = describeItem(currentItem);
                    }
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                Intent msg = new Intent(Intent.ACTION_SEND);
                msg.setType("text/plain");
                msg.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(msg);
                break;
            }

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // State is saved on every pause so the row and current track survive the process being
        // ended.
        saveListState();
        // Cleared on pause; onRetainCustomNonConfigurationInstance sets it again when an instance
        // is retained.
        retainingInstance = false;
    }

    /**
     * Fills the track info dialog, or starts the fetch behind the loading dialog. Each info
     * section is hidden, with its heading and divider, when its value is empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (trackInfoAvailable && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // The no-title placeholder is used when trackInfoName is null or empty.
                    String newValue = getString(R.string.track_has_no_title);

                    if (trackInfoName != null && trackInfoName.length() > 0) {
                        newValue = trackInfoName;
                    }

                    titleTextView.setText(newValue);
                }


                // Every section below follows the same pattern: heading, divider line and text
                // become VISIBLE for a non-empty value and GONE otherwise.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }


                // The album section shows trackInfoTitle.
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {

                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoTitle);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {

                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }


                // The year section shows trackInfoAlbum.
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoAlbum);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                // The shoutcast section shows trackInfoComment, the multi-line status text built
                // in showTrackInfo.
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoComment != null && trackInfoComment.length() > 0) {

                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoComment);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {

                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }


                // The description section shows trackInfoUrl, which showTrackInfo fills from the
                // item's description.
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoUrl != null && trackInfoUrl.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoUrl);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The saved offset is restored only when the description section is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text. Scrolling before layout would have no effect.
                            scrollView.post(new Runnable() {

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

                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_LOADING_TRACK_INFO) {
            // This runs on each show of the loading dialog, so every show starts a new fetch for
            // trackInfoItem.
            if (trackInfoItem != null) {
                final AudioItem item = trackInfoItem;
                // Live streams are queried with StreamInfoTask2 unless their uri equals
                // lastStreamInfoError. In that case empty info is shown straight away.
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastBad(item.uri)) {

                        trackInfoItem = item;
                        StreamInfoTask2.ResultListener listener = new Audioplayer_1590606907_43ce9f1872StreamResultListener(this, item);

                        StreamInfoTask2 task = new StreamInfoTask2(listener);
                        trackInfoTask = task;
                        // The stream uri is the task's only argument.
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoListener listener = new Audioplayer_1590606907_43ce9f1872TrackMetadataListener(this, item);

                    // Assets are read through a file descriptor. Every other item that is not a
                    // live stream goes to StreamInfoTask with its uri.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;

                        try {
                            String assetTrackName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset tracks are opened relative to the playlist folder when one is
                            // set. For example, folder "music" and uri "a.mp3" open "music/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                assetTrackName = folder + "/" + assetTrackName;
                            }

                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a descriptor, and the catch below handles that.
                            AssetFileDescriptor fd = getAssets().openFd(assetTrackName);
                            task.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Both fields are cleared, so a state saved after this does not retry
                            // the failed asset.
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                // Removal is posted rather than done during dialog preparation.
                                // The item is still shown without info.
                                handler.post(new Audioplayer_1590606907_43ce9f1872ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (handler != null) {
                    // A loading dialog with no item, for example after a cancel, is dismissed on
                    // the next message.
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_LOADING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The check marks follow the effective modes, which come from stored preferences first.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                int id;

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }

                MenuItem selectedItem = submenu.findItem(id);

                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                int id;

                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    // A repeat mode with no case here checks the off item.
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem selectedItem = submenu.findItem(id);

                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the request codes setRingtoneOrSound sends, so the code alone says
        // which sound type to set.
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE_PERMISSION:
                // An empty result means the request was interrupted, and
                // it is treated as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingTrackIndex is still set here; it is cleared only after the switch.
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_CODE_NOTIFICATION_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_CODE_ALARM_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared for every outcome, including requests this class did not
        // send.
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return, the screen is brought back in line with the manager. An EXPANDED list is
        // expanded again, and a SAVED one is reloaded with the 24-hour limit. Other statuses do
        // nothing.
        if (playlistExpandable) {
            // The ad state is reset on return only for expandable lists.
            AdHelper.reset();

            PlaylistStatus playlistStatus = Audioplayer_1590606907_43ce9f1872_PlaylistManager.readStatus(Audioplayer_1590606907_43ce9f1872.this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a fetch is pending, so on restore getParcelable returns null
        // otherwise and no fetch is assumed.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastStreamInfoError);
        outState.putBoolean("ShowingTrackInfo", trackInfoAvailable);
        // The dialog's scroll offset is captured only while it is shown. Otherwise the last stored
        // value is saved.
        if (trackInfoAvailable && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The live scroll position replaces the stored one just before saving.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Each field goes under the key that onCreate reads it back from.
        outState.putString("TrackInfoTitle", trackInfoName);
        outState.putString("TrackInfoAlbum", trackInfoTitle);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoAlbum);
        outState.putString("TrackInfoShoutcast", trackInfoComment);
        outState.putString("TrackInfoDescription", trackInfoUrl);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The bind carries player type 0 to match the play intents. BIND_AUTO_CREATE starts the
        // service if needed.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.seltatix.indiafmradios.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            // The cache binding has no in-flight flag and relies on cacheServiceBound alone.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when null, so a repeated onStart never registers them twice.
        // onStop unregisters them and sets them back to null.
        if (audioServiceReceiver == null) {
            // audio service
            IntentFilter audioServiceFilter = new IntentFilter("com.seltatix.indiafmradios.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.seltatix.indiafmradios.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.seltatix.indiafmradios.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.seltatix.indiafmradios.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            // set ringtone
            IntentFilter setRingtoneFilter = new IntentFilter("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.seltatix.indiafmradios.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // playlist manager
            IntentFilter playlistManagerReceiverFilter = new IntentFilter("com.seltatix.indiafmradios.Audioplayer_1590606907_43ce9f1872.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerReceiverFilter.addAction("com.seltatix.indiafmradios.Audioplayer_1590606907_43ce9f1872.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerReceiverFilter.addAction("com.seltatix.indiafmradios.Audioplayer_1590606907_43ce9f1872.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerReceiverFilter.addAction("com.seltatix.indiafmradios.Audioplayer_1590606907_43ce9f1872.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerReceiverFilter.addAction("com.seltatix.indiafmradios.Audioplayer_1590606907_43ce9f1872.PlaylistManager.broadcast.ERROR");
            playlistManagerReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerReceiverFilter);
            }
        }

        // Before the connection arrives this shows the stopped state; onServiceConnected redraws
        // it.
        refreshPlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The list is saved on stop unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audioplayer_1590606907_43ce9f1872_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToDisk();
        }

        if (cacheSyncTask != null) {
            // cancel(true) may also interrupt the background thread, and the task's loops check
            // isCancelled for each item.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            // audio service
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            // set ringtone
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }


        if (playlistManagerReceiver != null) {
            // playlist manager
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these references ends the progress loop, since progressRunnable returns once
        // seekBar is null. The views are looked up again on next use.
        titleView = null;
        seekBar = null;

        // The spinner is collapsed and any pending spinner request is dropped.
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRGB, int bodyTextRGB) {
        // -1 means no swatch, so the controls keep their background. Tinting still uses
        // bodyTextRGB.
        if (swatchRGB != -1) {
            toolbarColor = swatchRGB;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                // Only the controls bar takes the swatch colour.
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        // Tinting always runs, and bodyTextRGB becomes the primary tint unless it is -1.
        applyThemeColor(bodyTextRGB);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies audio_main as this activity's layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * With -1, the toolbar theme's text colour is used if a toolbar theme exists. Otherwise
     * primaryTint keeps its previous value. secondaryTint equals primaryTint unless the toolbar
     * theme derives a secondary colour. The shuffle and repeat indicators use the secondary tint
     * and the other controls the primary.
     */
    private void applyThemeColor(int color) {
        // -1 means: take the text color from the toolbar theme, if there is one.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            // 0 means the toolbar_theme attribute did not resolve, and primaryTint keeps its
            // value.
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
                primaryTint = color;
            }
        } else {
            primaryTint = color;
        }

        // Reset to the primary tint first, so without a toolbar theme both tints are equal.
        secondaryTint = primaryTint;

        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            Context themedContext = ThemeUtils.obtainTheme(this, toolbarThemeId);
            secondaryTint = ThemeUtils.getSecondaryColor(themedContext, primaryTint);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            // SRC_IN keeps each icon's shape and alpha and replaces its colour with the tint.
            playButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }


        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView) findViewById(R.id.track_title);

        if (titleTextView != null) {
            titleTextView.setTextColor(primaryTint);
        }

        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);

        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(primaryTint);
        }

        ImageView previousButton = (ImageView) findViewById(R.id.prev);

        if (previousButton != null) {
            previousButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            // The indicators take the secondary tint here. setShuffleIndicatorMode and
            // updateRepeatIndicator switch them to primaryTint when a mode is on.
            shuffleIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);

        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(primaryTint);
        }
    }

    private boolean canWriteSettings() {
        boolean permissionGranted;
        // WRITE_SETTINGS is a runtime-managed grant only from API 23. Earlier releases grant it at
        // install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Settings.System.canWrite reads the current write-settings grant for this app.
            permissionGranted = Settings.System.canWrite(this);
        } else {
            permissionGranted = true;
        }
        return permissionGranted;
    }

    private boolean cachedFileExists(String fileName) {
        // False when no cache service is bound or the name is null or empty.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * A named private preferences file holds the repeat and shuffle modes, while the list scroll
     * state goes to getPreferences, a file for this activity alone.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.seltatix.indiafmradios.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins. An unset preference reads as OFF, so the playlist and service
     * fallbacks apply only when no preferences object is returned. The shuffle mode works the same
     * way with SEQUENTIAL.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode result = getStoredRepeatMode();

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode result = getStoredShuffleMode();

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Example: "Audio" lowercased plus "_event" gives "audio_event".
     */
    private static String getEventName() {
        String moduleName = "Audio";
        moduleName = moduleName.toLowerCase();
        return moduleName + "_event";
    }

    private Playlist.RepeatMode getStoredRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null) {
            // The default is OFF's name, so an unset key reads as OFF and never as null.
            String name = appPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException on an unknown name. Only names written by
            // setRepeatMode may be stored under this key.
            result = Playlist.RepeatMode.valueOf(name);
        }

        return result;
    }

    private Playlist.ShuffleMode getStoredShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null) {
            // Same pattern as the repeat mode, with SEQUENTIAL's name as the default.
            String name = appPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(name);
        }
        return result;
    }

    private String getTypeLabel(int type) {
        int id;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            default:
                // Callers pass only the three RingtoneManager types named above.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    private boolean hasPhoneService() {
        boolean hasService;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            // Without a TelephonyManager the device is assumed to have a phone.
            return true;
        }
        int phoneType = tm.getPhoneType();
        // GSM, CDMA and SIP phone types all count as a phone; only PHONE_TYPE_NONE does not.
        hasService = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        return hasService;
    }

    private boolean isDifferentFromLastBad(String uri) {
        // A null uri is never "different", so callers with a null uri go the lastStreamInfoError route.
        return uri != null && !uri.equals(lastStreamInfoError);
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts, so read-only or missing storage is treated as not mounted.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Builds this module's list again from resource arrays through the playlist manager service.
     * The seed playlist is stored on the manager before the service starts. The result arrives as
     * PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.seltatix.indiafmradios.Audioplayer_1590606907_43ce9f1872.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1590606907_43ce9f1872_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // As in onCreate the id is set twice, and the class name is the id the built seed list
        // carries.
        builder.id = "Audioplayer_1590606907_43ce9f1872/playlist_55";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.id = getClass().getName();
        // The seed list goes into the manager's static holder before startService. The intent
        // carries resource ids, the file name and a save flag, but no list.
        Audioplayer_1590606907_43ce9f1872_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1590606907_43ce9f1872_track_files);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1590606907_43ce9f1872_track_titles);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1590606907_43ce9f1872_track_descriptions);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1590606907_43ce9f1872_track_types);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", "Audioplayer_1590606907_43ce9f1872_playlist.json");
        // The expanded list is also written to the same json file that loadPlaylistFile reads.
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED, or an ERROR broadcast with ERROR_EXPANDING,
        // stops it.
        startRefreshProgress();
    }

    /**
     * The adapter is created once and afterwards only given the new list. Autoplay requests are
     * settled here, because the list may arrive after the service has connected.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The activity is passed three times, once for each of the roles its interfaces give
            // it.
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audioplayer_1590606907_43ce9f1872
                    )
            );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll is restored after every list change, using the row stored by saveListState.
        restoreListScroll();

        // Auto-play

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean equivalent = playlist.matches(audioServicePlaylist);
                // && binds tighter than ||, so this reads as stopped || (paused && !equivalent).
                // Autoplay therefore never interrupts something that is playing. It also leaves a
                // pause on this same list alone.
                if (audioService.isStopped() || audioService.isPaused() && !equivalent) {
                    playTrack(autoPlayTrack);
                }
                // The explicit track is used once, whether or not it actually played.
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean equivalent = playlist.matches(audioServicePlaylist);
                if (audioService.isStopped() || audioService.isPaused() && !equivalent) {
                    playTrack(0);
                }
            } else {
                // Neither autoplay request is pending, so nothing is cleared.
                return;
            }

            // This line is reached only when a service and a playlist exist. Until then
            // autoPlayOnStart stays set, so onServiceConnected can still honour it.
            autoPlayOnStart = false;
        }
    }

    private void requestWriteSettingsPermission(int permissionType, int pendingItemIndex) {
        // Stored before the dialog, so onActivityResult can continue the request after the
        // settings screen returns.
        pendingPermissionCode = permissionType;
        pendingTrackIndex = pendingItemIndex;
        String message = getString(R.string.write_settings_permission_request);

        showOkCancelDialog(
                message,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // ACTION_MANAGE_WRITE_SETTINGS opens the system screen where the
                                // user can grant the write-settings permission.
                                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri opens this app's own page of the write-settings
                                // screen.
                                permissionIntent.setData(Uri.parse("package:com.seltatix.indiafmradios"));
                                // Code 50 brings the return into onActivityResult's
                                // REQUEST_CODE_WRITE_SETTINGS case.
                                startActivityForResult(permissionIntent, REQUEST_CODE_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or cancelling clears the pending request, so a later
                                // grant does not set anything.
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void restoreListScroll() {
        // getPreferences gives a preferences file private to this activity class.
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null) {
            // Row index written by saveListState. It defaults to the top of the list.
            int index = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // Example: with rows 3 to 9 fully visible, the stored index is 3.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) when no row is fully visible is stored as 0.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The player state name and the current index are stored next to the row.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the state is on disk before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * The permission type is also the request code, so the result handler knows which sound to
     * set. The pending fields stay set until the storage permission result arrives. They are
     * cleared here only when the permission is already held.
     */
    private void setRingtoneOrSound(int permissionType, final int trackIndex) {
        // Stored first, so the explanation dialog and onRequestPermissionsResult know which sound
        // and track are waiting.
        pendingPermissionCode = permissionType;
        pendingTrackIndex = trackIndex;
        boolean fileSaveAllowed = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        if (!fileSaveAllowed) {
            // True after an earlier refusal that did not turn off further asking; in that case the
            // reason is explained before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                showOkCancelDialog(
                        message,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from pendingPermissionCode when
                                        // OK is pressed, so it is the type stored at the top of
                                        // this call.
                                        ActivityCompat.requestPermissions(Audioplayer_1590606907_43ce9f1872.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation is shown here; the system prompt is requested with the permission
                // type as its request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
            }
        } else {
            // A code outside 1 to 3 sets nothing but still clears the pending fields.
            switch (pendingPermissionCode) {
                case REQUEST_CODE_RINGTONE_PERMISSION:
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_CODE_NOTIFICATION_PERMISSION:
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_CODE_ALARM_PERMISSION:
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The mode goes to the service, the local list, the indicator and the stored preference. A
     * null or empty message shows no toast, which is how menu choices stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                // Stored by enum name, which getStoredRepeatMode reads back with valueOf.
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setShuffleIndicatorMode(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    // Sequential restores the plain shuffle icon in the secondary tint.
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    // Shuffle on keeps the current drawable and only switches it to the primary
                    // tint.
                    shuffleIndicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            // Reshuffling happens only when switching to SHUFFLE. Going back to SEQUENTIAL leaves
            // the order to Playlist.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist currentPlaylist;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        } else {
            currentPlaylist = null;
        }
        if (currentPlaylist != null) {
            // The service's list can be a different instance from the local one, so its mode is
            // set separately.
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean refreshRandomIndex;
                if (playlist != null) {
                    // The service's list is reshuffled only when its order differs from the local
                    // list's. Equal orders keep both in step.
                    refreshRandomIndex = !currentPlaylist.hasSameOrder(playlist);
                } else {
                    refreshRandomIndex = true;
                }
                if (refreshRandomIndex) {
                    currentPlaylist.shuffle();
                }
            }
        }

        setShuffleIndicatorMode(shuffleMode);

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the saved state still records
        // the title.
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Checks run in order: external storage, playlist, index, live stream, then a phone radio for
     * ringtones. Each failure shows a toast and stops. SetRingtoneService does the work and
     * reports back to SetRingtoneReceiver.
     */
    private void setTrackAsSound(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            // getTypeLabel throws for any other type, so only the three RingtoneManager types may
            // reach this method.
            String typeLabel = getTypeLabel(ringtoneType);
            final String message = getString(R.string.unable_to_set_no_external_storage, typeLabel);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        // An out-of-range index leaves audioItem null and ends in the same toast as a missing
        // item.
        if (playlist.isValidIndex(trackIndex)) {
            audioItem = playlist.getItem(trackIndex);
        }

        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream()) {
            String typeLabel = getTypeLabel(ringtoneType);
            final String message = getString(R.string.unable_to_set_live_stream, typeLabel);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        // Notification and alarm sounds are allowed without a phone radio.
        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        String audioFolder = playlist.folder;

        // The service receives the item, the playlist folder and the sound type.
        intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_FOLDER", audioFolder);
        intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private void showOkCancelDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener is attached to OK and Cancel, so each caller tells the buttons apart
        // by the which argument.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * The task and item are cleared first, so a state save from now on will not restart the fetch.
     * The dialog work is posted to the handler made on the activity's thread.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // The loading dialog is removed first, so the info dialog takes its place.
                    removeDialog(DIALOG_LOADING_TRACK_INFO);

                    String shoutcast = "";

                    // Without track info only the item title is shown. With a stream title it
                    // follows two line breaks. For example, "Radio X" and "Song" give "Radio X", a
                    // blank line, then "Song".
                    if (trackInfo == null || trackInfo == TrackInfo.empty()) {
                        // Reached for a null result or for the very object TrackInfo.empty()
                        // returns, since the test above compares references.
                        trackInfoName = audioItem.title;
                    } else {
                        String separator = System.getProperty("line.separator");
                        boolean haveStreamTitle = trackInfo.getSongTitle().length() > 0;

                        if (haveStreamTitle) {
                            trackInfoName = audioItem.title + separator + separator + trackInfo.getSongTitle();
                        } else {
                            trackInfoName = audioItem.title;
                        }

                        // A non-zero status reads as online.
                        int connectionStatusId = trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        // Example layout: the online or offline line, then current and unique
                        // listeners, then peak listeners, then max listeners, then bitrate, each
                        // on its own line.
                        shoutcast = getString(connectionStatusId) + separator + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + separator + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + separator + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + separator + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }

                    trackInfoComment = shoutcast;

                    // Artist, album and year are set empty so their sections are hidden.
                    trackInfoArtist = "";
                    trackInfoTitle = "";
                    trackInfoAlbum = "";
                    // The item's description fills the description section.
                    trackInfoUrl = audioItem.description;

                    trackInfoScrollY = 0;
                    // Set before showDialog so onPrepareDialog fills the dialog on this show.
                    trackInfoAvailable = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(audioItem.uri);
                }
            });
        }
    }

    // The split-out track info helpers (Audioplayer_1590606907_43ce9f1872StreamResultListener,
    // Audioplayer_1590606907_43ce9f1872TrackMetadataListener,
    // Audioplayer_1590606907_43ce9f1872ShowTrackInfoRunnable) reach the activity's private steps
    // through these.
    static void onTrackInfoResult(Audioplayer_1590606907_43ce9f1872 activity, AudioItem item, TrackInfo trackInfo) {
        // No status could be had at all: the failure toast instead of the dialog.
        if (trackInfo == null) {
            endTrackInfoLookup(activity);
            // run is called directly, so the error runnable executes on the caller's thread rather
            // than through the handler.
            new Audioplayer_1590606907_43ce9f1872TrackInfoErrorRunnable(activity).run();
        } else {
            activity.showTrackInfo(item, trackInfo);
        }
    }

    // Ends the lookup.
    static void endTrackInfoLookup(Audioplayer_1590606907_43ce9f1872 activity) {
        // Clears both fields and touches no dialog.
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
    }

    // The filled dialog starts at its top.
    static void resetTrackInfoScroll(Audioplayer_1590606907_43ce9f1872 activity) {
        activity.trackInfoScrollY = 0;
    }

    // Nothing is left to prepare before showDialog: onPrepareDialog fills the dialog from the fields.
    static void beforeShowingTrackInfo(Audioplayer_1590606907_43ce9f1872 activity) {
    }

    /**
     * One Toast is reused, so quick repeated toggles replace the text rather than queue.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // Created with empty text; the real message is set just below.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The local cursor moves first. Nothing is sent to the service unless the adapter returns an
     * item for the index.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The local cursor moves even when no item or service is found below.
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            // The adapter, not the playlist, decides whether the index names an item to play.
            audioItem = adapter.getItem(trackIndex);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setPlayOnStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // The title view is dropped so the next title update finds it again.
                titleView = null;
                if (!serviceBound) {
                    // If not bound yet, the same play intent is used to bind. onServiceConnected
                    // then refreshes the UI.
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // Already bound, so the controls are redrawn at once.
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * After this call exactly one of play and pause is visible, when both buttons exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only while the service is playing this activity's list.
        boolean playingCurrent = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playingCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playingCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Example: OFF shows the repeat icon in secondaryTint, ONE_TRACK the repeat-one icon in
     * primaryTint, and ALL_TRACKS the repeat icon in primaryTint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Only acts once the time view has been found. The label is then always left visible.
     */
    private void resetBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The list travels through the manager's static holder. The intent carries only the file name,
     * so the holder must be set before the service starts.
     */
    private void savePlaylistToDisk() {
        Intent intent = new Intent("com.seltatix.indiafmradios.Audioplayer_1590606907_43ce9f1872.PlaylistManager.action.SAVE", null, this, Audioplayer_1590606907_43ce9f1872_PlaylistManager.class);

        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", "Audioplayer_1590606907_43ce9f1872_playlist.json");

        Audioplayer_1590606907_43ce9f1872_PlaylistManager.setCurrentPlaylist(this.playlist);

        startService(intent);
    }

    private void loadPlaylistFile(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.seltatix.indiafmradios.Audioplayer_1590606907_43ce9f1872.PlaylistManager.action.LOAD", null, this, Audioplayer_1590606907_43ce9f1872_PlaylistManager.class);

        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", "Audioplayer_1590606907_43ce9f1872_playlist.json");
        // The manager uses a saved file only if it is within this age. Otherwise it broadcasts
        // PLAYLIST_NOT_LOADED.
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(intent);
    }

    /**
     * This checks only that the service holds an equivalent list, not that it is playing. A paused
     * or stopped service on this list still counts as true.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;

        if (audioService != null && playlist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            result = playlist.matches(audioPlaylist);
        }

        return result;
    }

    /**
     * If the menu does not exist yet, the request is remembered and onCreateOptionsMenu starts the
     * spinner.
     */
    private void startRefreshProgress() {
        boolean notifyLater;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            notifyLater = false;
        } else {
            notifyLater = true;
        }
        // Example: called before onCreateOptionsMenu, refreshMenuItem is null, so the flag becomes
        // true and the menu starts the spinner once it is built.
        startProgressWhenReady = notifyLater;
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * seekBar is looked up on every call because onStop clears it. The player controls are live
     * only when the service holds this list; otherwise everything shows the stopped state.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            boolean haveServiceAndPlaylist = audioService != null && playlist != null;

            if (haveServiceAndPlaylist && isPlayingCurrentPlaylist()) {

                seekBar.setEnabled(true);

                // Without a track the bar stays enabled at 0, and the times and title are left as
                // they were.
                if (audioService.hasTrack()) {
                    // The seek bar range is the track duration, so a progress value is a playback
                    // position.
                    seekBar.setMax(audioService.getDuration());

                    // If statusText has not yet been set,
                    // set it from audioService

                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    int position = audioService.getPosition();
                    String currentTimeText;

                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTimeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTime(currentTimeText);
                    int duration = audioService.getDuration();
                    String totalTimeText;

                    // -1 means an unknown duration and shows as 0:00.
                    if (duration != -1) {
                        totalTimeText = TimeFormatter.format(duration);
                    } else {
                        totalTimeText = "0:00";
                    }
                    setTotalTime(totalTimeText);

                    // The one-second progress loop starts only while playing.
                    if (audioService.isPlaying()) {
                        // Each call posts one more run; runs stop re-posting as soon as the
                        // service is not playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on every refresh.
                SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service still plays this list.
                        // Otherwise only the time label follows the thumb.
                        if (fromUser && audioService != null) {

                            // The seek is skipped if the service no longer holds this list, but
                            // the label still follows the thumb.
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            String currentTimeText = TimeFormatter.format(progress);
                            setCurrentTime(currentTimeText);
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                };

                seekBar.setOnSeekBarChangeListener(listener);
                // The buttons follow the service's playing flag for this list.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Act like stopped state.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                // Blinking stops and the label stays visible in the stopped state.
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // The rows are redrawn against the stopped state.
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Hands a freshly loaded playlist to the audio service, keeping the current track if it is the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without both a service and a new list.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.checkState();
                // The same instance needs no index work; only the player state is copied.
                boolean newPlaylistIsMyPlaylist = audioServicePlaylist == newPlaylist;
                if (!newPlaylistIsMyPlaylist) {
                    boolean equivalent = audioServicePlaylist.matches(newPlaylist);
                    // A list that does not match the service's is left alone, and the service
                    // keeps its own list.
                    if (!equivalent) {
                        return;
                    }
                    // The service's own index is kept when the item at that index is still the
                    // item the service is playing. Otherwise the playing item is looked up in the
                    // new list, first as an item and then by its uri. If neither lookup finds it,
                    // the index is -1 and the new list's cursor stays where it was.
                    int trackIndex = audioServicePlaylist.getCurrentIndex();
                    boolean audioItemMatches;
                    // Example: if the service list's cursor is 3 and the service plays the item at
                    // 3, the new list's cursor becomes 3. If the service plays an item found at 7
                    // in the new list, it becomes 7.
                    if (trackIndex == -1) {
                        audioItemMatches = false;
                    } else {
                        AudioItem audioServiceItem = audioServicePlaylist.getItem(trackIndex);
                        AudioItem audioItem = audioService.getCurrentItem();

                        audioItemMatches = AudioItem.areSame(audioServiceItem, audioItem);
                    }
                    if (!audioItemMatches) {
                        trackIndex = -1;

                        AudioItem audioItem = audioService.getCurrentItem();

                        if (audioItem != null) {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUrl(audioItem.uri);
                            }
                        }
                    }

                    // An index outside the new list leaves its cursor unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The playback state is copied so the new list reports the same state as the one
                // the service was using.
                newPlaylist.playerState = audioService.getState();
            }
            // When both exist the service always ends up holding the new list, with its start
            // index reset.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Playlist manager results for this module. It is registered in onStart and removed in onStop,
     * so results sent while the activity is stopped are not seen here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.seltatix.indiafmradios.Audioplayer_1590606907_43ce9f1872.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before the playlist field is replaced, so it compares the
                // service against the old list. A service with no list at all also counts as
                // playing this list.
                boolean playingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                // The loaded list is read from the manager's static holder, not from the intent.
                Playlist newPlaylist = Audioplayer_1590606907_43ce9f1872_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    // The loaded list replaces the field and then receives the effective modes, so
                    // stored preferences win over what the file held.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is synced before the adapter is rebuilt, so the adapter's
                    // autoplay check in refreshPlaylistAdapter sees the service's state for the
                    // new list.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    setShuffleIndicatorMode(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());

                    // The loaded list is written back at once, so the saved file carries the
                    // repeat and shuffle modes applied above.
                    savePlaylistToDisk();

                    // Uses the flag computed before the swap, so a service that was on the old
                    // list, or had no list, is given the new one.
                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();

                    // A paused service on this list restarts the blinking time display, which
                    // refreshPlayerUi does not do.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.seltatix.indiafmradios.Audioplayer_1590606907_43ce9f1872.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If no saved file could be used, the list is built again from resources. Success
                // then arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.seltatix.indiafmradios.Audioplayer_1590606907_43ce9f1872.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same flag as for PLAYLIST_LOADED, computed against the list that is about to be
                // replaced.
                boolean playingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist newPlaylist = Audioplayer_1590606907_43ce9f1872_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Synced with the service and the adapter as for a loaded list, but not saved
                    // here; the expand request sent by expandPlaylist carries
                    // SAVE_AFTER_EXPANDING.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    setShuffleIndicatorMode(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());

                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh spinner stops even when the manager handed over no playlist.
                stopRefreshProgress();
            } else if ("com.seltatix.indiafmradios.Audioplayer_1590606907_43ce9f1872.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.seltatix.indiafmradios.Audioplayer_1590606907_43ce9f1872.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.seltatix.indiafmradios.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name outside PlaylistStatus.
                    // The status extra must be one of its constant names.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Only an expanding failure stops the spinner; other statuses change
                            // nothing.
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Broadcasts from AudioService. All of them are ignored while the service plays a list not
     * equivalent to this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.seltatix.indiafmradios.broadcast.STATE_CHANGED".equals(action)) {
                String serviceState = intent.getStringExtra("com.seltatix.indiafmradios.extra.STATE");

                intent.getIntExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);

                // valueOf throws on a missing or unknown state. The STATE extra must be a
                // PlaybackState constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(serviceState);

                switch (state) {
                    // Playing redraws the controls, which posts the progress loop when a track is
                    // playing, and stops any blink.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    case Paused:
                        // Paused shows the play button and starts blinking the time label.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        // seekBar can be null after onStop, so it is looked up again.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // On stop, a real title is cleared while the placeholder is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing already shows the pause button, resets the position to 0 and takes
                    // the title from the service's now-playing text.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows, whatever the state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.seltatix.indiafmradios.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int pollValue = intent.getIntExtra("com.seltatix.indiafmradios.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(pollValue);

                    String currentTimeText = TimeFormatter.format(pollValue);
                    setCurrentTime(currentTimeText);
                }
            } else if ("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText = intent.getStringExtra("com.seltatix.indiafmradios.extra.NOW_PLAYING_TEXT");

                // Empty text shows the no-track placeholder. While stopped, a real title is
                // blanked instead of shown.
                if (titleText == null || titleText.length() == 0) {
                    titleText = getString(R.string.no_track);
                } else {
                    // Example: while stopped with "Song" showing, new text blanks the title; with
                    // the placeholder showing, the new text is shown.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            titleText = "";
                        }
                    }
                }

                setTrackTitle(titleText);
            } else if ("com.seltatix.indiafmradios.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.seltatix.indiafmradios.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.seltatix.indiafmradios.extra.ERROR_MESSAGE");
                // A null error message leaves the current title in place.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }

    }

    /**
     * Reconciles the cache service's per-item state with files on disk and with playback. It
     * returns true when any item changed, so onPostExecute redraws the list. The activity field
     * must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set by the caller before execute; doInBackground reads the activity's playlist
         * and services through it.
         */
        Audioplayer_1590606907_43ce9f1872 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist playlist = activity.playlist;
            boolean tempDirStateChange = false;
            // With no playlist or no cache service, nothing is checked and the result is false.
            if (playlist != null && activity.audioCacheService != null) {
                // Storage and connectivity are sampled once for the whole pass.
                boolean sufficientStorageSpace = NetworkState.isStorageAvailable();
                boolean deviceOnline = NetworkState.isConnected();

                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service holds another list, the empty item is used, so no row
                    // matches as current.
                    AudioItem currentAudioItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // isCancelled is checked for each item so that onStop's cancel ends the scan
                    // early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentAudioItem);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // A flagged item is unflagged when storage is short or its cached
                                // file is gone.
                                if (cacheItem.downloaded) {
                                    if (!(sufficientStorageSpace && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        tempDirStateChange = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (sufficientStorageSpace && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    tempDirStateChange = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued downloads are requested again only while online, and only
                                // for remote items that are not live.
                                if (deviceOnline && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlayingThisPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    tempDirStateChange = true;
                                }
                            }

                            // The current item's state is rewritten from the service on every
                            // pass, so tempDirStateChange is true whenever that item is playing or
                            // paused.
                            if (isPlayingThisPlaylist && isCurrentItem) {
                                CacheItem.CacheState state;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A stopped current item keeps its cache state. Only playing,
                                    // streaming and paused states are written.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setItemStatus(uri, state);
                                tempDirStateChange = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file-presence checks run. Playback states
                    // are left as they are.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // Same file checks as above; an item whose flag still matches its
                                // file is skipped without counting as a change.
                                if (cacheItem.downloaded) {
                                    if (sufficientStorageSpace && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (sufficientStorageSpace && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                tempDirStateChange = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Returned as a boxed Boolean through the untyped AsyncTask.
            return tempDirStateChange;
        }

        @Override
        protected final void onPostExecute(Object o) {
            // doInBackground always returns a Boolean, so this cast and the unboxing below hold.
            Boolean result = (Boolean) o;

            // A cancel between the background pass and this call skips the redraw.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
