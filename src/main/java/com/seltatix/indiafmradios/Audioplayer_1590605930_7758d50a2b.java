/*
 * Shows one station's playlist in a RecyclerView with transport controls, and drives AudioService
 * through start intents while reading its state through a binding. The playlist is either built
 * directly from resource arrays or comes from Audioplayer_1590605930_7758d50a2b_PlaylistManager,
 * whose LOADED and EXPANDED broadcasts replace it and share it with the service. AudioService
 * broadcasts update the buttons, title, seek bar and the blinking time label, and a one-second
 * runnable moves the seek bar during playback. A per-row context menu covers cache downloads,
 * sound settings with their permission steps, sharing, and a track info dialog filled by
 * background loaders. Repeat and shuffle modes live in shared preferences and are pushed into both
 * this playlist and the service's.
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

import java.io.File;
import java.io.IOException;

/** Displays a playlist (via RecyclerView) of audio files or streams and plays
    them with AudioService.
 */
public class Audioplayer_1590605930_7758d50a2b
    extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener {

    /**
     * Shared by every instance. isParentReachable asks it whether a parent activity can be reached
     * from here.
     */
    private static AndromoActivity.ActivityHelper parentResolver = new AndromoActivity.ActivityHelper();

    /** Color for button icons and other UI. */
    private int themeColor = -536870913;

    /** Tint for shuffle and repeat indicators when their mode is off. */
    private int defaultTint = -536870913;

    /** Used to look up the application name for share text. */
    int appLabelId = -1;

    /** Color for toolbar part of window. */
    private int toolbarColor;

    /* Pending info needed for permission request */
    private int pendingPermissionType = -1;
    /**
     * Playlist index waiting on a permission. -1 means nothing is pending. It is set together with
     * pendingPermissionType. Both go back to -1 when the sound is set, when the user declines or
     * cancels, or when a permission result arrives.
     */
    private int pendingItemIndex = -1;

    /** Player type read from podcast preferences. */
    private PlayerType playerType = PlayerType.STREAM;

    /** Used to pop up messages. */
    private Toast toast = null;

    /**
     * The last text passed to setTrackTitleText, kept even if the view was missing. Comparing it
     * with no_track decides whether the service title may replace it. It is saved under
     * "StatusText".
     */
    private String statusText;
    /** Playlist of audio items. */
    private Playlist playlist;

    /**  Service for local or streaming audio playback. */
    private AudioService audioService;
    
    /** Helper for cache downloads, cache status, etc. */
    private AudioCacheService audioCacheService;

    /** Is audio service bound? */
    private boolean serviceBound = false;

    /** Is audio cache service bound? */
    private boolean cacheBound;

    /** Was service bound to be requested here? (Note: this does not
        mean it actually was bound). */
    private boolean bindRequested = false;

    /** Is "set as ringtone" offered in the context menu? */
    private boolean ringtoneEnabled = false;

    /** Is "set as notification sound" offered in the context menu? */
    private boolean notificationEnabled = false;

    /** Is "set as alarm sound" offered in the context menu? */
    private boolean alarmEnabled = false;

    /** Is sharing offered in the context menu? */
    private boolean shareEnabled = true;

    /** Should share menu item be shown? */
    private boolean shareMenuVisible = true;

    /** Alternates visibility of blinking field. */
    private boolean blinkVisible = false;

    /**
     * The view inflated for DIALOG_TRACK_INFO. onSaveInstanceState reads the dialog's scroll
     * position from it.
     */
    private View trackInfoView;
    /**
     * Saved across recreation, put back after the description is laid out, and reset to 0 for each
     * new info dialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings feed DIALOG_TRACK_INFO. A null or empty value hides that field's
     * heading, line and text.
     */
    String trackInfoTitle;
    /**
     * All of these are null until a lookup fills them or saved state restores them.
     * showTrackInfoDialog, the metadata listener and the asset error path each rewrite every one
     * of them together, so nothing from an earlier track carries into the next dialog.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /** Media track info to display (included in onSavedInstanceState() so
        it displays correctly when returning to activity.
     */
    boolean showingTrackInfo;

    // for dialog media info fillin in task.....
    AudioItem pendingItem;
    /**
     * Loader behind DIALOG_GETTING_TRACK_INFO. It is cleared when results arrive, when the
     * progress dialog is cancelled, and in onDestroy.
     */
    TrackInfoTask infoTask;

    /**
     * Created with the activity on the main thread, so posts from loader callbacks run there.
     */
    private final Handler handler = new Handler();

    /** Last stream URI whose track info could not be read. */
    volatile String lastBadHtml;

    /**
     * Rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /** Option menu item for manual refresh. */
    private MenuItem refreshItem;

    /** Should playlist be treated as expandable and given a refresh option
        menu item?
     */
    private boolean playlistExpandable;

    /** Should playback start immediately when service first started? */
    private boolean autoPlayOnStart;

    /** Index of initial track to start playing when service first started, or
        -1 if service shouldn't be automatically started.
    */
    private int autoPlayTrack = -1;

    /** Is this activity instance being "retained" across an orientation
        change?
     */
    private boolean retainingInstance;

    /** Should the refresh spinner be shown once the refresh item is ready? */
    private boolean progressSpinning;

    /** Should refresh option menu item be shown? */
    private boolean needRefreshAction;

    /** Scrolling list of playlist entries. */
    protected RecyclerView recyclerView;

    /** Scrolling list layout manager for recyclerView.*/
    protected LinearLayoutManager layoutManager;

    /**
     * Found once and then kept for the activity's lifetime. Unlike trackTitleView and seekBar,
     * onStop does not clear them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /** Current time position label. */
    private TextView currentTimeView;

    /** Current title label. */
    private TextView trackTitleView;

    /* Seek bar for track position. */
    private SeekBar seekBar;

    /** Total time label. */
    private TextView totalTimeView;

    /** Receiver for updates from AudioService. */
    private AudioServiceReceiver audioReceiver;

    /** Receiver for updates from SetRingtone service. */
    private SetRingtoneReceiver ringtoneReceiver;

    /** Receiver for updates from the playlist manager service. */
    private PlaylistManagerReceiver playlistReceiver;

    /** Local broadcast manager used to receive service notifications. */
    private LocalBroadcastManager broadcastManager;

    /** Background cache status task. */
    private CacheSyncTask cacheTask;

    /** Track info loader; released when the cache service disconnects. */
    private TrackInfoTask trackInfoLoader;

    /** Service connection for audio playback. */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs on the main thread once the player service binds. In order, it refreshes the seek
        // bar and the pause blink, reconciles the two playlists, runs any auto-play requested at
        // launch, and finally repaints the shuffle and repeat indicators.
        @Override
        public void onServiceConnected(ComponentName className,
            IBinder binder) {
            // Obtain the binder, exposing service's public
            // methods directly
            ServiceBinder s = (ServiceBinder)binder;
            // serviceRef is read through get(), and audioService is checked for null before it is
            // used below.
            audioService = (AudioService)s.serviceRef.get();
            // serviceBound controls the unbind in onStop and tells playTrackAt whether it must
            // bind again. bindRequested stays true from the bind call until onStop resets both
            // flags.
            serviceBound = true;

            // Runs before the playlists are reconciled below, so it sees the service's playlist as
            // it was when the binding connected.
            updateSeekBarState();

            // The state receiver is unregistered while the activity is stopped, so a pause that
            // happened meanwhile sent no Paused broadcast here. Blinking is restarted on rebind
            // instead.
            if ((audioService != null) &&
                (isPlayingOurPlaylist() == true) &&
                (audioService.getState() == AudioService.PlaybackState.Paused)) {
                // Blinking restarts only for a service paused on this screen's list. A pause on
                // another screen's list leaves the time label steady.
                if (blinker != null) {
                    blinker.start();
                }
            }

            // assign service playlist or use current service playlist
            // as necessary
            if ((playlist != null) && (audioService != null)) {
                // Reconciliation needs both sides. If the playlist has not yet arrived from the
                // manager, the service is left untouched and auto-play waits for
                // refreshPlaylistAdapter, which checks the same flags once the playlist is in
                // place.
                Playlist currentPlaylist = audioService.getPlaylist();
                // An empty service playlist takes ours, with resume turned off. A matching one
                // replaces ours so that the activity, adapter and service all share one instance.
                // A service playlist that does not match is left alone, and ours is not pushed to
                // it.
                if ((currentPlaylist == null) ||
                    (currentPlaylist.size() == 0)) {
                    // no service playlist; assign current activity playlist
                    // as service playlist
                    audioService.setPlaylist(playlist);

                    // A startIndex of 0 is the player type the Audio screens use. Clearing
                    // playOnStart cancels any deferred start the service is still waiting on, so a
                    // later load report cannot start a track over this screen's choice.
                    audioService.startIndex = 0;
                    audioService.setPlayOnStart(false);
                }
                else {
                    // Use service playlist if it matches activity playlist.
                    if (playlist.matches(currentPlaylist)) {
                        // After this swap, the activity's playlist, the adapter's list and the
                        // service's list are one object. Index and mode changes made through any
                        // of them are seen by all three.
                        playlist = currentPlaylist;

                        audioService.startIndex = 0;
                        audioService.setPlayOnStart(false);

                        // recyclerView is set in onCreate before any binding, so only a missing
                        // adapter is guarded against. The adapter gets the service's instance, so
                        // its rows read the playerState and current index that
                        // AudioService.setState and the service's playlist steps keep up to date.
                        PlaylistAdapter adapter =
                            (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }

                // autoPlayTrack wins over autoPlayOnStart. Playing a chosen track also clears
                // autoPlayOnStart, so a later rebind in onStart neither restarts at 0 nor forces
                // the chosen track again. As in refreshPlaylistAdapter, auto-play only starts
                // when the service is stopped, or paused on some other playlist.
                boolean canAutoPlay = (audioService.isStopped()) ||
                    ((audioService.isPaused()) &&
                     (playlist.matches(audioService.getPlaylist()) == false));
                // Computed after the hand-over above, so the comparison sees the service's list as
                // it now stands. For example, a launch with AutoPlayTrack 3 while the service is
                // stopped plays track 3, and then both auto-play flags are cleared.
                if (autoPlayTrack >= 0) {
                    // Auto-play from selected track position as specified
                    // via start intent.
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }

                    // Reset so audio service is not forced to a new track
                    // should it be "rebound" to this activity for any reason.
                    autoPlayTrack = -1;

                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    // Auto-play from beginning of playlist.
                    if (canAutoPlay) {
                        // For example, a fresh launch with no AutoPlayTrack extra and a stopped
                        // service plays track 0 once. A later rebind finds the flag false and
                        // leaves playback alone.
                        playTrackAt(0);
                    }

                    // Reset so we don't restart from beginning of playlist
                    // should audio service later be "rebound" to this
                    // activity for any reason.
                    autoPlayOnStart = false;
                }
            }

            // Make sure buttons reflect playlist and repeat mode.
            updateShuffleIndicator(getShuffleMode());
            // The indicators show the saved modes first, even if the service's playlist holds
            // different ones.
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes. audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /** Service connection for audio cache. */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
            IBinder binder) {
            // Obtain the binder, exposing service's public
            // methods directly
            ServiceBinder s = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)s.serviceRef.get();
            // cacheBound controls the unbind in onStop and tells onStart whether to bind the cache
            // service again.
            cacheBound = true;

            // The current filename is set before this activity's own cache file is loaded.
            audioCacheService.setCurrentFilename("audio_cache.dat");
            // "audio_cache.dat" is the same name AudioService passes to
            // AudioCacheService.findCache. Files downloaded from this screen are therefore the
            // ones the service looks for when it opens a remote track.
            audioCacheService.loadAndMerge("Audioplayer_1590605930_7758d50a2b_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The loader is dropped together with the cache service binding.
            trackInfoLoader = null;
        }
    };

    /** Blinks current time position so user can see player is paused. */
    private Blinker blinker = new Blinker(new Runnable() {
        // Each tick toggles the current time label, so a paused track shows its frozen position
        // flashing. blinkVisible carries the phase from one tick to the next.
        @Override
        public void run() {
            // Until setCurrentTimeText has looked up the time view, ticks change nothing, not even
            // the phase.
            if (currentTimeView != null) {
                int visibility = View.INVISIBLE;

                if (blinkVisible) {
                    visibility = View.VISIBLE;
                }

                currentTimeView.setVisibility(visibility);

                // Flips on every tick, so the label alternates between hidden and shown.
                // stopBlinking forces it visible again, since the cycle may stop on the hidden
                // phase.
                blinkVisible = (blinkVisible == true) ? false : true;
            }
        }
    });

    //Need handler for progress updates.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself every 1000 ms only while the service is playing. After a pause or
            // stop the chain ends, and updateSeekBarState starts it again.
            if (audioService != null) {
                // Without the seek bar, for example after onStop cleared it, the chain ends here
                // until updateSeekBarState looks the bar up again and restarts it.
                if (seekBar != null) {
                    // The service returns -1 while it is Preparing or Stopped, which the else
                    // branch shows as 0:00.
                    int position = audioService.getPosition();

                    // -1 means the service has no position yet. The label then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);

                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);

                        setCurrentTimeText("0:00");
                    }

                    // The next tick is posted through the seek bar, so it runs on the main thread
                    // one second later. Once the service leaves Playing, no further tick is
                    // posted.
                    if (audioService.isPlaying()) {
                        //Repeat every second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Stored under REPEAT_MODE as the enum name. A missing key gives OFF. A stored string that is
     * not a RepeatMode name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getPrefs();

        if (settings != null) {
            // getString returns the OFF name when the key is missing, so only a stored value can
            // make valueOf fail. setRepeatMode always stores repeatMode.name(), which parses back.
            repeatMode = Playlist.RepeatMode.valueOf(
                settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Stored under PLAYLIST_MODE as the enum name. A missing key gives SEQUENTIAL. An unknown name
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences settings = getPrefs();

        if (settings != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(
                settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return playlistMode;
    }

    /**
     * The saved preference wins over the playlist and the service. The fallbacks apply only when
     * no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // For example, preferences holding ALL_TRACKS and a playlist holding OFF give ALL_TRACKS.
        // loadSavedRepeatMode returns null only when getPrefs returns no preferences object.
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();

        if (repeatMode == null) {
            // The playlist's own mode is used only when there are no preferences. A list installed
            // by PlaylistManagerReceiver has already had its modes overwritten from preferences.
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * The saved preference wins. The playlist, the service and SEQUENTIAL are used only when no
     * preferences are available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: a stored SHUFFLE wins even over a playlist whose
        // shuffleMode is SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /** Gets SharedPreferences for the audio activity.
     *
     * @return SharedPreferences used by the audio activity.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences result = null;

        // A fixed file name, separate from the per-activity getPreferences file that holds the
        // scroll state. Any activity opening this name shares the repeat and shuffle modes.
        result = this.getSharedPreferences("com.seltatix.indiafmradios.AudioActivity",
                                      Context.MODE_PRIVATE);

        return result;
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // One Toast is reused, so quick successive messages replace each other instead of
            // queuing. Null or empty messages are ignored.
            if (toast == null) {
                // Created once with empty text. Each later message swaps the text and shows the
                // same Toast again.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void restoreListScroll() {
        // Restore previous scroll position if possible.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

        if (settings != null) {
            // Defaults to 0, the top of the list, when no position was saved.
            int listIndex = settings.getInt("listIndex", 0);

            // refreshPlaylistAdapter calls this after the adapter is set, so the saved row index
            // is applied to the new rows. An index beyond the end of a shorter list is passed on
            // unchanged.
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        // Save current scroll position.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list.
            if (listIndex == -1) {
                // No top item.  Save first item.
                listIndex = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();

                if (editor != null) {
                    // listIndex goes to this activity's own preferences file, not the shared file
                    // that getPrefs opens, so the scroll positions of different screens never mix.
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // Also save current state.
                        editor.putString("playerState",
                            playlist.playerState.name());
                        // currentTrack is -1 when no track has been chosen in this playlist.
                        editor.putInt("currentTrack",
                            playlist.getCurrentIndex());
                    }
                    // commit writes synchronously on the main thread before returning.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Called whenever a new playlist is in place: from onCreate for a list built from resources,
     * and from PlaylistManagerReceiver after a load or expand. It needs the recyclerView from
     * onCreate and does nothing without it.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created on the first call and only gets the new playlist afterwards.
        // Scroll position and auto-play are then handled the same way in both cases.
        if (recyclerView.getAdapter() == null) {
            // Set the adapter.
            PlaylistAdapter adapter =
                new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1590605930_7758d50a2b);

            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter =
                (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        // Without a bound service, the auto-play flags stay set and onServiceConnected runs them
        // once the binding connects. Both paths clear the flags after use, so a track is forced
        // only once.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                // Auto-play from selected track position as specified
                // via start intent.
                boolean playlistsEqual =
                    playlist.matches(audioService.getPlaylist());

                // Auto-play only starts when the service is stopped, or paused on some other
                // playlist. A paused service that matches our playlist is left paused.
                if ((audioService.isStopped()) ||
                    ((audioService.isPaused()) &&
                     (playlistsEqual == false))) {
                    // For example, with AutoPlayTrack 2 and the service paused on another screen's
                    // list, track 2 of this list starts. If the service is paused on this list
                    // instead, nothing starts and the flag is still cleared.
                    playTrackAt(autoPlayTrack);
                }

                // Reset so audio service is not forced to a new track
                // should it be "rebound" to this activity for any
                // reason.
                autoPlayTrack = -1;
            }
            else {
                // autoPlayOnStart is already false here, so returning before the reset below
                // changes nothing.
                if (autoPlayOnStart == false) {
                    return;
                }

                boolean playlistsEqual =
                    playlist.matches(audioService.getPlaylist());

                // Same rule as the track case, but from the first track: a fresh launch while the
                // service is stopped plays index 0.
                if ((audioService.isStopped()) ||
                    ((audioService.isPaused()) &&
                     (playlistsEqual == false))) {
                    // Auto-play from beginning of playlist.
                    playTrackAt(0);
                }
            }

            // Reset so we don't restart from beginning of playlist
            // should audio service later be "rebound" to this
            // activity for any reason.
            autoPlayOnStart = false;
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // Looked up on every call rather than cached. A layout without the indicator turns the
        // whole method into a no-op.
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            int tint;

            // SHUFFLE keeps whatever icon is showing and only applies themeColor. SEQUENTIAL puts
            // back the plain icon and dims it with defaultTint.
            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                tint = defaultTint;
                break;
            case SHUFFLE:
                tint = themeColor;
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(defaultTint,
                                             PorterDuff.Mode.SRC_IN);
                return;
            }
            // SRC_IN paints the tint only where the icon is opaque, so the glyph keeps its shape
            // and only its color changes.
            shuffleButton.setColorFilter(tint,
                                         PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator =
            (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            int tint;

            // ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS share the plain icon
            // and differ only in tint.
            switch (repeatMode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                tint = defaultTint;
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                tint = themeColor;
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this,
                    R.attr.colorPrimary));
                tint = themeColor;
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(defaultTint,
                                               PorterDuff.Mode.SRC_IN);
                return;
            }
            // Applied last, so this is the tint that shows for every mode that reaches it,
            // ALL_TRACKS included.
            repeatIndicator.setColorFilter(tint,
                                           PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the service, the playlist, the indicator and preferences. getRepeatMode reads
     * preferences first, so skipping the save would bring back the old mode on the next read. Menu
     * callers pass a null message, so no toast is shown.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            // The service writes the mode into its own playlist and ignores the call when it holds
            // none. When that playlist is this same instance, the next step writes the same field
            // again with the same value.
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Set corner indicator to match new mode.
        updateRepeatIndicator(repeatMode);

        // Saved to the shared file that getPrefs opens, so every screen reading REPEAT_MODE from
        // it follows this choice.
        SharedPreferences settings = getPrefs();

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null &&
            message.length() > 0) {
            showToast(message);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
        String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // SHUFFLE reshuffles our playlist every time it is chosen. Going back to SEQUENTIAL
            // only changes the mode field; the order is left as it is.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            // The service's list is handled separately, because it may be a different instance
            // that still matches this screen's list.
            servicePlaylist = audioService.getPlaylist();
        }

        // For example, if the activity and the service share one instance, the first shuffle above
        // reorders it. hasSameOrder then compares the list with itself and is true, so the list is
        // not shuffled a second time.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // If the service holds our instance, it was already shuffled above, and hasSameOrder
            // prevents a second shuffle. A separate service playlist whose order differs is
            // shuffled on its own.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean samePlaylist = false;
                if (playlist != null) {
                    samePlaylist = servicePlaylist.hasSameOrder(playlist);
                }
                if (samePlaylist == false) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Set shuffle button icon to match new mode.
        updateShuffleIndicator(shuffleMode);

        SharedPreferences settings = getPrefs();

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                // Stored under PLAYLIST_MODE, the key loadSavedShuffleMode reads first, so the
                // next getShuffleMode returns this mode.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null &&
            message.length() > 0) {
            showToast(message);
        }
    }

    private void setTrackTitleText(String titleText) {
        statusText = titleText;

        // The view is looked up again here, because onStop and playTrackAt clear it.
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        // Looked up on first use. The blinker and stopBlinking do nothing until this has happened.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            // Looked up once. onStop does not clear this view, so it stays cached across restarts.
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void stopBlinking() {
        if (blinker != null) {
            // Does nothing until the current time view has been found.
            if (currentTimeView != null) {
                blinker.stop();

                // Set back so it's visible again.  This is necessary in case
                // blinking stopped on "invisible" part of cycle.
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /** Starts AudioService and binds to service to retrieve audio info,
     *  and and start playback of specified track.
     *
     * @param index Index of audio item in playlist to start playing.
     */
    private void playTrackAt(int index) {
        // Make sure correct track will be current for BOTH activity
        // and service playlists.
        if (playlist != null) {
            // The current index is set on our playlist before it is handed to the service, so both
            // agree on which track TRACK_INDEX refers to. If there is no adapter item or no
            // service, the index still moves but nothing is started.
            playlist.setCurrentIndex(index);
        }

        // recyclerView must already be set by onCreate. Every caller here, whether a click, a menu
        // choice or auto-play, runs after that.
        PlaylistAdapter adapter =
            (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = adapter.getItem(index);
        }

        // Both an item and a bound service are needed. Without a service, a tap only moves this
        // playlist's current index.
        if ((item != null) &&
            (audioService != null)) {
            // The service gets this instance before the PLAY intent is built. The intent carries
            // no PLAYLIST_ID, so AudioService.onPlay skips its pending path and plays TRACK_INDEX
            // from this list.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPlayOnStart(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                                       null,
                                       Audioplayer_1590605930_7758d50a2b.this,
                                       audioService.getClass());

            // For example, tapping row 4 sends TRACK_INDEX 4. If the service is already playing
            // that same item, it only syncs the index and does not restart the track.
            intent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", index);

            // The service is started before binding, so its lifetime does not depend on this
            // activity's binding.
            startService(intent);

            // Show new track info.
            trackTitleView = null;

            // When not yet bound, the same PLAY intent doubles as the bind intent, and
            // onServiceConnected refreshes the controls. When already bound, the refresh below
            // runs before the service has handled the start, because started intents are delivered
            // later on the main thread. The Preparing and Playing broadcasts bring the controls up
            // to date afterwards.
            if (serviceBound == false) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBarState();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();

        if (id == R.id.play) {
            // The play button needs a service that has connected at least once. Before that, the
            // click does nothing.
            if (audioService != null) {
                // Resume position is reset, but the resume setting is left as it is, unlike in
                // playTrackAt. With no playlist, playback starts at track 0.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(),
                                           null,
                                           Audioplayer_1590605930_7758d50a2b.this,
                                           audioService.getClass());

                // For example, with no track chosen the current index is -1. The service now holds
                // this list and resolves -1 to track 0.
                int trackIndex = 0;

                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", trackIndex);

                // Use internal player.
                intent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audioplayer_1590605930_7758d50a2b");
            }
        }
        else if (id == R.id.pause) {
            // PAUSE goes to the service whatever it is playing, even another screen's playlist.
            // The service acts on it only while Playing.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                                           null,
                                           Audioplayer_1590605930_7758d50a2b.this,
                                           audioService.getClass());

                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            // STOP releases the player and asks the service to end itself. The service stays alive
            // while this screen is still bound to it.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                                           null,
                                           Audioplayer_1590605930_7758d50a2b.this,
                                           audioService.getClass());

                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // isPlayingOurPlaylist is true only with a non-null audioService, so the service calls
            // here cannot see null. Otherwise only our current index moves, for the next time play
            // is pressed.
            if (isPlayingOurPlaylist() == true) {
                Intent intent = new Intent(audioService.getPrevAction(),
                                           null,
                                           Audioplayer_1590605930_7758d50a2b.this,
                                           audioService.getClass());

                startService(intent);
            }
            else if (playlist != null) {
                // Select previous track so next time player is started
                // we'll be at previous track.
                playlist.previous();

                // The list is redrawn so the highlighted row follows the moved index. Nothing is
                // sent to the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(Audioplayer_1590605930_7758d50a2b.this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingOurPlaylist() == true) {
                // NEXT lets the service's own playlist pick the next index according to its modes.
                Intent intent = new Intent(audioService.getNextAction(),
                                           null,
                                           Audioplayer_1590605930_7758d50a2b.this,
                                           audioService.getClass());

                startService(intent);
            }
            else if (playlist != null) {
                // Select next track so next time player is started
                // we'll be at next track.
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(Audioplayer_1590605930_7758d50a2b.this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            // The shuffle button toggles between two modes.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                // The toast text confirms the new mode. setShuffleMode shows it after the mode has
                // been saved.
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;

                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            switch (repeatMode) {
            case OFF:
                repeatMode = Playlist.RepeatMode.ONE_TRACK;

                setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;

                setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                repeatMode = Playlist.RepeatMode.OFF;

                setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                break;
            }
        }
    }

    // For handling context menu.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the playlist index and the group holds the action code. Groups 1 to 3
        // are also used as permission request codes, so they have to match
        // setAsSoundWithPermission and onRequestPermissionsResult.
        int listIndex = item.getItemId();

        if (listIndex != -1) {
            boolean handled = true;
            int group = item.getGroupId();
            Intent shareIntent;
            String msg;

            // onCreateItemContextMenu adds groups 1 to 4 and 6. The remaining cases handle cache,
            // playback and resume commands, each by its group number.
            switch (group) {
            case 1:
                // Set as ringtone.
                if (ringtoneEnabled == true) {
                    // Write-settings permission is checked first. Storage permission is handled
                    // inside setAsSoundWithPermission. Below API 23 canWriteSettings is always
                    // true.
                    if (canWriteSettings()) {
                        // For example, write-settings access is already granted on API 23 or
                        // later, but storage permission is missing and has never been denied. The
                        // system permission dialog then opens with request code 1, and
                        // onRequestPermissionsResult starts the ringtone service if the permission
                        // is granted.
                        setAsSoundWithPermission(1, listIndex);
                    }
                    else {
                        // Without write-settings access, the user is first asked to open the
                        // system settings screen. onActivityResult with code 50 resumes from the
                        // saved type and index.
                        requestWriteSettingsPermission(1, listIndex);
                    }
                }
                break;
            case 2:
                // Set as notification sound.
                if (notificationEnabled == true) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, listIndex);
                    }
                    else {
                        requestWriteSettingsPermission(2, listIndex);
                    }
                }
                break;
            case 3:
                // Set as alarm sound.
                if (alarmEnabled == true) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, listIndex);
                    }
                    else {
                        requestWriteSettingsPermission(3, listIndex);
                    }
                }
                break;
            case 4:
                // Share track info.
                if (shareEnabled == true) {
                    shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);

                        if (audioItem != null) {
                            String trackInfo = buildTrackLabel(audioItem);

                            if (trackInfo.length() == 0) {
                                trackInfo = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelId));
                            }

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);

                            // Plain text goes to any app that accepts ACTION_SEND. The label may
                            // end with the item's URI when the item is remote.
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                                trackInfo);
                        }
                        else {
                            msg = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        msg = getString(R.string.error_no_playlist);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                // Show track info.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listIndex);

                    if (audioItem != null) {
                        // onPrepareDialog reads pendingItem, so it must be set before showDialog.
                        pendingItem = audioItem;
                        // onPrepareDialog for the progress dialog starts the matching loader. Its
                        // result later replaces the progress dialog with DIALOG_TRACK_INFO.
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 11: {
                // Download to cache and play automatically.
                if (playlist == null) {
                    break;
                }

                // Rows that are missing, not cacheable, or live streams are skipped without any
                // message.
                AudioItem audioItem = playlist.getItem(listIndex);

                if (audioItem == null) {
                    break;
                }
                else if (audioItem.isCacheable() == false) {
                    break;
                }
                else if (audioItem.type.isLiveStream() == true) {
                    // What would "caching" a live stream actually be?
                    break;
                }

                // Use unique identifiers so multiple download requests can
                // be pending.
                int requestId = IdGenerator.next();
                // The play intent carries the track index, the internal player type, the playlist
                // id, the manager prefix, the title if any, and a pending load of
                // PLAYLIST_FILENAME.
                Playlist currentPlaylist = playlist;
                String titleText = audioItem.title;
                // Built by action string and class rather than through a bound service, so it
                // works even when this screen has never bound AudioService.
                Intent playIntent = new Intent("com.seltatix.indiafmradios.audio.action.PLAY",
                                               null,
                                               this,
                                               AudioService.class);

                playIntent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", listIndex);
                playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);

                if (currentPlaylist != null) {
                    // AudioService.onPlay compares PLAYLIST_ID with the list it holds. If it holds
                    // another list and its last reported list has a different id, it sends
                    // PLAYLIST_LOAD_INTENT and plays TRACK_INDEX once the manager reports this id.
                    playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_ID",
                        currentPlaylist.id);
                }

                // Tell play intent which playlist manager to pass playlist
                // along to playback service.
                playIntent.putExtra(
                    "com.seltatix.indiafmradios.extra.PLAYLIST_MANAGER_PREFIX",
                    Audioplayer_1590605930_7758d50a2b_PlaylistManager.getActionPrefix());

                if ((titleText != null) && (titleText.isEmpty() == false)) {
                    playIntent.putExtra("com.seltatix.indiafmradios.extra.TITLE", titleText);
                }

                // The load intent names PLAYLIST_FILENAME, the same file this screen saves to, so
                // the service gets the list as it was last saved.
                Intent loadIntent =
                    Audioplayer_1590605930_7758d50a2b_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                final int loadRequestId = IdGenerator.next();
                // Each pending intent gets its own request code. With flags 0,
                // PendingIntent.getService returns any existing pending intent whose intent
                // matches, and it keeps the old extras. Separate ids stop a second download's play
                // or load request from reusing the first one's track index.
                final PendingIntent loadPendingIntent =
                    PendingIntent.getService(this,
                                             loadRequestId,
                                             loadIntent,
                                             0);

                // The load request travels inside the play request, so it can only fire once the
                // play intent is sent and the service finds it needs the list.
                playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_LOAD_INTENT",
                    loadPendingIntent);

                PendingIntent pendingPlayIntent =
                    PendingIntent.getService(this,
                                         requestId,
                                         playIntent,
                                         0);

                // A null pending intent means the request cannot be handed over. Only the error
                // toast is shown in that case.
                if (pendingPlayIntent != null) {
                    // A bound cache service takes the request directly. Otherwise a DOWNLOAD start
                    // carries the item URI, AUTOPLAY true and the pending play intent.
                    if (audioCacheService != null) {
                        // The pending play intent goes along with the download. AudioService
                        // receives the PLAY only when that pending intent is sent.
                        audioCacheService.download(audioItem.uri,
                                                   false,
                                                   true,
                                                   pendingPlayIntent);
                    }
                    else {
                        // Don't wait on bound cache service; just start.
                        Intent intent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD",
                                                   null,
                                                   Audioplayer_1590605930_7758d50a2b.this.getApplicationContext(),
                                                   AudioCacheService.class);

                        // FROM_URI names the item. AUTOPLAY and AUTOPLAY_INTENT carry the same
                        // request the bound call passes directly.
                        intent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI",
                                        audioItem.uri);
                        intent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY",
                                        true);
                        intent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY_INTENT",
                            pendingPlayIntent);

                        startService(intent);
                    }

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audioplayer_1590605930_7758d50a2b");
                }
                else {
                    String errorMsg = getString(R.string.error_unable_to_start_audio_service);

                    Toast.makeText(Audioplayer_1590605930_7758d50a2b.this, errorMsg, Toast.LENGTH_LONG).show();
                }
                }
                break;
            case 12: {
                // Download audio in cache.
                if (playlist == null) {
                    break;
                }

                AudioItem audioItem = playlist.getItem(listIndex);

                if (audioItem == null) {
                    break;
                }
                else if (audioItem.isCacheable() == false) {
                    break;
                }
                else if (audioItem.type.isLiveStream() == true) {
                    // What would "caching" a live stream actually be?
                    break;
                }
                
                // Same routing as the case above, but with AUTOPLAY false and no play intent.
                if (audioCacheService != null) {
                    // Only the URI is passed; no play request is attached.
                    audioCacheService.requestDownload(audioItem.uri);
                }
                else {
                    // Start audio cache service.
                    Intent intent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD",
                                               null,
                                               Audioplayer_1590605930_7758d50a2b.this.getApplicationContext(),
                                               AudioCacheService.class);

                    intent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI",
                                    audioItem.uri);
                    intent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY",
                                    false);

                    startService(intent);
                }
                }
                break;
            // Unlike download and delete, cancelling has no start-intent route. Without a bound
            // cache service the choice is dropped.
            case 13: {
                // Cancel download.
                if ((playlist == null) || (audioCacheService == null)) {
                    break;
                }

                AudioItem audioItem = playlist.getItem(listIndex);

                if (audioItem == null) {
                    break;
                }
                
                audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            // Groups 14 and 15 both play the row through playTrackAt and log the same analytics
            // event.
            case 14:
                Audioplayer_1590605930_7758d50a2b.this.playTrackAt(listIndex);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audioplayer_1590605930_7758d50a2b");
                break;
            case 15:
                Audioplayer_1590605930_7758d50a2b.this.playTrackAt(listIndex);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audioplayer_1590605930_7758d50a2b");
                break;
            case 16: {
                // Pause from context menu
                if ((audioService == null) || (playlist == null)) {
                    break;
                }

                // The service's list must match this one and the row must be the current one.
                // Otherwise the pause would hit a different track.
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.matches(servicePlaylist);

                // Pause and stop only act on the row the service is currently playing from our
                // playlist.
                if ((samePlaylist == false) || (playlist.isCurrentIndex(listIndex) == false)) {
                    break;
                }
                // The player type is reset and any deferred start is cancelled before pausing, so
                // a pending deferred start in the service cannot begin playback after the pause.
                audioService.startIndex = 0;
                audioService.setPlayOnStart(false);

                Intent intent = new Intent(audioService.getPauseAction(),
                                           null,
                                           Audioplayer_1590605930_7758d50a2b.this,
                                           audioService.getClass());

                startService(intent);
                }
                break;
            case 17: {
                // Stop from context menu
                if ((audioService == null) || (playlist == null)) {
                    break;
                }

                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.matches(servicePlaylist);

                if ((samePlaylist == false) || (playlist.isCurrentIndex(listIndex) == false)) {
                    break;
                }

                audioService.startIndex = 0;
                audioService.setPlayOnStart(false);

                Intent intent = new Intent(audioService.getStopAction(),
                                           null,
                                           Audioplayer_1590605930_7758d50a2b.this,
                                           audioService.getClass());

                startService(intent);
                }
                break;
            case 18: {
                // Remove resume position from context menu.
                if ((audioService == null) || (playlist == null)) {
                    break;
                }

                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.matches(servicePlaylist);
                boolean changed = false;

                // For the track now playing, the service also seeks to 0. For other rows only the
                // cached progress is reset, and only while the cache service is bound.
                if ((samePlaylist) && (playlist.isCurrentIndex(listIndex) == true)) {
                    audioService.startIndex = 0;
                    audioService.setPlayOnStart(false);
                    // seekTo acts only while the service has a prepared track. During Preparing it
                    // changes nothing in the player.
                    audioService.seekTo(0);

                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(
                            playlist.getUri(listIndex), 0);
                    }
                    changed = true;
                }
                else if (audioCacheService != null) {
                    // For example, resetting row 5 while the service plays row 2 clears only row
                    // 5's stored progress, and only with the cache service bound. Without it
                    // nothing changes and the list is not redrawn.
                    audioCacheService.setItemProgress(
                        playlist.getUri(listIndex), 0);
                    changed = true;
                }

                if (changed) {
                    // Display new resume position if changed.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                }
                break;
            case 19: {
                // Delete from cache.
                if (playlist == null) {
                    break;
                }

                AudioItem audioItem = playlist.getItem(listIndex);

                if (audioItem == null) {
                    break;
                }

                if (audioCacheService != null) {
                    // Deletion, like downloading, falls back to a DELETE start intent carrying the
                    // URI when the cache service is not bound.
                    audioCacheService.deleteCached(audioItem.uri);
                }
                else {
                    // Start audio cache service.
                    Intent intent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DELETE",
                                               null,
                                               Audioplayer_1590605930_7758d50a2b.this.getApplicationContext(),
                                               AudioCacheService.class);

                    intent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI",
                                    audioItem.uri);

                    startService(intent);
                }
                }
                break;
            default:
                handled = false;
                break;
            }

            // Unknown groups and an item id of -1 fall through to super.
            if (handled == true) {
                return true;
            }
        }

        return super.onContextItemSelected(item);
    }

    // For handling options menu.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // Inflates menu from XML resource.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible == true) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            // Remove menu item.
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept only when a refresh is wanted. A spinner requested before the menu
        // existed is shown now.
        if (needRefreshAction) {
            // refreshItem is kept so showRefreshSpinner and hideRefreshSpinner can expand and
            // collapse its action view. It is taken fresh whenever the menu is created, so a
            // recreated menu is picked up.
            refreshItem = menu.findItem(R.id.refresh);
            if (progressSpinning) showRefreshSpinner();
        }
        else {
            // With the refresh item removed, refreshItem is null, and spinner requests only set
            // progressSpinning.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();

            if (subMenu != null) {
                // The checked items are set from the saved modes each time the menu is prepared.
                MenuItem checkedItem = subMenu.findItem(
                    (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Defaults to the off item, which also covers OFF.
                int checkedId = R.id.repeat_mode_off;

                switch (repeatMode) {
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

    // Called when a menu item is selected.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        switch (item.getItemId()) {
        case R.id.repeat_mode_off:
            // Without a playlist the repeat items are not handled here and go on to super.
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;

                setRepeatMode(repeatMode, null);
            }
            else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;

                setRepeatMode(repeatMode, null);
            }
            else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;

                setRepeatMode(repeatMode, null);
            }
            else {
                handled = false;
            }
            break;
        case R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

            setShuffleMode(shuffleMode, null);
            // The mode is set, and the item still goes on to super.
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;

            setShuffleMode(shuffleMode, null);
            handled = false;
            break;
        case R.id.stop:
            // The same STOP as the stop button, with the same need for a bound service.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                                           null,
                                           Audioplayer_1590605930_7758d50a2b.this,
                                           audioService.getClass());

                startService(intent);
            }
            break;
        case R.id.refresh:
            // The scroll position is saved first, because PLAYLIST_EXPANDED ends in
            // refreshPlaylistAdapter, which restores the position from preferences.
            saveListState();

            launchPlaylistExpand();

            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Refresh", "Audioplayer_1590605930_7758d50a2b");
            break;
        case R.id.share: {
            String message = "";

            // The share text comes from the service's now-playing text unless that is no_track,
            // with a remote URI added. Without a service track it comes from our current item.
            // Failing both, the app label is used.
            if ((audioService != null) && (audioService.hasTrack())) {
                // We are playing from our playlist.  Get current info.
                String titleText = audioService.getNowPlayingText();
                // For example, the service playing "Song" from a remote item gives the
                // listening_to text with "Song", then a space and the item's URI. A title equal to
                // no_track is skipped, which leaves only the URI.
                if ((titleText != null) && (titleText.length() > 0)) {
                    if (titleText.equals(getString(R.string.no_track)) == false) {
                        message = getString(R.string.listening_to, titleText);
                    }
                }

                AudioItem audioItem = audioService.getCurrentItem();

                if (audioItem != null) {
                    if (audioItem.isRemote() == true) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                }
            }
            else if (playlist != null) {
                // With no current index the message stays empty, and the app-name fallback below
                // applies.
                if (playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();

                    message = buildTrackLabel(audioItem);
                }
            }

            if (message.length() == 0) {
                message = getString(R.string.listening_to,
                    AppInfo.getAppName(this, appLabelId));
            }

            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
            startActivity(intent);
            }
            break;
        // This item does not move the list. It always shows the no_current_track toast.
        case R.id.goto_current_track:
            Toast.makeText(Audioplayer_1590605930_7758d50a2b.this,
                           R.string.no_current_track,
                           Toast.LENGTH_LONG).show();
            break;
        default:
            handled = false;
            break;
        }

        if (handled == true) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // The ad goes into the same contentAdLayout that onCreate already loaded once.
        LinearLayout contentAdLayout =
            (LinearLayout)findViewById(R.id.contentAdLayout);

        AdHelper.loadAd(this, contentAdLayout);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /* The click listener for RecyclerView in the PlaylistAdapter */
    @Override
    public final void onItemClick(int index) {
        // Negative indexes from the adapter are ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audioplayer_1590605930_7758d50a2b");
    }

    /* The context menu listener for RecyclerView in the PlaylistAdapter.
     * This is called whenever a user clicks on a row to bring
     * up the context menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemId) {
        // An invalid index gives an empty menu. Track info, group 6, is offered only when the item
        // exists.
        if ((playlist == null) || (playlist.isValidIndex(itemId) == false)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(itemId);

        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // Items are added with Menu.NONE order, so they appear in the order added: info first,
            // then the sound options, then share.
            menu.add(6, itemId, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtones only make sense with phone service.
        boolean hasPhoneService = hasPhoneService();
        // The ringtone item appears only when the device has a phone type.
        if ((ringtoneEnabled == true) && (hasPhoneService == true)) {
            // For example, a tablet reporting PHONE_TYPE_NONE never sees the ringtone item, while
            // the notification and alarm items still follow their own flags.
            menu.add(1, itemId, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled == true) {
            menu.add(2, itemId, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled == true) {
            menu.add(3, itemId, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled == true) {
            menu.add(4, itemId, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /* Starts the service that sets an audio item as a sound (e.g., ringtone).
     *
     * @param index Index of audio item in playlist.
     *
     * @param type RingtoneManager sound type.
     */
    private void startSetRingtoneService(int index,
        int type) {
        // Checks run in order: storage mounted, playlist, valid index, not a live stream, then
        // phone service for ringtones. Each failure shows its own toast.
        if (isExternalStorageMounted() == true) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(index) == true) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream() == true) {
                        // Can't cache live stream so shouldn't
                        // support set as sound.
                        Toast.makeText(Audioplayer_1590605930_7758d50a2b.this,
                               getString(R.string.unable_to_set_live_stream,
                                         getSetTypeLabel(type)),
                               Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Can't set as phone ringtone if have no phone service.
                    boolean hasPhoneService = hasPhoneService();

                    if ((hasPhoneService == false) &&
                        (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(Audioplayer_1590605930_7758d50a2b.this,
                               R.string.unable_to_set_ringtone_on_wifi,
                               Toast.LENGTH_LONG).show();
                        return;
                    }

                    // AudioItem travels as a parcelable extra, the same way onSaveInstanceState
                    // stores pendingItem. The playlist folder and the RingtoneManager type go
                    // along with it.
                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_TYPE", type);

                    // The outcome comes back as a RINGTONE_SET or ERROR broadcast, which
                    // SetRingtoneReceiver is registered for in onStart.
                    startService(intent);
                }
                else {
                    Toast.makeText(Audioplayer_1590605930_7758d50a2b.this,
                               R.string.error_could_not_get_selected_item,
                               Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Audioplayer_1590605930_7758d50a2b.this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Audioplayer_1590605930_7758d50a2b.this,
                           getString(R.string.unable_to_set_no_external_storage,
                           getSetTypeLabel(type)),
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * type is the context menu group, 1 to 3, and is also the permission request code, so
     * onRequestPermissionsResult maps requestCode straight back to a sound type.
     */
    private void setAsSoundWithPermission(int type,
        int index) {
        // Save info for permissions if needed.
        pendingPermissionType = type;
        // Saved first, so the rationale dialog, the system permission dialog and onActivityResult
        // can all finish the request later.
        pendingItemIndex = index;

        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {

            // shouldShowRequestPermissionRationale is true only after the user has denied the
            // permission without blocking further requests. A first request therefore goes
            // straight to the system dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Ask user.
                DialogInterface.OnClickListener fileSavePermissionListener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                            int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request permission.
                                ActivityCompat.requestPermissions(Audioplayer_1590605930_7758d50a2b.this,
                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Nothing; clear pending info.
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                            return;
                        } // onClick.
                    };  // DialogInterface.OnClickListener

                DialogInterface.OnCancelListener fileSaveCancelListener =
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Clear pending info.
                            pendingPermissionType = -1;
                            pendingItemIndex = -1;
                            return;
                        } // onCancel.
                    };  // DialogInterface.OnCancelListener

                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  fileSavePermissionListener,
                                  fileSaveCancelListener);
                // The pending type and index stay set until the dialog or the permission result
                // clears them.
                return;
            }
            // No explanation needed, we can request the permission.

            // For callback when user grants permission.
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);

            return;
        }

        // Permission has already been granted.

        switch (type) {
        // Types other than 1 to 3 start nothing, but the pending info is still cleared.
        case 1:
            // Reached directly only when storage access is already granted. The three codes map to
            // RingtoneManager's ringtone, notification and alarm types.
            startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
            break;
        }

        // Clear pending info.
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
        String permissions[],
        int[] grantResults) {
        // pendingItemIndex is not part of the saved instance state. If the activity was recreated
        // while the permission dialog was up, it is -1 here.
        switch (requestCode) {
        case 1:
            // Empty grantResults, as when the request is interrupted, count as denied.
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            // Any other request code belongs to the base class.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // Clear pending info.
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    /**
     * The click listener gets both BUTTON_POSITIVE and BUTTON_NEGATIVE and branches on which one.
     * onCancelListener covers dismissal without a button.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // One listener serves both buttons and branches on which one was pressed. Pressing
        // negative dismisses the dialog without cancelling it, so that branch clears the pending
        // values itself.
        builder.setMessage(message)
               .setPositiveButton(android.R.string.ok, listener)
               .setNegativeButton(android.R.string.cancel, listener)
               .setOnCancelListener(onCancelListener);

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    private String getSetTypeLabel(int type) {
        String status;

        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            status = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            status = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            status = getString(R.string.alarm_sound);
            break;
        default:
            // Only the three RingtoneManager types have labels. Any other value throws.
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return status;
    }

    private static boolean isExternalStorageMounted() {
        // MEDIA_MOUNTED means mounted with read and write access. A read-only mount fails this
        // check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showRefreshSpinner() {
        // With no refresh item yet, progressSpinning stays true, so onCreateOptionsMenu shows the
        // spinner once the item exists.
        progressSpinning = (refreshItem != null) ? false : true;

        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Clears any spinner request still waiting for the refresh item.
        progressSpinning = false;
    }

    private void launchPlaylistExpand() {
        // Built with the application context and sent to the manager explicitly by class. The
        // result comes back to PlaylistManagerReceiver as PLAYLIST_EXPANDED or as an ERROR
        // broadcast.
        Intent intent = new Intent("com.seltatix.indiafmradios.Audioplayer_1590605930_7758d50a2b.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Audioplayer_1590605930_7758d50a2b_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);

        // The same id as the playlist built in onCreate.
        expander.id = "Audioplayer_1590605930_7758d50a2b/playlist_10";
        expander.expandMode =
            Playlist.ExpandMode.AUTOMATIC;
        // The expander takes the saved modes, so the expanded list starts with the same repeat and
        // shuffle choices the indicators show.
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // ownerClassName is what AudioService.buildNotification uses to reopen this activity from
        // the notification.
        expander.ownerClassName = getClass().getName();

        // The playlist goes to the manager through a static setter before the service is started,
        // so it is in place when the EXPAND intent is handled.
        Audioplayer_1590605930_7758d50a2b_PlaylistManager.setCurrentPlaylist(expander.build());

        // The manager receives resource ids, not the arrays themselves, and reads the track files,
        // titles, descriptions and types on its own.
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audioplayer_1590605930_7758d50a2b_track_files);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audioplayer_1590605930_7758d50a2b_track_titles);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audioplayer_1590605930_7758d50a2b_track_descriptions);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audioplayer_1590605930_7758d50a2b_track_types);

        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME",
                        PLAYLIST_FILENAME);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);
        startService(intent);

        // The spinner is hidden again by PLAYLIST_EXPANDED, by an ERROR broadcast with status
        // ERROR_EXPANDING, or in onStop.
        showRefreshSpinner();
    }

    /**
     * A maximum age of 0 always reloads. 86400000 ms is 24 h, that is 24 x 60 x 60 x 1000.
     */
    private void loadPlaylistIfStale(long maxAgeMillisecs) {
        Intent intent = new Intent("com.seltatix.indiafmradios.Audioplayer_1590605930_7758d50a2b.PlaylistManager.action.LOAD",
                                   null,
                                   Audioplayer_1590605930_7758d50a2b.this,
                                   Audioplayer_1590605930_7758d50a2b_PlaylistManager.class);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME",
                        PLAYLIST_FILENAME);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillisecs);
        // The manager answers with PLAYLIST_LOADED, which installs the list, or
        // PLAYLIST_NOT_LOADED, which starts an expand instead.
        startService(intent);
    }

    /** Determines if our playlist is the playlist used by the Audio Service.
     *
     * @return True if our playlist matches the Audio Service playlist;
     * false if not or if no service is bound or there is no playlist.
     */
    private boolean isPlayingOurPlaylist() {
        // A true result also means audioService is non-null.
        boolean result = false;
        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // The comparison is left to Playlist.matches, so two separate instances can still
            // count as this screen's list. onServiceConnected relies on this when it swaps
            // instances.
            result = playlist.matches(servicePlaylist);
        }
        return result;
    }

    private void updateSeekBarState() {
        // Looked up again on every call, because onStop clears seekBar.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The seek bar is live only while the service holds a list that matches this one.
            // Otherwise the else branch resets every control.
            if ((audioService != null) && (isPlayingOurPlaylist() == true)) {
                seekBar.setEnabled(true);

                // Max and total time both use getDuration. A duration of -1 shows 0:00.
                if (audioService.hasTrack() == true) {
                    int seekMaxPosition = audioService.getDuration();

                    // Max is the duration in milliseconds, so progress and position share one
                    // unit. For example, a 180000 ms track gives a max of 180000, and a position
                    // of 90000 puts the thumb halfway.
                    seekBar.setMax(seekMaxPosition);

                    // For example, after onStop cleared trackTitleView, the title is read from the
                    // service again. An error message left by the ERROR broadcast is kept for as
                    // long as the view is still cached.
                    if ((trackTitleView == null) ||
                        (statusText == null) ||
                        (statusText.equals(getString(R.string.no_track)) == true)) {
                        // Set title text as well.
                        String title = audioService.getNowPlayingText();

                        setTrackTitleText(title);
                    }

                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);

                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                    }

                    int totalTime = audioService.getDuration();

                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    // The progress chain starts only while playing. updateSeekBarState,
                    // progressUpdater and the Playing broadcast can all reach this.
                    if (audioService.isPlaying() == true) {
                        // Set up to update track progress.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    // A matching list with no prepared track keeps the old max and total-time
                    // label. Only the progress is reset.
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on every call, and its checks read the
                // current fields each time it fires.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar,
                                                      int progress,
                                                      boolean fromUser) {
                            // A user drag on our own playlist seeks the service. On another
                            // playlist only the label follows the thumb.
                            if ((fromUser == true) && (audioService != null)) {

                                if (isPlayingOurPlaylist() == true) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                        // Not used, but required for class implementation.
                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

                // Set play or pause button.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // No audio service; just disable seek bar.
                seekBar.setEnabled(false);
                // Without our playlist the controls are reset, the title shows no_track and the
                // list is redrawn.
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                // Setting no_track here is what later lets updateSeekBarState and the
                // NOW_PLAYING_TEXT_CHANGED handler replace the title with the service's text.
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();

                // recyclerView must already be set. The redraw lets the rows pick up the reset
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {

        // Pause shows only while the service plays our playlist. Play shows otherwise, so exactly
        // one of the two is visible.
        boolean isPlayingCurrent = ((playing == true) &&
            (isPlayingOurPlaylist() == true));

        // Either show or hide play button, depending whether
        // we are currently playing our current track and active track.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlayingCurrent == true) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Either show or hide pause button, depending whether
        // we are currently playing our current track and active track.
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlayingCurrent == true) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void requestWriteSettingsPermission(int type,
        int index) {
        // Save info for permissions if needed.
        pendingPermissionType = type;
        pendingItemIndex = index;

        DialogInterface.OnClickListener writeSettingsPermissionListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,
                    int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Request settings changes permission.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens this package's write-settings page. Request code 50 is matched in
                        // onActivityResult.
                        intent.setData(Uri.parse("package:com.seltatix.indiafmradios"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Nothing; clear pending info.
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                    return;
                } // onClick.
            };  // DialogInterface.OnClickListener

        DialogInterface.OnCancelListener writeSettingsCancelListener =
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Clear pending info.
                    pendingPermissionType = -1;
                    pendingItemIndex = -1;
                    return;
                } // onCancel.
            };  // DialogInterface.OnCancelListener

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          writeSettingsPermissionListener,
                          writeSettingsCancelListener);
    }

    @Override
    public void onActivityResult(int requestCode,
        int resultCode,
        Intent intent) {
        // The grant is read back with canWriteSettings and resultCode is not used. Re-entering
        // setAsSoundWithPermission may still ask for storage permission.
        if (requestCode == 50) {
            boolean writeSettingsEnabled = canWriteSettings();

            if (writeSettingsEnabled == true) {
                // Both pending values must have survived. If the activity was recreated while the
                // settings screen was open, they are -1 and nothing happens.
                if ((pendingPermissionType != -1) &&
                    (pendingItemIndex != -1)) {
                    // User has granted permission to write settings
                    // so can now set sound type initiated from context menu.
                    setAsSoundWithPermission(pendingPermissionType,
                                             pendingItemIndex);
                }
            }
            else {
                // User did not grant permission to write settings so
                // clear pending data.
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean canWriteSettings() {
        boolean result = true;

        // Check if we can write settings
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Before API 23, WRITE_SETTINGS is granted at install time, so true is kept.
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having phone service.
        boolean phoneService = true;

        TelephonyManager telManager =
            (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);

        if (telManager != null) {
            // Any radio type counts as phone service. Only PHONE_TYPE_NONE gives false.
            if (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                phoneService = true;
            }
            else {
                phoneService = false;
            }
        }

        return phoneService;
    }

    /** Get event type string for use in analytics calls.
     *
     * @return Event type string.
     */
    private static String getEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1590605930_7758d50a2b_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint ()  {	
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart. EXPANDED expands again. SAVED
        // reloads if older than 24 h.
        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status =
                Audioplayer_1590605930_7758d50a2b_PlaylistManager.getStatus(this);

            // Any other status sends nothing on restart.
            if (status == PlaylistStatus.EXPANDED) {
                launchPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                long maxAgeMillisecs = 86400000L;
                loadPlaylistIfStale(maxAgeMillisecs);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor,
                                        int bodyTextColor) {
        // -1 means no background color was supplied, so the controls keep their layout color.
        if (backgroundColor != -1) {
            // Kept in toolbarColor so the controls bar matches the toolbar background.
            toolbarColor= backgroundColor;

            LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(bodyTextColor);
    }
	
    private void applyToolbarColors(int bodyTextColor) {
        // With -1 the text color comes from the toolbar theme. If the theme is not found,
        // themeColor keeps its previous value.
        if (bodyTextColor == -1) {
            int toolbarId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarId));
            }
        }
        else {
            themeColor = bodyTextColor;
        }

        // defaultTint follows themeColor unless the toolbar theme supplies a secondary color.
        // Shuffle and repeat start dimmed, and their indicators retint the active modes later.
        defaultTint = themeColor;

        // The toolbar theme is resolved a second time for the secondary color, whichever branch
        // above set themeColor.
        int toolbarId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarId != 0) {
            defaultTint = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarId), themeColor);
        }

        ImageView playIcon =
            (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(themeColor,
                                    PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon =
            (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(themeColor,
                                     PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle =
            (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(themeColor);
        }

        TextView currentTime =
            (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(themeColor);
        }

        ImageView prevIcon =
            (ImageView)findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(themeColor,
                                    PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon =
            (ImageView)findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(themeColor,
                                    PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorShuffleIcon =
            (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffleIcon != null) {
            indicatorShuffleIcon.setColorFilter(defaultTint,
                                                PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorRepeatIcon =
            (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeatIcon != null) {
            indicatorRepeatIcon.setColorFilter(defaultTint,
                                               PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime =
            (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(themeColor);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        // Saved values are read back in onCreate, not here, so this only passes the bundle on to
        // the base class.
        super.onRestoreInstanceState(inState);
    }
	
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set while a configuration change retains the instance. onPause clears it on the next
        // pause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            // Present only while a lookup is running. onCreate treats its presence as a reason to
            // reload the playlist at once.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // The keys here must match those read in onCreate, "LastBad7Html" included.
        outState.putString("LastBad7Html", lastBadHtml);
        // The showing flag and every dialog field are saved, so a recreated activity has the text
        // onPrepareDialog puts back into the info view.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is taken only while the info dialog is showing.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            // trackInfoView belongs to the current dialog, so its scroll view holds the position
            // the user left it at.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save whether progress spinner is currently showing or not.
        outState.putBoolean("StartProgressWhenActionReady",
            progressSpinning);

        // Save whether we need refresh action if rotated and recreated.
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        // Save whether or not playlist can be expanded.
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save last status text shown.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        case DIALOG_TRACK_INFO:
            LayoutInflater inflater =
                LayoutInflater.from(Audioplayer_1590605930_7758d50a2b.this);

            // A new view is inflated each time the dialog is created, so trackInfoView always
            // refers to the current dialog.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            AlertDialog.Builder builder =
                new AlertDialog.Builder(this);

            dialog = builder.setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // OK and cancel both clear showingTrackInfo. The dialog is then no longer
                    // saved as showing, and onPrepareDialog stops filling it.
                    @Override
                    public void onClick(DialogInterface dialog,
                        int which) {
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
            // An indeterminate spinner, since the loaders report no progress. Backing out of it
            // reaches the OnCancelListener below.
            ProgressDialog progressDialog = new ProgressDialog(this);

            dialog = progressDialog;

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);

            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // The task is cancelled and the dialog removed, so the next showDialog creates
                    // it again. Without a running task the dialog stays.
                    if (infoTask != null) {
                        // pendingItem is cleared together with the task, so onSaveInstanceState no
                        // longer records a lookup in progress.
                        infoTask.cancel(true);
                
                        infoTask = null;
                        pendingItem = null;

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
    protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs on every showDialog, so each time the progress dialog is shown a new loader starts.
        if (id == DIALOG_TRACK_INFO) {
            if ((showingTrackInfo == true) && (trackInfoView != null)) {
                TextView trackInfoText;
                View trackInfoItem;

                // Every show rewrites each field from the saved strings, so a recreated dialog
                // shows the same content as before.
                trackInfoText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (trackInfoText != null) {
                    String title;

                    if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) {
                        title = getString(R.string.track_has_no_title);
                    }
                    else {
                        title = trackInfoTitle;
                    }
                    trackInfoText.setText(title);
                }

                trackInfoItem = trackInfoView.findViewById(R.id.artist_heading);
                View trackInfoItem2 = trackInfoView.findViewById(R.id.artist_line);
                trackInfoText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (trackInfoItem != null) {
                        trackInfoItem.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoItem2 != null) {
                        trackInfoItem2.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoArtist);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackInfoItem != null) {
                        trackInfoItem.setVisibility(View.GONE);
                    }
                    if (trackInfoItem2 != null) {
                        trackInfoItem2.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }

                trackInfoItem = trackInfoView.findViewById(R.id.album_heading);
                trackInfoItem2 = trackInfoView.findViewById(R.id.album_line);
                trackInfoText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (trackInfoItem != null) {
                        trackInfoItem.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoItem2 != null) {
                        trackInfoItem2.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoAlbum);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackInfoItem != null) {
                        trackInfoItem.setVisibility(View.GONE);
                    }
                    if (trackInfoItem2 != null) {
                        trackInfoItem2.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }
		
                trackInfoItem = trackInfoView.findViewById(R.id.year_heading);
                trackInfoItem2 = trackInfoView.findViewById(R.id.year_line);
                trackInfoText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (trackInfoItem != null) {
                        trackInfoItem.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoItem2 != null) {
                        trackInfoItem2.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoYear);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackInfoItem != null) {
                        trackInfoItem.setVisibility(View.GONE);
                    }
                    if (trackInfoItem2 != null) {
                        trackInfoItem2.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }

                trackInfoItem = trackInfoView.findViewById(R.id.shoutcast_heading);
                trackInfoItem2 = trackInfoView.findViewById(R.id.shoutcast_line);
                trackInfoText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (trackInfoItem != null) {
                        trackInfoItem.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoItem2 != null) {
                        trackInfoItem2.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoShoutcast);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackInfoItem != null) {
                        trackInfoItem.setVisibility(View.GONE);
                    }
                    if (trackInfoItem2 != null) {
                        trackInfoItem2.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }

                trackInfoItem = trackInfoView.findViewById(R.id.description_heading);
                trackInfoItem2 = trackInfoView.findViewById(R.id.description_line);
                trackInfoText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (trackInfoItem != null) {
                        trackInfoItem.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoItem2 != null) {
                        trackInfoItem2.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoDescription);
                        trackInfoText.setVisibility(View.VISIBLE);

                        // The scroll position is restored in a post, so it runs after the
                        // description has been laid out. It is only restored when a description is
                        // shown.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (trackInfoItem != null) {
                        trackInfoItem.setVisibility(View.GONE);
                    }
                    if (trackInfoItem2 != null) {
                        trackInfoItem2.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Start a background task that reads info for the pending item.
            if (pendingItem != null) {
                // Captured as a final local for the listeners, because pendingItem is cleared when
                // a lookup ends.
                final AudioItem item = pendingItem;

                // A live stream whose info failed last time is not fetched again; empty info is
                // shown at once. A null result from the loader records the URI in lastBadHtml.
                if (item.type.isLiveStream()) {
                    // Don't retry a stream whose info could not be read last time.
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;

                        StreamInfoTask2.ResultListener listener = new StreamInfoTask2.ResultListener() {
                            @Override
                            public void onResult(TrackInfo trackInfo) {
                                // A null result shows the failure toast. Any other result,
                                // including the empty info, opens the dialog through
                                // showTrackInfoDialog.
                                onTrackInfoResult(Audioplayer_1590605930_7758d50a2b.this, item, trackInfo);
                            }

                            @Override
                            public void onError(String html, int errorCode) {
                                // Only codes -3 and -1 keep the HTML; other codes are ignored.
                                if ((errorCode == -3) || (errorCode == -1))
                                    lastBadHtml = html;
                            }
                        };
                        // Kept in infoTask so the progress dialog's cancel listener and onDestroy
                        // can cancel this loader.
                        StreamInfoTask2 trackInfoTask = new StreamInfoTask2(listener);

                        infoTask = trackInfoTask;
                        trackInfoTask.execute(new String[] {item.uri});
                    }
                    else {
                        // Empty info skips the network and opens the dialog with only the title
                        // and description, since showTrackInfoDialog treats TrackInfo.empty like
                        // missing info.
                        showTrackInfoDialog(item, TrackInfo.empty());
                    }
                }
                else {
                    pendingItem = item;

                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackMetadata trackMetadata) {
                            // The progress dialog is removed first, so the next showDialog for it
                            // creates a fresh one and starts a new lookup.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            endTrackInfoLookup(Audioplayer_1590605930_7758d50a2b.this);
                            // The item's own title is used. Metadata only fills artist, album and
                            // year.
                            trackInfoTitle = item.title;
                            // Null metadata blanks the fields, so nothing from an earlier track
                            // remains. Shoutcast is always cleared.
                            if (trackMetadata != null) {
                                trackInfoArtist = trackMetadata.artist;
                                trackInfoAlbum = trackMetadata.album;
                                trackInfoYear = trackMetadata.year;
                            } else {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            // The stream section is blank here. Only live streams go through
                            // showTrackInfoDialog, which fills it.
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            resetTrackInfoScroll(Audioplayer_1590605930_7758d50a2b.this);
                            showingTrackInfo = true;
                            beforeShowingTrackInfo(Audioplayer_1590605930_7758d50a2b.this);
                            // showingTrackInfo is set before DIALOG_TRACK_INFO is shown.
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                    if (item.isAsset()) {
                        // Asset items are read from their file descriptor by AssetInfoTask. Other
                        // items go to StreamInfoTask by URI.
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);

                        infoTask = assetInfoTask;

                        try {
                            String filename = item.uri;
                            String audioFolder = (playlist != null) ? playlist.folder : null;

                            // A non-empty audioFolder is put in front of the asset name: folder
                            // "audio" and uri "a.mp3" open "audio/a.mp3".
                            if ((audioFolder != null) && (!"".equals(audioFolder))) {
                                filename = audioFolder + "/" + filename;
                            }

                            // openFd runs here on the main thread, before the task starts, so a
                            // missing asset throws into the catch below instead of reaching the
                            // listener.
                            assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(filename)});
                        }
                        catch (IOException e) {
                            e.printStackTrace ();

                            // The lookup is cleared at once, so onSaveInstanceState stops
                            // recording it even before the posted swap runs.
                            infoTask = null;
                            pendingItem = null;

                            // The result is posted, so the dialogs are swapped after
                            // onPrepareDialog has returned.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        endTrackInfoLookup(Audioplayer_1590605930_7758d50a2b.this);
                                        beforeShowingTrackInfo(Audioplayer_1590605930_7758d50a2b.this);
                                        // Same outcome as a lookup that returned no metadata: the
                                        // dialog shows the title and description only.
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        resetTrackInfoScroll(Audioplayer_1590605930_7758d50a2b.this);
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Non-asset items that are not live streams are read by URI in
                        // StreamInfoTask, using the same listener as assets.
                        StreamInfoTask trackInfoTask = new StreamInfoTask(listener);

                        infoTask = trackInfoTask;
                        trackInfoTask.execute(new String[] {item.uri});
                    }
                }
            }
            else {
                // No pending item; just remove the progress dialog.
                if (handler != null) {
                    // Reached when the progress dialog is shown again without a pending item, for
                    // example after recreation. It is removed on the next loop pass.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    // The track info listeners above (this station has no split-out helpers of its own) reach the
    // activity's private steps through these, as Audio100901's helpers do.
    static void onTrackInfoResult(Audioplayer_1590605930_7758d50a2b activity, AudioItem item, TrackInfo info) {
        // No status could be had at all: the failure toast instead of the dialog.
        if (info == null) {
            // Only a null info reaches this branch. TrackInfo.empty still opens the dialog, with
            // the title alone.
            endTrackInfoLookup(activity);
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        } else
            activity.showTrackInfoDialog(item, info);
    }

    // Ends the lookup.
    static void endTrackInfoLookup(Audioplayer_1590605930_7758d50a2b activity) {
        // Clearing both fields turns the progress dialog's cancel listener into a no-op and stops
        // onSaveInstanceState from storing the item.
        activity.infoTask = null;
        activity.pendingItem = null;
    }

    // The filled dialog starts at its top.
    static void resetTrackInfoScroll(Audioplayer_1590605930_7758d50a2b activity) {
        activity.trackInfoScrollY = 0;
    }

    // Nothing is left to prepare before showDialog: onPrepareDialog fills the dialog from the fields.
    static void beforeShowingTrackInfo(Audioplayer_1590605930_7758d50a2b activity) {
    }

    /**
     * A null URI never counts as new, so it gets empty info.
     */
    private boolean isNewHtml(String uri) {
        return ((uri != null) && (!uri.equals(lastBadHtml)));
    }

    private void showTrackInfoDialog(final AudioItem item, final TrackInfo info) {
        // we are done with items members related to the showing dialog state
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Posted, so the dialog swap runs on the main thread after the caller returns,
                    // even if the result arrives while onPrepareDialog is still running.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // TrackInfo.empty() is compared by reference, so the shared empty instance is
                    // treated the same as null. A found song title is added under the item title:
                    // "Station", two newlines, then "Song".
                    if ((info != null) && (info != TrackInfo.empty())) {
                        // line.separator is the platform's newline, which is "\n" on Android.
                        String newline = System.getProperty("line.separator");

                        // song info was found, use it
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        int liveId;

                        // A non-zero status counts as online. The listener counts and the bitrate
                        // are formatted into the stream text one per line.
                        if (info.status != 0) {
                            liveId = R.string.metadata_status_online;
                        }
                        else {
                            liveId = R.string.metadata_status_offline;
                        }
                        String liveText = getString(liveId);

                        trackInfoShoutcast = liveText + newline +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, info.bitrate);

                    }
                    else {
                        // no song info can be found
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // set the stream/track description
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set first, so onPrepareDialog fills the view when
                    // showDialog runs.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // build a label for the current track
    private String buildTrackLabel(AudioItem item) {
        // For example, title "Song" with album "A" and artist "B" gives "Song (A, B)", and with
        // only artist "B" gives "Song (B)". A remote item then adds a space and its URI. Without a
        // title, the URI alone is used.
        String songLabel = "";

        if (item != null) {
            String songTitle = item.title;
            if ((songTitle != null) && (songTitle.length() > 0)) {
                String songAlbum = item.album;
                String songArtist = item.artist;
                String songYear = item.year;
                boolean isAlbum = (songAlbum != null && songAlbum.length() > 0);
                boolean isArtist = (songArtist != null && songArtist.length() > 0);
                boolean isYear = (songYear != null && songYear.length() > 0);

                // see if song info for AudioItem can be found
                if (isAlbum || isArtist || isYear) {
                    // definitely found some song info, use it
                    songTitle = songTitle + " (";
                    if (isAlbum) {
                        songTitle = songTitle + songAlbum;
                        if (isArtist) {
                           songTitle = songTitle + ", " + songArtist;
                        }
                        if (isYear) {
                           songTitle = songTitle + ", " + songYear;
                        }
                    }
                    else if (isArtist) {
                        songTitle = songTitle + songArtist;
                        if (isYear) {
                           songTitle = songTitle + ", " + songYear;
                        }
                    }
                    else if (isYear) {
                        songTitle = songTitle + songYear;
                    }
                    songTitle = songTitle + ")";
                }

                if (item.isRemote() == true) {
                   // append the url for non-local audio
                   if (songTitle.length() > 0) {
                         songTitle += " ";
                   }
                   songTitle += item.uri;
                }
                songLabel = songTitle;
            }
            else {
                // no song title; try uri if any...
                String audioUri = item.uri;

                if ((audioUri != null) && (audioUri.length() > 0)) {
                    songLabel = item.uri;
                }
            }
        }
        // Every result, even an empty one, is wrapped in listening_to, so callers never receive a
        // bare title.
        songLabel = getString(R.string.listening_to, songLabel);
        return songLabel;
    }

    /**
     * One file name for load, save and expand, and for the service's deferred load intent, so all
     * of them read and write the same saved playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audioplayer_1590605930_7758d50a2b_playlist.json";

    /**
     * Dialog ids used with showDialog. Other ids go to the superclass in onCreateDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private void savePlaylistToFile() {
        Intent intent = new Intent("com.seltatix.indiafmradios.Audioplayer_1590605930_7758d50a2b.PlaylistManager.action.SAVE",
                                   null,
                                   Audioplayer_1590605930_7758d50a2b.this,
                                   Audioplayer_1590605930_7758d50a2b_PlaylistManager.class);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME",
                        PLAYLIST_FILENAME);

        // Handed over before SAVE starts, so the manager saves this instance.
        Audioplayer_1590605930_7758d50a2b_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /** Checks whether a cached file still exists. */
    private boolean isCachedFilePresent(String filename) {
        // Touches the file system; it is also called from CacheSyncTask's background thread.
        return ((audioCacheService != null) &&
                (filename != null) &&
                (filename.length() > 0) &&
                new File(audioCacheService.getCachedPath(filename)).exists());
    }

    /** Brings cache status of playlist items up to date. */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reaches the playlist and both
         * services only through this field.
         */
        Audioplayer_1590605930_7758d50a2b activity;

        @Override
        protected Object doInBackground(Object[] args) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if ((currentPlaylist != null) &&
                (activity.audioCacheService != null)) {
                // Storage and download availability are read once, at the start of the run, and
                // used for every row.
                boolean storageReady = NetworkState.isStorageAvailable();
                boolean canDownload = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    // isCurrentPlaylist decides whether the service's current item is considered
                    // at all. For another screen's list, playItem is the empty item.
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem playItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Set status to match status in cache.
                    int listCount = activity.playlist.size();

                    // Each row checks isCancelled, so a cancel from onStop ends the loop at the
                    // next row.
                    for (int i = 0; (i < listCount) && !isCancelled(); i++) {
                        AudioItem item =
                            activity.playlist.getItem(i);

                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(playItem);

                            // Rows unknown to the cache skip these checks, but the current-track
                            // update below still runs for them.
                            if (activity.audioCacheService.hasItem(itemUri)) {
                                CacheItem browseCacheItem = activity.audioCacheService.getCacheItem(itemUri);

                                // A protected item loses its flag when the cache storage can't be used or its
                                // file is gone. A DOWNLOADED item gains the flag when the file is
                                // present, and goes back to NONE when it is not. Both cases count
                                // as a change, so the list is redrawn.
                                if (browseCacheItem.downloaded == true) {
                                    // Remove protection if file can't be accessed.
                                    if (!(storageReady && activity.isCachedFilePresent(browseCacheItem.fileName))) {
                                        // For example, a protected item whose file was deleted
                                        // loses its flag, and the list is redrawn after the run.
                                        activity.audioCacheService.setItemFlag(itemUri, false);
                                        changed = true;
                                    }
                                }
                                else if (browseCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.isCachedFilePresent(browseCacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    }
                                    else {
                                        // Remove cache record since file removed.
                                        activity.audioCacheService.setItemStatus(itemUri,
                                            CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState itemStatus = browseCacheItem.state;

                                // Queued items are requested only when NetworkState allows
                                // downloads, and only if they can be cached and are not live
                                // streams. PLAYING or STREAMING on any track other than the
                                // service's current one becomes STOPPED.
                                if ((canDownload) &&
                                    (itemStatus == CacheItem.CacheState.QUEUED)) {
                                    // Start downloading file; live streams
                                    // can't be cached.
                                    if (item.isCacheable() &&
                                        (!item.type.isLiveStream())) {
                                        // Only QUEUED rows are requested, and only when downloads
                                        // are allowed. Other statuses fall through to the check
                                        // below.
                                        activity.audioCacheService.requestDownload(item.uri);
                                    }
                                }
                                else if (((itemStatus == CacheItem.CacheState.PLAYING) ||
                                          (itemStatus == CacheItem.CacheState.STREAMING)) &&
                                         ((!isCurrentPlaylist) ||
                                          (!isCurrentTrack))) {
                                    // no longer playing this track
                                    activity.audioCacheService.setItemStatus(itemUri,
                                        CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED when paused. When the service is stopped, the
                            // status is left as the checks above set it.
                            if (isCurrentPlaylist &&
                                isCurrentTrack) {
                                CacheItem.CacheState state;

                                if (activity.audioService.isPlaying()) {
                                    // STREAMING and PLAYING are told apart by the service's
                                    // isStreaming flag, which startTrack sets when no cached copy
                                    // was found.
                                    state = activity.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                // Every write counts as a change, even when the status was already
                                // the same, so any run that reaches the current track ends with a
                                // redraw.
                                activity.audioCacheService.setItemStatus(itemUri, state);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // With no audio service bound, only the protection flag and the DOWNLOADED
                    // status are synced.
                    int listCount = activity.playlist.size();

                    for (int i = 0; (i < listCount) && !isCancelled(); i++) {
                        AudioItem item =
                            activity.playlist.getItem(i);

                        if (item != null) {
                            String itemUri = item.uri;

                            if (activity.audioCacheService.hasItem(itemUri)) {
                                CacheItem browseCacheItem = activity.audioCacheService.getCacheItem(itemUri);

                                if (browseCacheItem.downloaded) {
                                    if (storageReady && activity.isCachedFilePresent(browseCacheItem.fileName)) {
                                        // A protected item whose file is still there is left alone
                                        // and does not count as a change.
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(itemUri, false);
                                }
                                else {
                                    if (browseCacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.isCachedFilePresent(browseCacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(itemUri,
                                            CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;

            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled()) {
                // Runs on the main thread, so the redraw can touch the adapter directly.
                if (changed) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver { 
        @Override
        public void onReceive(Context context,
            Intent intent) {
        }
    }	

    // Handler for AudioService messages.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
            Intent intent) {
            // LocalBroadcastManager delivers through the main looper, so this runs on the main
            // thread alongside the rest of the UI code.
            String action = intent.getAction();

            // Broadcasts about a playlist another owner started are ignored, so these controls
            // only follow our own playlist.
            if (isPlayingOurPlaylist() == false) {
                // This activity hasn't started playlist so no need to
                // process messages about it.
                return;
            }

            if ("com.seltatix.indiafmradios.broadcast.STATE_CHANGED".equals(action)) {
                // AudioService.setState sends this extra, always the name of one of the four
                // PlaybackState values.
                String playbackStateString = intent.getStringExtra("com.seltatix.indiafmradios.extra.STATE");
                intent.getIntExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
                // A missing STATE extra makes valueOf throw, and so does a name that is not a
                // PlaybackState.
                AudioService.PlaybackState currentState = AudioService.PlaybackState.valueOf(playbackStateString);

                // Each state sets the buttons, blinking and time label for itself. The list is
                // redrawn after the switch for all four.
                switch (currentState) {
                case Playing:
                {
                    // Playing runs the full refresh, which reads the now-known duration and
                    // restarts the one-second progress chain.
                    updateSeekBarState();

                    // Set play or pause buttons now that playback started.
                    updatePlayPauseButtons(true);
                    stopBlinking();
                }
                break;
                case Paused:
                    // Set play or pause buttons now that playback paused.
                    updatePlayPauseButtons(false);

                    if (blinker != null) {
                        // The blink shows the frozen position. It stops on the next Playing,
                        // Preparing or Stopped broadcast.
                        blinker.start();
                    }
                    break;
                case Preparing:
                    if (audioService != null) {
                        // The service has already set its new current item before broadcasting
                        // Preparing, so this reads the new title.
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    // Pause is shown as soon as preparing starts, before any sound plays.
                    updatePlayPauseButtons(true);

                    stopBlinking();

                    // Set seek bar to beginning in case was stopped, etc.
                    if (seekBar != null) {
                       seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");
                    break;
                case Stopped:
                    // seekBar may be null after onStop, so it is looked up here before the reset.
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");

                    // Set play or pause buttons now that playback stopped.
                    updatePlayPauseButtons(false);
                    stopBlinking();

                    // After a stop the title is blanked, unless it already reads no_track.
                    if ((statusText != null) &&
                        (statusText.equals(getString(R.string.no_track)) == false)) {
                        // For example, after a stop with "Song" showing, the title is blanked.
                        // With no_track showing, the title stays.
                        setTrackTitleText("");
                    }
                    break;
                default:
                    break;
                }

                // Show new playback state on scrolling list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.seltatix.indiafmradios.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION is the requested position sent by AudioService.seekTo. If the
                    // seek bar has not been found yet, the broadcast changes nothing.
                    int position = intent.getIntExtra("com.seltatix.indiafmradios.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.seltatix.indiafmradios.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. Non-empty text is blanked if playback has
                // stopped and the title already shows something other than no_track.
                if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
                    if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        (statusText.equals(getString(R.string.no_track)) == false)) {
                        // For example, "Song" arriving while the service is Stopped and the title
                        // shows an error message gives a blank title. With no_track showing
                        // instead, "Song" is shown.
                        nowPlayingText = "";
                    }
                }
                else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitleText(nowPlayingText);
            }
            else if ("com.seltatix.indiafmradios.broadcast.ERROR".equals(action)) {
                // Obtain message to display in status bar
                String errorMessage = intent.getStringExtra("com.seltatix.indiafmradios.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    // The error stays in the title slot, because updateSeekBarState only
                    // overwrites a null or no_track status.
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    // Handler for receiving messages about ringtone settings.
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
            Intent intent) {
            String action = intent.getAction();

            if ("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.seltatix.indiafmradios.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }	

    // Handler for playlist manager service messages.
    // Listen for changes in playlist.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
            Intent intent) {
            String action = intent.getAction();

            if ("com.seltatix.indiafmradios.Audioplayer_1590605930_7758d50a2b.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // boundService is a flag held in an int. A value of 1 means the service held no
                // list, or one matching this screen's list, before the swap.
                int boundService = 0;

                if ((audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                     (audioService.getPlaylist().matches(playlist) == true))) {
                    boundService = 1;
                }

                // boundService above is worked out against the old playlist, before it is
                // replaced, so the service only gets the new playlist if it held ours or none.
                // Modes come from preferences because getRepeatMode and getShuffleMode read those
                // first.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the list over through its static current playlist, not inside
                // the broadcast.
                Playlist currentPlaylist = Audioplayer_1590605930_7758d50a2b_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    // Just replace playlist itself to make it easier to
                    // make sure all player functions are working consistently
                    // with same playlist instance.
                    playlist = currentPlaylist;
                    // The loaded list's own modes are overwritten with the saved ones, so the
                    // indicators and the list agree.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // replacePlaylist keeps the service's current track selected in the new list
                    // before sharing it. The adapter refresh and any auto-play still pending from
                    // launch come after.
                    replacePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is written back to PLAYLIST_FILENAME once it is set up.
                    savePlaylistToFile();

                    if (boundService != 0) {
                        // Make sure audio service has our current playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Refreshed after the service has the new list, so the controls compare
                    // against the shared instance.
                    updateSeekBarState();

                    if ((audioService != null) &&
                        (isPlayingOurPlaylist() == true) &&
                        (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        // A service found paused on this list gets the blinking time label, as it
                        // does after a rebind.
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.seltatix.indiafmradios.Audioplayer_1590605930_7758d50a2b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the playlist is built again through an expand.
                launchPlaylistExpand();
            }
            else if ("com.seltatix.indiafmradios.Audioplayer_1590605930_7758d50a2b.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                int boundService = 0;

                if ((audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                     (audioService.getPlaylist().matches(playlist) == true))) {
                    boundService = 1;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audioplayer_1590605930_7758d50a2b_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    playlist = currentPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update service playlist, etc.
                    replacePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (boundService != 0) {
                        // Make sure audio service has our current playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is hidden whether or not the expanded playlist was available.
                hideRefreshSpinner();
            }
            else if ("com.seltatix.indiafmradios.Audioplayer_1590605930_7758d50a2b.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.seltatix.indiafmradios.Audioplayer_1590605930_7758d50a2b.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.seltatix.indiafmradios.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // A status string that is not a PlaylistStatus name makes valueOf throw. Only
                    // ERROR_EXPANDING has an effect here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                    // A failed expand only hides the spinner. Other error statuses leave the
                    // screen as it is.
                    case ERROR_EXPANDING:
                        hideRefreshSpinner();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Shares a newly loaded or expanded list with the service while keeping the service's track
     * selected. It does nothing without a service or a new list. If the service holds no list, the
     * new one is handed over unchanged.
     */
    private void replacePlaylist(Playlist newPlaylist) {
        if ((audioService != null) &&
            (newPlaylist != null)) {
            Playlist currentPlaylist =
                audioService.getPlaylist();

            if (currentPlaylist != null) {
                Playlist.checkState();

                // When the service holds a different playlist that still matches the new one, the
                // service's current track stays selected. The service playlist's own index is used
                // if it still points at the service's item. Otherwise the track is looked up by
                // item, then by URI. If neither finds it, the new playlist's index is left as it
                // was.
                if (currentPlaylist != newPlaylist) {
                    // A service playlist that matches neither ours nor the new one belongs to
                    // another owner, so the service is not touched.
                    if (currentPlaylist.matches(newPlaylist) == false) {
                        return;
                    }

                    // Keep the service's current item selected in the
                    // new playlist.
                    int itemIndex = currentPlaylist.getCurrentIndex();

                    // For example, the service's playlist points at index 2, but the service is
                    // playing a different item. That item is looked up in the new list, found at
                    // 5, and the new list selects 5. If neither lookup finds it, the index is -1
                    // and the new list keeps its own current index.
                    if ((itemIndex == -1) ||
                        (AudioItem.areSame(
                        currentPlaylist.getItem(itemIndex),
                        audioService.getCurrentItem()) == false)) {
                        AudioItem serviceItem = audioService.getCurrentItem();

                        if (serviceItem != null) {
                            itemIndex = newPlaylist.indexOf(serviceItem);
                            if (itemIndex == -1) {
                                // Try again based on URI instead.
                                itemIndex = newPlaylist.indexOfUrl(
                                    serviceItem.uri);
                            }
                        }
                        else {
                            itemIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(itemIndex)) {
                        newPlaylist.setCurrentIndex(itemIndex);
                    }
                }
                // Copied so the rows of the new list show the service's state at once.
                newPlaylist.playerState =
                    audioService.getState();
            }
            // Reached when the service held nothing, held this very instance, or held a matching
            // list.
            audioService.setPlaylist(newPlaylist);

            audioService.startIndex = 0;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained first, because onStart registers every receiver through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1590605930_7758d50a2b_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            // The controls layout is chosen at run time and inflated in the stub's place. The
            // button lookups below depend on it.
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from the music_controls layout itself,
            // instead of assigning it a new one.
            stub.setInflatedId(View.NO_ID);

            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Cached here so updatePlayPauseButtons can skip the lookup.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            // This activity is the click listener for all transport and indicator buttons, and
            // onClick branches on the view id.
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

        ImageButton indicatorShuffleButton =
            (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffleButton != null) {
            indicatorShuffleButton.setOnClickListener(this);
        }

        ImageButton indicatorRepeatButton =
            (ImageButton)findViewById(R.id.indicator_repeat);

        if (indicatorRepeatButton != null) {
            indicatorRepeatButton.setOnClickListener(this);
        }

        // Create scroller of playable tracks.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // Changes in content do not change the layout size of the
        // RecyclerView.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Falls back to the default label id when none was set.
        if (appLabelId == -1) {
            // appLabelId supplies the app name used in share texts.
            appLabelId = AppInfo.getAppNameId(this);
        }

        // True if track info was showing or being fetched before recreation.
        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo =
                savedInstanceState.getBoolean("ShowingTrackInfo");
            // If the track info dialog was showing or loading before recreation, the playlist is
            // reloaded at once below, with a maximum age of 0, instead of waiting for the 24 hour
            // limit.
            gettingTrackInfo = showingTrackInfo;

            lastBadHtml =
                savedInstanceState.getString("LastBad7Html");

            pendingItem =
                savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle =
                savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                savedInstanceState.getInt("TrackInfoScrollY", 0);

            // statusText is restored before any service text arrives, so an earlier error or blank
            // title comes back as it was.
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                // Restore previous status or status text.
                setTrackTitleText(statusText);
            }

            // Possibly restore whether progress spinner is currently
            // showing or not.
            progressSpinning =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");

            // Restore whether we need refresh action if rotated and
            // recreated.
            needRefreshAction =
                savedInstanceState.getBoolean("NeedRefreshAction");

            // Restore whether we should have expandable playlist or not.
            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean startAtBeginning = false;
        boolean fromNotification = false;
        Intent startIntent = getIntent();

        if (startIntent != null) {
            // An AutoPlayTrack extra names a track to start once the service binds. -1 means none.
            autoPlayTrack =
                startIntent.getIntExtra("AutoPlayTrack",
                                        -1);
            // fromNotification is set by the intent that AudioService's notification builds.
            fromNotification =
                startIntent.getBooleanExtra("fromNotification", false);
        }
        // Playback starts at the beginning only on a fresh launch. It does not start after
        // recreation or when the activity is opened from the notification. An AutoPlayTrack extra
        // still takes precedence in the service connection.
        if ((savedInstanceState == null) &&
            (fromNotification == false)) {
            // Auto-start from first track on playlist this time,
            // but not if just rotated since destroyed.
            startAtBeginning = true;
        }
        else {
            startAtBeginning = false;
        }

        autoPlayOnStart = startAtBeginning;

        // While the manager is busy loading or expanding, no new request is sent. The flags come
        // from saved state, or are worked out fresh on a first launch. The playlist then arrives
        // through PlaylistManagerReceiver.
        if (Audioplayer_1590605930_7758d50a2b_PlaylistManager.isLoadingOrExpanding(this) == false) {
            // isExpandable decides from the track types and files whether the list needs the
            // manager. Only such lists get a refresh item and are loaded from PLAYLIST_FILENAME.
            playlistExpandable = Playlist.isExpandable(Audioplayer_1590605930_7758d50a2b.this,
                                           R.array.Audioplayer_1590605930_7758d50a2b_track_types,
                                           R.array.Audioplayer_1590605930_7758d50a2b_track_files);

            if (playlistExpandable == true) {
                // needRefreshAction makes onCreateOptionsMenu keep the refresh item.
                needRefreshAction = true;

                // Reload the playlist right away when track info is
                // involved; otherwise only if it is out of date.
                long maxAgeMillisecs;
                if ((showingTrackInfo) || (gettingTrackInfo)) {
                    maxAgeMillisecs = 0;
                }
                else {
                    maxAgeMillisecs = 86400000L;
                }
                loadPlaylistIfStale(maxAgeMillisecs);
            }
            else {
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);

                // Must equal the id launchPlaylistExpand uses, because lists are matched and found
                // by id, for example in AudioService.onPlay.
                expander.id = "Audioplayer_1590605930_7758d50a2b/playlist_10";

                expander = expander.addTracks(this,
                                      R.array.Audioplayer_1590605930_7758d50a2b_track_files,
                                      R.array.Audioplayer_1590605930_7758d50a2b_track_titles,
                                      R.array.Audioplayer_1590605930_7758d50a2b_track_descriptions,
                                      R.array.Audioplayer_1590605930_7758d50a2b_track_types);
                expander.expandMode =
                    Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                // A list from resources is built here and shown at once, without the manager.
                // onStop saves only expandable lists, so no file is written for it.
                playlist = expander.build();

                // The service is usually not bound yet, so auto-play waits for onServiceConnected.
                refreshPlaylistAdapter();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Audioplayer_1590605930_7758d50a2b.this,
                                               R.array.Audioplayer_1590605930_7758d50a2b_track_types,
                                               R.array.Audioplayer_1590605930_7758d50a2b_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The spinner is shown for an expand still running from before. Its PLAYLIST_EXPANDED
            // broadcast hides it.
            if (Audioplayer_1590605930_7758d50a2b_PlaylistManager.isExpanding(this)) {
                // Show spinner if expanding now.
                showRefreshSpinner();
            }
        }

        // The hardware volume keys adjust the media stream on this screen, even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout =
            (LinearLayout)findViewById(R.id.contentAdLayout);

        AdHelper.loadAd(this, contentAdLayout);

        // Store current orientation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Colors come from the toolbar theme until onToolbarSwatchReady supplies explicit ones.
        applyToolbarColors(-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to LocalService
        if ((serviceBound == false) &&
            (bindRequested == false)) {
            // Set before binding, so a second onStart before the connection arrives does not bind
            // again.
            bindRequested = true;

            // This intent is only used to bind, so onStartCommand never sees the START action.
            // onBind reads its PLAYER_TYPE into startIndex.
            Intent intent = new Intent("com.seltatix.indiafmradios.audio.action.START",
                                       null,
                                       Audioplayer_1590605930_7758d50a2b.this,
                                       AudioService.class);

            // Use internal player.
            intent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);

            bindService(intent,
                        playerConnection,
                        Context.BIND_AUTO_CREATE);
        }

        if (cacheBound == false) {
            // Bound by class alone. cacheConnection sets the shared file name and loads this
            // screen's cache file on connect.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Start a listener for service Intent broadcasts.
        if (audioReceiver == null) {
            // Each receiver is registered once per start. onStop unregisters and nulls it, so the
            // next onStart registers a fresh one.
            IntentFilter filter = new IntentFilter("com.seltatix.indiafmradios.broadcast.STATE_CHANGED");

            filter.addAction("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.seltatix.indiafmradios.broadcast.POSITION_CHANGED");
            filter.addAction("com.seltatix.indiafmradios.broadcast.TRACK_CHANGED");
            filter.addAction("com.seltatix.indiafmradios.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Start a listener for ringtone service Intent broadcasts.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.seltatix.indiafmradios.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Start a listener for Playlist Manager Intent broadcasts.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.seltatix.indiafmradios.Audioplayer_1590605930_7758d50a2b.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.seltatix.indiafmradios.Audioplayer_1590605930_7758d50a2b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.seltatix.indiafmradios.Audioplayer_1590605930_7758d50a2b.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.seltatix.indiafmradios.Audioplayer_1590605930_7758d50a2b.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.seltatix.indiafmradios.Audioplayer_1590605930_7758d50a2b.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // audioService keeps its value across onStop, so on a restart this can already show the
        // service's state before the new binding connects.
        updateSeekBarState();
    }

    @Override
    public void onStop() {
        // The playlist is saved unless the manager is already saving or expanding, since that copy
        // will be newer.
        super.onStop();

        if (playlistExpandable == true) {
            if (Audioplayer_1590605930_7758d50a2b_PlaylistManager.isSavingOrExpanding(this) == false) {
                // Only save if not already expanding since will be more up to date.
                savePlaylistToFile();
            }
        }

        // The cache task is cancelled before the cache service is unbound, since the task reads
        // that service through the activity.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds only after onServiceConnected. The flags are reset so onStart binds again.
        if (serviceBound) {
            // Unbinding does not stop a service that was also started with a PLAY intent. Playback
            // goes on until a STOP arrives or the list ends.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister listener for service Intent broadcasts.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Unregister listener for ringtone service Intent broadcasts.
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister listener for Playlist Manager Intent broadcasts.
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so the next lookups find the views again after a restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // The info loader is cancelled so it cannot post dialogs after destruction.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        // Cleared last. The binding itself was released in onStop, so only the reference remains
        // to drop.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position and player state on every pause.
        saveListState();

        retainingInstance = false;
    }
}
