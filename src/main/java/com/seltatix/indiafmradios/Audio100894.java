/*
 * Drives a playlist screen for audio tracks and streams. It builds or loads the playlist, shows it
 * in a RecyclerView, and mirrors the bound playback service in a controls row with a seek bar,
 * times, title, play/pause, previous/next, shuffle and repeat. onStart binds the playback and
 * cache services and registers three local broadcast receivers, and onStop releases whichever of
 * them are held. Loading and expansion go through a playlist manager service, whose broadcasts
 * replace the screen's list and hand it to the playback service. Shuffle and repeat modes persist
 * in named preferences, the scroll position in activity preferences, and track-info dialog state
 * in the saved bundle.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Audio100894 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sDefaultEnabled = true;
    /**
     * Shared by every instance of this screen. Only isParentReachable uses it, to ask whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
    /**
     * Resource id of the app name, used in the fallback share text. It stays -1 until onCreate
     * resolves it.
     */
    int appNameId;
    /**
     * Last toolbar color passed to onToolbarSwatchReady. The same value is painted behind the
     * controls row.
     */
    int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing, so that
     * saved state and the comparisons against the no_track string still see it.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy. It is null before
     * the first connection, so nearly every use is guarded by a null check.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the cache service connecting and onStop unbinding it. onStart binds again only
     * when this is false.
     */
    private boolean cacheBound;
    /**
     * Bound cache service that answers download, progress and cached-file questions. The download
     * and delete context-menu actions fall back to sending intents when it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * onStop cancels this task and then clears it.
     */
    private CacheRefreshTask refreshTask;
    /**
     * Inflated by onCreateDialog for dialog 2. onPrepareDialog fills its children, and
     * onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * True from showTrackInfo until the info dialog is dismissed with OK or cancelled. It is saved
     * in the bundle, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog. It is saved while the dialog shows and reapplied
     * after layout, so a recreated dialog opens where the user left it.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are filled by fillTrackInfo and saved in the bundle. After
     * recreation, onPrepareDialog can redraw the dialog from them without a new lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. While it is non-null a lookup is running or about to
     * start. It is saved as a parcelable, and onCreate then asks for a playlist load with max age
     * 0.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task. Cancelling the progress dialog cancels it, and so does onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * Url compared by isNewFailure and saved in the bundle. Because it is volatile, a read on any
     * thread sees the latest write.
     */
    volatile String lastFailedUrl;
    /**
     * Whether the track arrays need expansion through the playlist manager. When false, onCreate
     * builds the list locally. It also gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Starts true only on a fresh launch that did not come from the notification. It is cleared
     * after its first use, so rebinding or refreshing does not start playback again.
     */
    private boolean autoPlayOnStart;
    /**
     * Set when a configuration-change instance is retained, and cleared in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item. It is null until onCreateOptionsMenu keeps it, and always null when
     * refreshNeeded is false.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh was started before the menu item existed. onCreateOptionsMenu then
     * replays enableRefresh.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is true for an expandable playlist.
     */
    private boolean refreshNeeded;
    /**
     * The list shown on screen. It can be a different object from the service's list.
     * isPlayingCurrent compares the two with matches, not with identity.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoTask metadataTask;
    /**
     * seekBar, the time views and titleView are looked up lazily. onStop clears seekBar and
     * titleView so the next start looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Request code 1, 2 or 3 (ringtone, notification or alarm) and the track index of a pending
     * set-as-sound action. Both outlive the permission dialogs and the write-settings screen.
     * Every outcome path resets them to -1.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    /**
     * Player type read from preferences on each onStart.
     */
    private PlayerType sourceType;
    /**
     * One Toast instance is reused, so each new message replaces the text of the current one.
     */
    private Toast toast;
    /**
     * Both colors start at the same value. applyThemeColors replaces them in onCreate and again
     * when the toolbar swatch is ready.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * serviceBound is true only between onServiceConnected and disconnect or unbind. bindRequested
     * stops onStart and playTrack from binding twice while a bind is still in flight.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * Ringtone, notification and alarm entries start off and share starts on.
     * onCreateItemContextMenu and onContextItemSelected both check these flags.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    /**
     * When false, onCreateOptionsMenu removes the share action.
     */
    private boolean shareMenuVisible;
    /**
     * Blink phase. When true, the next blinker tick shows the current-time view.
     */
    private boolean titleBlinkVisible;
    /**
     * Created during construction, so it posts to the main looper. It runs the track-info dialog
     * steps.
     */
    private final Handler handler;
    private Blinker blinker;
    /**
     * Display rotation recorded in onCreate.
     */
    private int initialRotation;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 when there is none. It is
     * consumed once, by onServiceConnected or by refreshList, whichever first has both a playlist
     * and a service.
     */
    private int autoPlayTrack;
    private ServiceConnection playbackConnection;
    private ServiceConnection cacheConnection;
    private Runnable progressUpdater;

    /**
     * -1 is the "unset" marker for appNameId, pendingRequestCode, pendingTrackIndex,
     * initialRotation and autoPlayTrack, and the rest of the class tests for it. onCreate resolves
     * appNameId only while it is still -1.
     */
    public Audio100894() {
        this.appNameId = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.sourceType = PlayerType.STREAM;
        this.toast = null;
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        this.shareAllowed = true;
        this.shareMenuVisible = true;
        this.titleBlinkVisible = false;
        this.handler = new Handler();
        this.initialRotation = -1;
        this.autoPlayTrack = -1;
        // On connect, the service's list and the screen's list are reconciled before any
        // auto-play. The mode indicators are then redrawn, because getShuffleMode and
        // getRepeatMode may fall back to the service.
        this.playbackConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder carries a reference to the service. If that reference yields null,
                // audioService stays null and the guarded steps below are skipped.
                Audio100894.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Audio100894.this.serviceBound = true;
                // Draws controls first so that the paused blink below starts on a view that
                // already shows the current time.
                Audio100894.this.updateControls();
                // Restarts the blink when the service is paused on this list, so the paused look
                // comes back after a rebind.
                if (Audio100894.this.audioService != null && Audio100894.this.isPlayingCurrent() && Audio100894.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Audio100894.this.startBlinking();
                }
                if (Audio100894.this.playlist != null && Audio100894.this.audioService != null) {
                    final Playlist v = Audio100894.this.audioService.getPlaylist();
                    // If the service has no list or an empty one, it adopts the screen's list. If
                    // the lists match, the screen adopts the service's object instead, so both
                    // share one index and one player state. Otherwise neither list changes.
                    if (v == null || v.size() == 0) {
                        Audio100894.this.audioService.setPlaylist(Audio100894.this.playlist);
                        // startIndex is reset and play-on-start is cleared each time a list is
                        // handed to the service here, just as playTrack and syncServicePlaylist
                        // do.
                        Audio100894.this.audioService.startIndex = 0;
                        Audio100894.this.audioService.setPlayOnStart(false);
                    } else if (Audio100894.this.playlist.matches(v)) {
                        // After this swap, later matches checks compare the object with itself.
                        Audio100894.this.playlist = v;
                        Audio100894.this.audioService.startIndex = 0;
                        Audio100894.this.audioService.setPlayOnStart(false);
                        // Repoints the adapter so the rows draw the shared object's index and
                        // state.
                        final PlaylistAdapter adapter = (PlaylistAdapter) Audio100894.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(v);
                        }
                    }
                    // A track index from the launching intent takes precedence over the generic
                    // start-at-track-0 flag. Both flags are cleared after one use so a later
                    // rebind does not start playback again.
                    // Like refreshList, auto-play never interrupts playback or a pause on this
                    // list.
                    final boolean mayPlay = Audio100894.this.audioService.isStopped() || Audio100894.this.audioService.isPaused() && !Audio100894.this.playlist.matches(Audio100894.this.audioService.getPlaylist());
                    // For example, with AutoPlayTrack 3 and a stopped service, track 3 plays and
                    // both flags clear. With the service playing this list, nothing plays and both
                    // flags still clear.
                    if (Audio100894.this.autoPlayTrack >= 0) {
                        if (mayPlay) {
                            Audio100894.this.playTrack(Audio100894.this.autoPlayTrack);
                        }
                        Audio100894.this.autoPlayTrack = -1;
                        Audio100894.this.autoPlayOnStart = false;
                    }
                    else if (Audio100894.this.autoPlayOnStart) {
                        if (mayPlay) {
                            Audio100894.this.playTrack(0);
                        }
                        Audio100894.this.autoPlayOnStart = false;
                    }
                }
                Audio100894.this.updateModeIndicators();
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is cleared and the service reference is kept. playTrack therefore
                // binds again on its next call.
                Audio100894.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio100894.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Audio100894.this.cacheBound = true;
                // Sets the current cache filename before merging the saved per-screen cache file
                // into it.
                Audio100894.this.audioCacheService.setCurrentFilename("audio_cache.dat");
                Audio100894.this.audioCacheService.loadAndMerge("Audio100894_cache.dat");
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio100894.this.cacheBound = false;
                // Drops the metadata task together with the lost cache service.
                Audio100894.this.metadataTask = null;
            }
        };
        // Each blinker tick toggles the current-time view between VISIBLE and INVISIBLE to
        // mark the paused state. INVISIBLE keeps the view's space, so the controls row does not
        // shift. resetBlink stops the ticks and forces the view visible.
        this.blinker = new Blinker(new Runnable() {
            @Override
            public final void run() {
                if (Audio100894.this.currentTimeView != null) {
                    TextView textView;
                    int visibility = View.VISIBLE;
                    // Starting from false, the first tick hides the view and sets the flag. The
                    // second tick shows the view and clears it, and so on.
                    if (Audio100894.this.titleBlinkVisible) {
                        textView = Audio100894.this.currentTimeView;
                    }
                    else {
                        textView = Audio100894.this.currentTimeView;
                        visibility = View.INVISIBLE;
                    }
                    textView.setVisibility(visibility);
                    Audio100894.this.titleBlinkVisible = !Audio100894.this.titleBlinkVisible;
                }
            }
        });
        // Refreshes the seek bar and the current time once, then reposts itself 1000 ms later only
        // while the service reports playing. A pause or stop therefore ends the loop by itself.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio100894.this.audioService == null) {
                    return;
                }
                if (Audio100894.this.seekBar == null) {
                    return;
                }
                final int c = Audio100894.this.audioService.getPosition();
                // A position of -1 means the service has none. The time label then reads 0:00.
                if (c != -1) {
                    Audio100894.this.seekBar.setProgress(c);
                    Audio100894.this.setCurrentTime(TimeFormatter.format(c));
                }
                else {
                    Audio100894.this.seekBar.setProgress(c);
                    Audio100894.this.setCurrentTime("0:00");
                }
                if (Audio100894.this.audioService.isPlaying()) {
                    Audio100894.this.seekBar.postDelayed(Audio100894.this.progressUpdater, 1000L);
                }
            }
        };
    }
    
    /**
     * Builds the share line "title (artist, album, year)". Empty parts are skipped together with
     * their commas, and the uri is appended when the item is shareable. Without a title only the
     * uri is used. The result always passes through the listening_to format.
     */
    private String describeItem(final AudioItem audioItem) {
        String string = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // For example, title "Song", no artist, album "A", year "1999" gives "Song (A,
                // 1999)". With only a year it gives "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    }
                    else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Shareable items get a space and then the uri after the text.
                if (audioItem.isShareable()) {
                    string = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                }
                else {
                    string = title;
                }
            }
            else {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    string = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, new Object[] { string });
    }
    
    /**
     * Stores the request and checks storage write permission. When the permission is missing, it
     * either asks through a rationale dialog or requests it directly, then returns, and
     * onRequestPermissionsResult continues with the same code. When the permission is granted, the
     * code is mapped to a sound type at once.
     */
    private void ensureStorageThenSet(final int pendingRequestCode, final int pendingTrackIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the platform says the user should see one,
            // typically after an earlier denial.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        // Every answer except
                        // positive drops the pending request.
                        switch (n) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio100894.this.pendingRequestCode = -1;
                                Audio100894.this.pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Reads the fields because this callback runs later. The fields
                                // still hold the values stored on entry unless a cancel path reset
                                // them.
                                ActivityCompat.requestPermissions(Audio100894.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio100894.this.pendingRequestCode);
                                break;
                            }
                            default: {
                                Audio100894.this.pendingRequestCode = -1;
                                Audio100894.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio100894.this.pendingRequestCode = -1;
                        Audio100894.this.pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // The request code doubles as the permission request code, so
                // onRequestPermissionsResult can tell the three sound types apart.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
            }
            return;
        }
        // Codes 1, 2 and 3 map to RingtoneManager types 1, 2 and 4. Any other code only clears the
        // pending state.
        switch (pendingRequestCode) {
            case 1: {
                this.setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }
    
    /**
     * Asks the playlist manager service to load the saved JSON playlist. The argument is a maximum
     * age in milliseconds. onCreate passes 0 while track info is showing or pending and one
     * day otherwise. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(final long n) {
        // The same JSON filename is used by load, save and expand, so all three work on one file.
        final Intent intent = new Intent("com.seltatix.indiafmradios.Audio100894.PlaylistManager.action.LOAD", null, this, Audio100894_PlaylistManager.class);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", "Audio100894_playlist.json");
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS", n);
        this.startService(intent);
    }
    
    /**
     * Fills the dialog fields from the item and the lookup result. The shared TrackInfo.empty()
     * instance is compared by identity and means there are no listener statistics. Artist, album
     * and year are always blanked, so onPrepareDialog hides those rows.
     */
    private void fillTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        String shoutcastInfo;
        if (trackInfo != null && trackInfo != TrackInfo.empty()) {
            final String property = System.getProperty("line.separator");
            if (trackInfo.getSongTitle().length() > 0) {
                // The item title, one blank line, then the song title reported by the stream.
                this.trackInfoTitle = item.title + property + property + trackInfo.getSongTitle();
            }
            else {
                this.trackInfoTitle = item.title;
            }
            int n;
            // Any nonzero status counts as online.
            if (trackInfo.status != 0) {
                n = R.string.metadata_status_online;
            }
            else {
                n = R.string.metadata_status_offline;
            }
            final StringBuilder sb = new StringBuilder();
            sb.append(this.getString(n));
            sb.append(property);
            // The current listeners line takes two values: current listeners and unique listeners.
            sb.append(this.getString(R.string.metadata_current_listeners, new Object[] { trackInfo.currentListeners, trackInfo.uniqueListeners }));
            sb.append(property);
            sb.append(this.getString(R.string.metadata_peak_listeners, new Object[] { trackInfo.peakListeners }));
            sb.append(property);
            sb.append(this.getString(R.string.metadata_max_listeners, new Object[] { trackInfo.maxListeners }));
            sb.append(property);
            sb.append(this.getString(R.string.metadata_bitrate, new Object[] { trackInfo.bitrate }));
            shoutcastInfo = sb.toString();
        }
        else {
            this.trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        this.trackInfoShoutcast = shoutcastInfo;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }
    
    // The split-out track info helpers (Audio100894StreamResultListener, Audio100894TrackMetadataListener,
    // Audio100894ShowTrackInfoRunnable) reach the activity's private steps through these.
    static void onTrackInfoResult(Audio100894 activity, AudioItem item, TrackInfo info) {
        // No status could be had at all: the failure toast instead of the dialog.
        if (info == null) {
            endTrackInfoLookup(activity);
            new Audio100894TrackInfoErrorRunnable(activity).run();
        } else
            activity.showTrackInfo(item, info);
    }

    // Ends the lookup.
    static void endTrackInfoLookup(Audio100894 activity) {
        activity.pendingTask = null;
        activity.pendingItem = null;
    }

    // The filled dialog starts at its top.
    static void resetTrackInfoScroll(Audio100894 activity) {
        activity.trackInfoScrollY = 0;
    }

    // Nothing is left to prepare before showDialog: onPrepareDialog fills the dialog from the fields.
    static void beforeShowingTrackInfo(Audio100894 activity) {
    }

    /**
     * Ends the lookup at once, then posts the dialog work to the handler. There the progress
     * dialog is removed, the fields are filled, the scroll is reset and the flag is set before
     * showDialog(2). onPrepareDialog fills the view only while that flag is true.
     */
    private void showTrackInfo(final AudioItem pendingItem, final TrackInfo trackInfo) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio100894.this.removeDialog(3);
                    Audio100894.this.fillTrackInfo(pendingItem, trackInfo);
                    Audio100894.this.trackInfoScrollY = 0;
                    Audio100894.this.showingTrackInfo = true;
                    Audio100894.this.showDialog(2);
                    Audio100894.this.isNewFailure(pendingItem.uri);
                }
            });
        }
    }
    
    /**
     * Redraws the shuffle button. SHUFFLE only recolors the button with the active color and keeps
     * the drawable already set. Every other mode resets the drawable and applies the inactive
     * color.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    
    /**
     * Applies the mode to the screen list and to the service's list, redraws the button, stores
     * the mode name under PLAYLIST_MODE and shows the message when it is non-empty.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String s) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The service list is reshuffled only when its order differs from the screen list.
            // When both fields hold the same object, the shuffle at the top already reordered it,
            // hasSameOrder is true, and it is not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.hasSameOrder(this.playlist))) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // The stored name must remain a ShuffleMode constant name, because loadShuffleMode
                // converts it back with valueOf. commit writes synchronously.
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }
    
    /**
     * Redraws the repeat button. ONE_TRACK uses the repeat-one icon. ONE_TRACK and ALL_TRACKS get
     * the active color, and OFF gets the inactive one.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    
    /**
     * Pushes the mode to the service and to the screen list, redraws the button and stores the
     * mode name under REPEAT_MODE. The options-menu paths pass a null message, so no toast
     * appears.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }
    
    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument.
     * Dismissing by back or outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    /**
     * Exactly one of play and pause is VISIBLE, the other GONE. Pause is shown only when b is
     * true and the service plays this screen's list.
     */
    private void updatePlayPauseButtons(final boolean b) {
        // Lazily finds each button, so it also works before onCreate has cached the views.
        final boolean b2 = b && this.isPlayingCurrent();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (b2) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (b2) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    private boolean isCachedFilePresent(final String fileName) {
        // Requires the bound cache service. A null or empty name counts as absent, and so does a
        // path that does not exist.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getCachedPath(fileName)).exists();
    }
    
    private boolean isNewFailure(final String s) {
        // True when the url is non-null and differs from the last failed one. A null lastFailedUrl
        // makes every non-null url new.
        return s != null && !s.equals(this.lastFailedUrl);
    }
    
    /**
     * Stores the request, then offers the system write-settings screen for this app with request
     * code 50. onActivityResult picks the request up from the fields afterwards.
     */
    private void requestWriteSettings(final int pendingRequestCode, final int pendingTrackIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int n) {
                switch (n) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio100894.this.pendingRequestCode = -1;
                        Audio100894.this.pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package uri limits the settings screen to this app's own toggle.
                        intent.setData(Uri.parse("package:com.seltatix.indiafmradios"));
                        Audio100894.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio100894.this.pendingRequestCode = -1;
                        Audio100894.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio100894.this.pendingRequestCode = -1;
                Audio100894.this.pendingTrackIndex = -1;
            }
        });
    }
    
    // Hands the freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Does nothing without a service or a new list. When the service holds no list, the new
        // list is handed over without index or state changes.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.checkState();
                // When the service already holds this very list object, the new list keeps its
                // own index and only receives the player state.
                if (current != newPlaylist) {
                    // A list that does not match the service's list is not handed over, so
                    // playback of another list is left alone.
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // Keeps the old index when it still points at the service's current item.
                    // Otherwise the current item is searched in the new list, first as an item and
                    // then by its url. For example, with old index -1 and the item found at 2, the
                    // new list gets index 2.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that is not found stays -1, and the new list keeps its own index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so the rows draw the right state.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }
    
    private void showToast(final String s) {
        if (s != null) {
            if (s.length() > 0) {
                // The toast is created once with empty text, and only its text changes afterwards.
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (this.toast != null) {
                    this.toast.setText(s);
                    this.toast.show();
                }
            }
        }
    }
    
    /**
     * An argument of -1 means no swatch color. The active color then comes from the toolbar
     * theme's text color, or stays unchanged when the theme attribute does not resolve. The
     * inactive color is derived from the theme as a secondary color.
     */
    private void applyThemeColors(final int activeColor) {
        if (activeColor != -1) {
            this.activeColor = activeColor;
        }
        else {
            final int f = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (f != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, f));
            }
        }
        // Starts the inactive color equal to the active one, so it has a value even when the theme
        // attribute does not resolve.
        this.inactiveColor = this.activeColor;
        final int f2 = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (f2 != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, f2), this.activeColor);
        }
        final ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView)this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        final TextView textView2 = (TextView)this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.activeColor);
        }
        final ImageView imageView3 = (ImageView)this.findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView4 = (ImageView)this.findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive color. The indicator updates recolor them once
        // a mode is known.
        final ImageView imageView5 = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView6 = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView3 = (TextView)this.findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.activeColor);
        }
    }
    
    /**
     * Checks in order: storage mounted, a playlist, a valid index, not a live stream, and for the
     * ringtone type a phone. The first check that fails shows a long toast. When all pass,
     * SetRingtoneService receives the item, the list folder and the sound type.
     */
    private void setRingtone(final int n, final int n2) {
        if (isStorageMounted()) {
            if (this.playlist != null) {
                AudioItem b;
                if (this.playlist.isValidIndex(n)) {
                    b = this.playlist.getItem(n);
                }
                else {
                    b = null;
                }
                if (b != null) {
                    if (b.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.typeLabel(n2) }), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasTelephony() && n2 == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_ITEM", b);
                        intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_TYPE", n2);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.typeLabel(n2) }), Toast.LENGTH_LONG).show();
        }
    }
    
    private void setTotalTime(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }
    
    /**
     * Sets the screen index, looks the item up through the adapter, hands the list to the service
     * and sends the play action with the index. When the adapter has no item at that index, it
     * returns before the service is touched.
     */
    private void playTrack(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        final AudioItem audioItem = adapter != null ? adapter.getItem(currentIndex) : null;
        if (audioItem == null) {
            return;
        }
        if (this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setPlayOnStart(false);
            // The play intent is also the bind intent when a bind is needed below.
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", currentIndex);
            this.startService(intent);
            // Dropping titleView makes updateControls take the now-playing text again, because its
            // title check fires when titleView is null.
            this.titleView = null;
            if (this.serviceBound) {
                this.updateControls();
            }
            else {
                // Binds only when not yet connected, and
                // bindRequested keeps onStart from binding a second time.
                this.bindRequested = true;
                this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }
    
    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
    
    private static String eventName() {
        // Produces "audio_event". Callers call it without using the result.
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Maps the three RingtoneManager types to their label strings. Any other value throws
     * IllegalArgumentException. Callers pass only these three constants.
     */
    private String typeLabel(final int n) {
        int n2 = 0;
        switch (n) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + n);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                n2 = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                n2 = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                n2 = R.string.alarm_sound;
                break;
            }
        }
        return this.getString(n2);
    }
    
    /**
     * Stores the text before touching the view, so statusText is current even when the layout has
     * no title view.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(statusText);
        }
    }
    
    /**
     * Publishes an empty descriptor with the list id, the current modes and the owner class as the
     * manager's current playlist. It then sends EXPAND with the four track array resource ids and
     * asks the manager to save after expanding. The refresh indicator runs until PLAYLIST_EXPANDED
     * or an expansion ERROR broadcast calls disableRefresh.
     */
    private void startPlaylistExpand() {
        // Uses the application context, so the request is not tied to this activity instance.
        final Intent intent = new Intent("com.seltatix.indiafmradios.Audio100894.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio100894_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio100894/playlist_5";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        Audio100894_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID", R.array.Audio100894_track_files);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio100894_track_titles);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio100894_track_descriptions);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio100894_track_types);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", "Audio100894_playlist.json");
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.enableRefresh();
    }
    
    /**
     * Creates the adapter the first time and swaps the list afterwards, then restores the saved
     * scroll position. After that it runs the one-time auto-play with the same rule as
     * onServiceConnected. Without a list or a service, both auto-play flags stay set for the
     * connection callback.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio100894));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean sameList = this.playlist.matches(this.audioService.getPlaylist());
                // Plays only when the service is stopped, or paused on a different list. Playback
                // or a pause on this list is left untouched.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                // Without any pending auto-play, the method returns here and the flags stay as
                // they are.
                if (!this.autoPlayOnStart) {
                    return;
                }
                final boolean sameList = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
                    this.playTrack(0);
                }
            }
            // Reached after either branch, so a consumed track index also clears the generic start
            // flag.
            this.autoPlayOnStart = false;
        }
    }
    
    private SharedPreferences getPrefs() {
        // A named preferences file for modes, separate from the activity-private file that holds
        // the list position.
        return this.getSharedPreferences("com.seltatix.indiafmradios.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * A stored preference wins. It defaults to OFF when nothing was stored. The list, the service
     * and OFF are consulted only when loadRepeatMode returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;
        if ((repeatMode = this.loadRepeatMode()) == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    
    /**
     * Same order as getRepeatMode: stored preference (default SEQUENTIAL), then the screen list,
     * then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        if ((shuffleMode = this.loadShuffleMode()) == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    private Playlist.RepeatMode loadRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            // The stored string must stay a RepeatMode constant name for valueOf to accept it.
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }
    
    private Playlist.ShuffleMode loadShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }
    
    /**
     * Uses the activity-private preferences. Position 0 is used when
     * nothing was saved.
     */
    private void restoreListPosition() {
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int int1 = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(int1);
            }
        }
    }
    
    /**
     * Stores the first fully visible row under listIndex, together with the list's player state
     * and current index. It runs in onPause and before a manual refresh.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition;
            // NO_POSITION means no row is fully visible, for example when one row is taller than the
            // screen. It is stored as 0.
            if ((firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == RecyclerView.NO_POSITION) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }
    
    /**
     * Lazily finds the seek bar, then zeroes it and the current time.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }
    
    private boolean isPlayingCurrent() {
        // True only when a service and a screen list exist and the two lists match. Control
        // updates and receiver handling depend on it.
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }
    
    private boolean canWriteSettings() {
        // Before API 23 the write-settings permission needs no runtime grant, so the answer is
        // always true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }
    
    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE counts as
     * none.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        // getSystemService with "phone" returns the TelephonyManager.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }
    
    private static boolean isStorageMounted() {
        // Compares with the literal value of Environment.MEDIA_MOUNTED. Read-only storage does not
        // count.
        return "mounted".equals(Environment.getExternalStorageState());
    }
    
    /**
     * Expands the refresh item's action view when the item exists. Otherwise it sets
     * progressWhenReady so onCreateOptionsMenu expands the view once the menu is built.
     */
    private void enableRefresh() {
        boolean startLater;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            startLater = false;
        }
        else {
            startLater = true;
        }
        this.progressWhenReady = startLater;
    }
    
    /**
     * Collapses the action view and forgets any deferred request.
     */
    private void disableRefresh() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }
    
    /**
     * Looks up the seek bar again each time. When the service plays this list, it fills max,
     * position, times and title, schedules the progress loop if playing, and attaches the seek
     * listener. Otherwise it puts every control in the idle state and redraws the rows.
     */
    private void updateControls() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrent()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when the view was dropped, no status exists yet,
                    // or it still reads no_track. A newer error or now-playing text set by the
                    // receiver is kept.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    String time;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        time = "0:00";
                    }
                    this.setCurrentTime(time);
                    final int duration = this.audioService.getDuration();
                    // A duration of -1 also shows 0:00.
                    this.setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
                        // Only user drags act. The time label follows the thumb, but the service
                        // seeks only while this list is playing.
                        if (fromUser && Audio100894.this.audioService != null) {
                            if (Audio100894.this.isPlayingCurrent()) {
                                Audio100894.this.audioService.seekTo(progress);
                            }
                            Audio100894.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar bar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            // Idle state: seek bar disabled and zeroed, play button shown, times 0:00, title
            // no_track, blink stopped.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.resetBlink();
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * Publishes the screen list as the manager's current playlist before sending SAVE, so the
     * service saves this exact list to the shared JSON file.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.seltatix.indiafmradios.Audio100894.PlaylistManager.action.SAVE", null, this, Audio100894_PlaylistManager.class);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", "Audio100894_playlist.json");
        Audio100894_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }
    
    /**
     * Stops the blinker and forces the time visible, so a stop never leaves it hidden mid-blink.
     * It does nothing until the time view has been found.
     */
    private void resetBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    public final void onItemClick(final int n) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (n < 0) {
            return;
        }
        this.playTrack(n);
        eventName();
        this.getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio100894");
    }
    
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        // The group id selects the action in onContextItemSelected, and the item id carries the
        // row position. Entries appear only for a valid index. Track info appears only when the
        // item exists, and ringtone also requires a phone.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && this.hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics title and type for this screen.
        return this.getString(R.string.Audio100894_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" key.
        return Audio100894.helper.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    public void onActivityResult(final int n, final int n2, final Intent intent) {
        // Code 50 comes from requestWriteSettings. The decision rests on canWriteSettings and not
        // on the result code. If the grant is there, the flow continues with the storage step. If
        // not, the pending request is dropped.
        if (n == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.ensureStorageThenSet(this.pendingRequestCode, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(n, n2, intent);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        // Hands the screen list to the service and plays from the list's current index, or from 0
        // without a list, as player type 0.
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int c;
                if (this.playlist != null) {
                    c = this.playlist.getCurrentIndex();
                }
                else {
                    c = 0;
                }
                intent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", c);
                intent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                eventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio100894");
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // While this list plays, the service moves to the previous track. Otherwise only the
            // screen list's cursor moves and the rows redraw, and nothing starts playing.
            if (this.isPlayingCurrent()) {
                this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (this.isPlayingCurrent()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                if (adapter2 != null) {
                    adapter2.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between the two modes and toasts the new state.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else {
            if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
                switch (this.getRepeatMode()) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                }
                return;
            }
            return;
        }
    }
    
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // An item id of -1 carries no row position, so the base class handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // Shows the progress dialog. Its onPrepareDialog starts the lookup for pendingItem.
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    this.pendingItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        // Groups 1 to 3 need the write-settings grant first, then storage. For example, group 2 on
        // API 23 without the grant goes to requestWriteSettings, then onActivityResult(50), then
        // ensureStorageThenSet(2, pos), then onRequestPermissionsResult(2), and finally
        // setRingtone with TYPE_NOTIFICATION.
        switch (groupId) {
            case 1: {
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.ensureStorageThenSet(1, itemId);
                        break;
                    }
                    this.requestWriteSettings(1, itemId);
                }
                break;
            }
            case 2: {
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.ensureStorageThenSet(2, itemId);
                        break;
                    }
                    this.requestWriteSettings(2, itemId);
                }
                break;
            }
            case 3: {
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.ensureStorageThenSet(3, itemId);
                        break;
                    }
                    this.requestWriteSettings(3, itemId);
                }
                break;
            }
            case 4: {
                if (this.shareAllowed) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            final String description = this.describeItem(item);
                            // An empty description falls back to "listening to" plus the app name.
                            final String text = description.length() == 0 ? this.getString(R.string.listening_to, new Object[] { AppInfo.getAppName(this, this.appNameId) }) : description;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            }
            case 11: {
                // Download the track and start playing it once it is cached.
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator.
                        // PendingIntents that differ only in extras and share a request code would
                        // reuse one another.
                        final int requestCode = IdGenerator.next();
                        final Playlist current = this.playlist;
                        final String title = item.title;
                        final Intent playIntent = new Intent("com.seltatix.indiafmradios.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
                        if (current != null) {
                            playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_ID", current.id);
                        }
                        playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_MANAGER_PREFIX", Audio100894_PlaylistManager.getPrefsName());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.seltatix.indiafmradios.extra.TITLE", title);
                        }
                        // The play intent carries a pending reload of the playlist file, so it can
                        // rebuild the list when this activity is gone.
                        final Intent loadIntent = Audio100894_PlaylistManager.newLoadIntent(this, "Audio100894_playlist.json");
                        playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // The bound cache service downloads directly and fires the play intent
                            // when done. Without it, a DOWNLOAD intent with AUTOPLAY does the same
                            // job.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri, false, true, service);
                            }
                            else {
                                final Intent downloadIntent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY_INTENT", service);
                                this.startService(downloadIntent);
                            }
                            eventName();
                            this.getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio100894");
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Queues a download without playback, either through an intent or through
                        // the bound service.
                        if (this.audioCacheService == null) {
                            final Intent downloadIntent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                            break;
                        }
                        this.audioCacheService.requestDownload(item.uri);
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs the bound cache service. Without it, nothing happens.
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                this.playTrack(itemId);
                eventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio100894");
                break;
            }
            case 16: {
                // Pause acts only on the service's current track of this list. Other rows are left
                // alone.
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setPlayOnStart(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setPlayOnStart(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    // For the current track the service seeks to 0 and the cached progress is
                    // zeroed. For any other row only the cached progress is zeroed. The rows
                    // redraw when something changed.
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setPlayOnStart(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        // Deletes the cached copy through an intent when the cache service is
                        // unbound.
                        if (this.audioCacheService == null) {
                            final Intent deleteIntent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", item.uri);
                            this.startService(deleteIntent);
                            break;
                        }
                        this.audioCacheService.deleteCached(item.uri);
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }
    
    @Override
    public void onCreate(final Bundle bundle) {
        // Order matters here: the control stub is inflated before the buttons are looked up, and
        // recyclerView and layoutManager exist before refreshList may run below.
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio100894_activity_title);
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps its own root id.
            viewStub.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub area is hidden.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        final ImageButton imageButton2 = (ImageButton)this.findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        final ImageButton imageButton3 = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        final ImageButton imageButton4 = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameId == -1) {
            this.appNameId = AppInfo.getAppNameId(this);
        }
        boolean gettingTrackInfo = false;
        // Restores the track-info and refresh state saved by onSaveInstanceState. A restored
        // pendingItem marks a lookup that was cut short by recreation.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastFailedUrl = bundle.getString("LastBad7Html");
            this.pendingItem = bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        final boolean fromNotification = intent != null && intent.getBooleanExtra("fromNotification", false);
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        // For example, after a rotation the bundle is non-null, so rotating never restarts
        // playback. A launch from the notification also skips auto-play.
        this.autoPlayOnStart = !fromNotification && bundle == null;
        // If the manager is idle, an expandable list is loaded from file, and any other list is
        // built from the resource arrays and shown at once. If the manager is busy, its broadcast
        // delivers the list later.
        if (!Audio100894_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio100894_track_types, R.array.Audio100894_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                long n;
                // Max age 0 while the track-info dialog is showing or pending, 24 h
                // otherwise.
                if (this.showingTrackInfo || gettingTrackInfo) {
                    n = 0L;
                }
                else {
                    n = DateUtils.DAY_IN_MILLIS;
                }
                this.loadPlaylist(n);
            }
            else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio100894/playlist_5";
                final Playlist.PlaylistExpander builder = expander.addTracks(this, R.array.Audio100894_track_files, R.array.Audio100894_track_titles, R.array.Audio100894_track_descriptions, R.array.Audio100894_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshList();
            }
        }
        else {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio100894_track_types, R.array.Audio100894_track_files);
                // On a fresh launch while the manager is busy, the refresh item is still needed
                // for an expandable list.
                this.refreshNeeded = this.playlistExpandable;
            }
            if (Audio100894_PlaylistManager.isExpanding(this)) {
                this.enableRefresh();
            }
        }
        // The volume keys control media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The ad loads into the content ad layout here and again in onDelayedAdLoad.
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            // Records the display rotation at creation.
            this.initialRotation = defaultDisplay.getRotation();
        }
        // Passes -1 because the toolbar swatch is not known yet. onToolbarSwatchReady calls this
        // again with a color.
        this.applyThemeColors(-1);
    }
    
    @Override
    protected Dialog onCreateDialog(final int n) {
        switch (n) {
            default: {
                return super.onCreateDialog(n);
            }
            case 2: {
                // The view is inflated on each creation and kept in the field. onPrepareDialog
                // fills it, and onSaveInstanceState reads its scroll from it.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        // Both dismiss paths clear the flag, so a later save does not reopen the
                        // dialog.
                        Audio100894.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio100894.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                // Indeterminate progress shown while pendingTask runs.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling stops the lookup and removes the dialog. showTrackInfo and
                        // the error paths remove it too.
                        if (Audio100894.this.pendingTask != null) {
                            Audio100894.this.pendingTask.cancel(true);
                            Audio100894.this.pendingTask = null;
                            Audio100894.this.pendingItem = null;
                            Audio100894.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is always shown as an action or removed
        // entirely.
        if (this.shareMenuVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists. A refresh started before the menu
        // existed is replayed here.
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.enableRefresh();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }
    
    @Override
    public void onDestroy() {
        // Cancels any lookup so its result does not reach a destroyed activity.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean b = true;
        switch (menuItem.getItemId()) {
            case R.id.share: {
                String string = "";
                // When the service has a track, the text is the formatted now-playing text, a
                // space, and the uri if the item is shareable. Otherwise the screen's current item
                // is described. With neither, the text falls back to the app name.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String z = this.audioService.getNowPlayingText();
                    if (z != null && z.length() > 0 && !z.equals(this.getString(R.string.no_track))) {
                        string = this.getString(R.string.listening_to, new Object[] { z });
                    }
                    final AudioItem b2 = this.audioService.getCurrentItem();
                    if (b2 != null && b2.isShareable()) {
                        String s;
                        if (string.length() > 0) {
                            s = string + " ";
                        }
                        else {
                            s = string;
                        }
                        string = s + b2.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    string = this.describeItem(this.playlist.getCurrentItem());
                }
                String s2;
                if (string.length() == 0) {
                    s2 = this.getString(R.string.listening_to, new Object[] { AppInfo.getAppName(this, this.appNameId) });
                }
                else {
                    s2 = string;
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", s2);
                this.startActivity(intent);
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                // Repeat choices need a screen list. Without one the item counts as unhandled and
                // goes to super.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                b = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                b = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                b = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                // The shuffle choices return false after applying the mode, so super also sees the
                // item.
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                b = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                b = false;
                break;
            }
            case R.id.refresh: {
                // Saves the scroll position before the list is rebuilt.
                this.saveListState();
                this.startPlaylistExpand();
                eventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio100894");
                break;
            }
            default: {
                b = false;
                break;
            }
        }
        // Unhandled items go to the base class.
        return b || super.onOptionsItemSelected(menuItem);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Scroll position and list state are saved each time the screen leaves the foreground.
        this.saveListState();
        this.retainingConfig = false;
    }
    
    @Override
    protected void onPrepareDialog(final int n, final Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        if (n == 2) {
            // Filled only while showingTrackInfo is true. Each section's heading, divider and text
            // are shown together when the string is non-empty and hidden with GONE otherwise.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String text;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        text = this.trackInfoTitle;
                    }
                    else {
                        text = this.getString(R.string.track_has_no_title);
                    }
                    textView.setText(text);
                }
                final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
                final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView textView2 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (viewById != null) {
                        viewById.setVisibility(View.VISIBLE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoArtist);
                        textView2.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById != null) {
                        viewById.setVisibility(View.GONE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }
                final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
                final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
                final TextView textView3 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.VISIBLE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.VISIBLE);
                    }
                    if (textView3 != null) {
                        textView3.setText(this.trackInfoAlbum);
                        textView3.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.GONE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.GONE);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(View.GONE);
                    }
                }
                final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
                final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
                final TextView textView4 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.VISIBLE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.VISIBLE);
                    }
                    if (textView4 != null) {
                        textView4.setText(this.trackInfoYear);
                        textView4.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.GONE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.GONE);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(View.GONE);
                    }
                }
                final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView textView5 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.VISIBLE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.VISIBLE);
                    }
                    if (textView5 != null) {
                        textView5.setText(this.trackInfoShoutcast);
                        textView5.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.GONE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.GONE);
                    }
                    if (textView5 != null) {
                        textView5.setVisibility(View.GONE);
                    }
                }
                final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
                final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
                final TextView textView6 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.VISIBLE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.VISIBLE);
                    }
                    if (textView6 != null) {
                        textView6.setText(this.trackInfoDescription);
                        textView6.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout. It is reapplied only inside
                            // the description branch.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio100894.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.GONE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.GONE);
                    }
                    if (textView6 != null) {
                        textView6.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (n == 3) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // A live stream is looked up only when its url is not the last failed one. A url
                // that failed before skips the network and shows the title alone.
                if (item.type.isLiveStream()) {
                    if (this.isNewFailure(item.uri)) {
                        this.pendingItem = item;
                        // A failure with codes -1 and -3 records the url as failed.
                        final StreamInfoTask2 task = new StreamInfoTask2(new Audio100894StreamResultListener(this, item));
                        this.pendingTask = task;
                        task.execute(new String[] { item.uri });
                        return;
                    }
                    this.showTrackInfo(item, TrackInfo.empty());
                    return;
                }
                this.pendingItem = item;
                final TrackInfoListener listener = new Audio100894TrackMetadataListener(this, item);
                // Assets are opened relative to the list folder. For example, folder "music" and
                // uri "a.mp3" give "music/a.mp3", and an empty folder gives "a.mp3".
                if (item.isAsset()) {
                    final AssetInfoTask task = new AssetInfoTask(listener);
                    this.pendingTask = task;
                    try {
                        final String uri = item.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        final String s = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[] { this.getAssets().openFd(s) });
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            // The removal is posted, so it runs after this prepare call returns.
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio100894.this.removeDialog(3);
                                }
                            });
                        }
                    }
                    return;
                }
                final StreamInfoTask task = new StreamInfoTask(listener);
                this.pendingTask = task;
                task.execute(new String[] { item.uri });
                return;
            }
            // Without a pending item there is nothing to look up, so the progress dialog is
            // removed.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio100894.this.removeDialog(3);
                    }
                });
            }
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the submenu entries that match the current shuffle and repeat modes each time the
        // menu opens.
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem item2;
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    item2 = subMenu.findItem(R.id.shuffle_mode_off);
                }
                else {
                    item2 = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        final MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null) {
            final SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null) {
                int n;
                switch (this.getRepeatMode()) {
                    default: {
                        n = R.id.repeat_mode_off;
                        break;
                    }
                    case OFF: {
                        n = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        n = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        n = R.id.repeat_mode_all;
                        break;
                    }
                }
                final MenuItem item4 = subMenu2.findItem(n);
                if (item4 != null) {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onRequestPermissionsResult(final int n, final String[] array, final int[] array2) {
        // Request codes 1, 2, 3 come from ensureStorageThenSet and map to sound types 1, 2, 4.
        // Only the first result is checked.
        switch (n) {
            default: {
                super.onRequestPermissionsResult(n, array, array2);
                break;
            }
            case 1: {
                if (array2.length > 0 && array2[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (array2.length > 0 && array2[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (array2.length > 0 && array2[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
        }
        // Runs for every request code, so any permission result ends the pending sound request.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed on restart. An EXPANDED status expands again, and
        // SAVED reloads with a one-day max age.
        if (!this.playlistExpandable) {
            return;
        }
        AdHelper.reset();
        final PlaylistStatus a = Audio100894_PlaylistManager.getStatus(this);
        if (a == PlaylistStatus.EXPANDED) {
            this.startPlaylistExpand();
        }
        else if (a == PlaylistStatus.SAVED) {
            this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the pending recreation. onPause clears the flag.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // pendingItem is saved only while a lookup is running. onCreate reads it back to restart
        // the lookup.
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastFailedUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The live scroll offset is read only while the dialog shows. Otherwise no offset is
        // written, and onCreate reads 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // The player type is reread from preferences on each start.
        this.sourceType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action only when neither connected nor pending. onStop clears
        // bindRequested when it unbinds.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // Bound with the START action and player type 0.
            final Intent intent = new Intent("com.seltatix.indiafmradios.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, so each start and stop pair registers exactly once.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.seltatix.indiafmradios.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.seltatix.indiafmradios.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.seltatix.indiafmradios.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.seltatix.indiafmradios.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.seltatix.indiafmradios.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.seltatix.indiafmradios.Audio100894.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.seltatix.indiafmradios.Audio100894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.seltatix.indiafmradios.Audio100894.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.seltatix.indiafmradios.Audio100894.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.seltatix.indiafmradios.Audio100894.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        // Draws the controls from whatever state is known. onServiceConnected draws them again
        // once the service arrives.
        this.updateControls();
    }
    
    @Override
    public void onStop() {
        super.onStop();
        // Saves an expandable list unless the manager is already saving or expanding.
        if (this.playlistExpandable && !Audio100894_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.refreshTask != null) {
            this.refreshTask.cancel(true);
            this.refreshTask = null;
        }
        // Unbinds only when connected, and then clears both bind flags so onStart binds afresh.
        if (this.serviceBound) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Drops the cached views so the next start looks them up again.
        this.titleView = null;
        this.seekBar = null;
        this.disableRefresh();
    }
    
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, final int n) {
        // -1 means no swatch color, and the controls background is left alone.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(n);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET".equals(action) || "com.seltatix.indiafmradios.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }
    
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Handles the manager's results. A loaded or expanded list replaces the screen list
            // with the stored modes applied and is synced to the service. A list that was not
            // loaded triggers an expansion. An expansion error stops the refresh indicator.
            final String action = intent.getAction();
            final boolean equals = "com.seltatix.indiafmradios.Audio100894.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean attachToService = true;
            if (equals) {
                // Decided before the screen list is replaced. It is false without a service, or
                // when the service holds a list that does not match the old screen list, so a
                // different playing list is not replaced.
                if (Audio100894.this.audioService == null || Audio100894.this.audioService.getPlaylist() != null && !Audio100894.this.audioService.getPlaylist().matches(Audio100894.this.playlist)) {
                    attachToService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio100894.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio100894.this.getShuffleMode();
                final Playlist loaded = Audio100894_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio100894.this.playlist = loaded;
                    Audio100894.this.playlist.repeatMode = repeatMode;
                    Audio100894.this.playlist.shuffleMode = shuffleMode;
                    Audio100894.this.syncServicePlaylist(Audio100894.this.playlist);
                    Audio100894.this.refreshList();
                    Audio100894.this.updateModeIndicators();
                    // The loaded list is saved back with the current modes applied.
                    Audio100894.this.savePlaylist();
                    if (attachToService) {
                        Audio100894.this.audioService.setPlaylist(Audio100894.this.playlist);
                        Audio100894.this.audioService.startIndex = 0;
                    }
                    Audio100894.this.updateControls();
                    if (Audio100894.this.audioService != null && Audio100894.this.isPlayingCurrent() && Audio100894.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio100894.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.seltatix.indiafmradios.Audio100894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio100894.this.startPlaylistExpand();
                return;
            }
            // The manager saves after expanding, so this branch does not call savePlaylist. It
            // always stops the refresh indicator.
            if ("com.seltatix.indiafmradios.Audio100894.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio100894.this.audioService == null || Audio100894.this.audioService.getPlaylist() != null && !Audio100894.this.audioService.getPlaylist().matches(Audio100894.this.playlist)) {
                    attachToService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio100894.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio100894.this.getShuffleMode();
                final Playlist expanded = Audio100894_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio100894.this.playlist = expanded;
                    Audio100894.this.playlist.repeatMode = repeatMode;
                    Audio100894.this.playlist.shuffleMode = shuffleMode;
                    Audio100894.this.syncServicePlaylist(Audio100894.this.playlist);
                    Audio100894.this.refreshList();
                    Audio100894.this.updateModeIndicators();
                    if (attachToService) {
                        Audio100894.this.audioService.setPlaylist(Audio100894.this.playlist);
                        Audio100894.this.audioService.startIndex = 0;
                    }
                }
                Audio100894.this.disableRefresh();
                return;
            }
            if (!"com.seltatix.indiafmradios.Audio100894.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.seltatix.indiafmradios.Audio100894.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.seltatix.indiafmradios.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_EXPANDING: {
                            Audio100894.this.disableRefresh();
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
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Broadcasts are ignored unless the service plays this screen's list.
            if (!Audio100894.this.isPlayingCurrent()) {
                return;
            }
            if ("com.seltatix.indiafmradios.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.seltatix.indiafmradios.extra.STATE");
                intent.getIntExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    // Preparing shows the new title and the pause button and zeroes progress.
                    // Stopped resets progress and blanks any real title. Playing redraws the
                    // controls. Paused shows play and starts the blink. Every state then redraws
                    // the rows.
                    case Preparing: {
                        if (Audio100894.this.audioService != null) {
                            Audio100894.this.setTrackTitle(Audio100894.this.audioService.getNowPlayingText());
                        }
                        Audio100894.this.updatePlayPauseButtons(true);
                        Audio100894.this.resetBlink();
                        if (Audio100894.this.seekBar != null) {
                            Audio100894.this.seekBar.setProgress(0);
                        }
                        Audio100894.this.setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        Audio100894.this.resetProgress();
                        Audio100894.this.updatePlayPauseButtons(false);
                        Audio100894.this.resetBlink();
                        if (Audio100894.this.statusText != null && !Audio100894.this.statusText.equals(Audio100894.this.getString(R.string.no_track))) {
                            Audio100894.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio100894.this.updateControls();
                        Audio100894.this.updatePlayPauseButtons(true);
                        Audio100894.this.resetBlink();
                        break;
                    }
                    case Paused: {
                        Audio100894.this.updatePlayPauseButtons(false);
                        Audio100894.this.startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final RecyclerView.Adapter adapter = Audio100894.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.seltatix.indiafmradios.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio100894.this.seekBar != null) {
                    final int intExtra = intent.getIntExtra("com.seltatix.indiafmradios.extra.SEEK_POSITION", 0);
                    Audio100894.this.seekBar.setProgress(intExtra);
                    Audio100894.this.setCurrentTime(TimeFormatter.format(intExtra));
                }
                return;
            }
            if ("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String stringExtra2 = intent.getStringExtra("com.seltatix.indiafmradios.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped and a real title is
                // shown, new text is blanked instead.
                if (stringExtra2 != null && stringExtra2.length() != 0) {
                    if (Audio100894.this.audioService != null && Audio100894.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio100894.this.statusText != null && !Audio100894.this.statusText.equals(Audio100894.this.getString(R.string.no_track))) {
                        stringExtra2 = "";
                    }
                }
                else {
                    stringExtra2 = Audio100894.this.getString(R.string.no_track);
                }
                Audio100894.this.setTrackTitle(stringExtra2);
                return;
            }
            if (!"com.seltatix.indiafmradios.broadcast.TRACK_CHANGED".equals(action) && "com.seltatix.indiafmradios.broadcast.ERROR".equals(action)) {
                // An error message replaces the title.
                final String stringExtra3 = intent.getStringExtra("com.seltatix.indiafmradios.extra.ERROR_MESSAGE");
                if (stringExtra3 != null) {
                    Audio100894.this.setTrackTitle(stringExtra3);
                }
            }
        }
    }
    
    final class CacheRefreshTask extends AsyncTask
    {
        Audio100894 activity;
        
        @Override
        protected final Object doInBackground(final Object[] array) {
            boolean changed = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                final boolean storageAvailable = NetworkState.isStorageAvailable();
                final boolean connected = NetworkState.isConnected();
                if (this.activity.audioService != null) {
                    final boolean isCurrentList = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    final AudioItem currentItem = isCurrentList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrentItem = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    // A record flagged downloaded whose file is missing, or whose
                                    // storage is unavailable, loses the flag.
                                    if (!(storageAvailable && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued items are requested again only while connected, and only
                                // if they are downloadable and not live.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.requestDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentList || !isCurrentItem)) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track of this list is marked STREAMING, PLAYING or
                            // PAUSED from the service. A stopped service leaves its mark
                            // unchanged.
                            if (isCurrentList && isCurrentItem) {
                                AudioCacheService audioCacheService;
                                CacheItem.CacheState cacheState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        audioCacheService = this.activity.audioCacheService;
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        audioCacheService = this.activity.audioCacheService;
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    audioCacheService = this.activity.audioCacheService;
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setItemStatus(uri, cacheState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the downloaded-flag checks run. No playback state is
                    // touched.
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int j = 0; j < count && !this.isCancelled(); ++j) {
                        final AudioItem item = this.activity.playlist.getItem(j);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemFlag(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService service = this.activity.audioCacheService;
            }
            return changed;
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean changed = (Boolean) o;
            // The rows redraw only when the task was not cancelled and something changed.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
