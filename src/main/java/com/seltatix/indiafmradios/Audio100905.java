/*
 * Shows one playlist and drives playback through the bound AudioService, with downloads and cache
 * state in AudioCacheService. The playlist is either built from resource arrays in onCreate or
 * comes from Audio100905_PlaylistManager, whose broadcasts PlaylistManagerReceiver turns into a
 * new playlist that syncServicePlaylist reconciles with the service's. onStart binds both services
 * and registers three local receivers, and onStop undoes each step, so those fields are live only
 * in between. AudioServiceReceiver mirrors playback broadcasts into the controls only while the
 * service plays a matching list, and track info runs behind dialog 3 and ends in dialog 2.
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
import android.graphics.PorterDuff.Mode;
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
import com.seltatix.indiafmradios.Playlist.ExpandMode;
import com.seltatix.indiafmradios.Playlist.PlaylistExpander;
import com.seltatix.indiafmradios.Playlist.RepeatMode;
import com.seltatix.indiafmradios.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for every toolbar button and, through refreshList, the
 * item-click and context-menu listener of its PlaylistAdapter, so all row and button input arrives
 * in the methods below.
 */
public class Audio100905 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Permission request codes.
    private static final int MAKE_RINGTONE_REQUEST = 1;
    private static final int MAKE_NOTIFICATION_SOUND_REQUEST = 2;
    private static final int MAKE_ALARM_REQUEST = 3;
    /**
     * WRITE_SETTINGS_REQUEST is only an activity-result code for the system settings screen. The
     * MAKE_* values serve both as the pending code and as the runtime-permission request code, so
     * they must stay distinct from each other and from codes the superclass handles.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    // Dialog ids.
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed showDialog API. Showing DIALOG_GETTING_TRACK_INFO is what starts a
     * lookup, in onPrepareDialog, and DIALOG_TRACK_INFO is filled from the info fields each time
     * it is shown.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu groups.
    private static final int SET_AS_RINGTONE = 1;
    private static final int SET_AS_NOTIFICATION_SOUND = 2;
    private static final int SET_AS_ALARM = 3;
    private static final int SHARE = 4;
    private static final int SHOW_TRACK_INFO = 6;
    /**
     * Every entry's group is one of these, and onContextItemSelected switches on it.
     * onCreateItemContextMenu adds only SHOW_TRACK_INFO, the three SET_AS_* groups and SHARE; the
     * other groups are still handled there if a menu item carries them.
     */
    private static final int DOWNLOAD_AND_PLAY = 11;
    private static final int DOWNLOAD = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int PLAY = 14;
    private static final int PLAY_ALT = 15;
    private static final int PAUSE = 16;
    private static final int STOP = 17;
    private static final int CLEAR_RESUME = 18;
    private static final int DELETE_DOWNLOAD = 19;

    /**
     * -1 until onCreate resolves it from AppInfo.
     */
    int appNameId = -1;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Static, so one helper is shared by every instance; isParentReachable passes it this activity
     * and the string "material".
     */
    private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();

    /**
     * -1 means no request is pending. Both fields are set and cleared together.
     */
    private int pendingPermissionCode = -1;
    /**
     * Index into playlist of the track the pending sound request is for. setAsSound checks it
     * again with isValidIndex when the request finally runs, so an index no longer in the list
     * only gives an error toast.
     */
    private int pendingTrackIndex = -1;

    private static boolean firstRun = true;
    /**
     * Read from PodcastPreferences on every onStart; the play and bind intents in this class still
     * send PLAYER_TYPE 0.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and then reused for every later message.
     */
    private Toast toast = null;
    /**
     * Default tint until applyColors runs from onCreate.
     */
    private int primaryTint = 0xdfffffff;
    /**
     * Starts as a copy of primaryTint's default. applyColors recomputes it from the toolbar theme
     * whenever primaryTint changes, and it marks inactive mode icons.
     */
    private int secondaryTint = primaryTint;

    /**
     * Obtained in onCreate. onStart and onStop register and unregister the three receivers with
     * it, so onCreate must have run before either.
     */
    private LocalBroadcastManager localBroadcastManager;
    private boolean serviceBound = false;
    /**
     * serviceBound turns true only in onServiceConnected. bindRequested marks a bind already in
     * flight, so onStart does not bind a second time before the connection reports; onStop clears
     * both.
     */
    private boolean bindRequested = false;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can stay non-null after
     * onServiceDisconnected and between onStop and the next connection.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set by cacheServiceConnection and never cleared in this class. Where it is null, downloads
     * and deletes fall back to service intents, while cancelling a download and resetting progress
     * need it.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Each receiver field is non-null exactly while it is registered: onStart creates and
     * registers it, and onStop unregisters and clears it.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * With these initial values onCreateItemContextMenu adds only the info and share entries, and
     * the SET_AS_* branches in onContextItemSelected do nothing.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * Read in onCreateOptionsMenu: true pins the share entry to the action bar with its icon,
     * false removes it.
     */
    private boolean shareMenuVisible = true;

    /**
     * Refresh action whose expanded action view shows progress. It is null until
     * onCreateOptionsMenu runs with needRefreshAction set.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made while refreshMenuItem was still null; onCreateOptionsMenu
     * replays it. It is saved and restored with the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * True for expandable playlists; decides whether the options menu keeps the refresh entry.
     * Saved and restored with the instance state.
     */
    private boolean needRefreshAction;

    private boolean blinkVisible = false;
    /**
     * Final, and created together with the activity on the main thread. Lookup callbacks and the
     * error paths of onPrepareDialog post their dialog and toast work to it.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick toggles the current-time label. The flag flips after it is applied, so with
     * blinkVisible false the first tick hides the label.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override public void run() {
            // currentTimeView stays null until setCurrentTime first looks it up; until then a tick
            // changes nothing, not even blinkVisible.
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The list this screen shows. PlaylistManagerReceiver replaces it, and onServiceConnected may
     * replace it with the service's own matching instance. It is null until one is built or
     * loaded, so every use checks it.
     */
    private Playlist playlist;
    /**
     * Result of Playlist.isExpandable for this activity's resource arrays. True routes loading
     * through the manager service, enables the refresh entry and makes onStop and onRestart save
     * or refresh the playlist file.
     */
    private boolean playlistExpandable;
    /**
     * Cleared when the cache service disconnects.
     */
    private LoadTask loadTask;

    /**
     * Set in onCreate and used without a null check by playTrack, the prev and next buttons and
     * the receivers, which therefore rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    private boolean autoPlayOnStart;
    /**
     * One-shot autoplay requests from the launch. autoPlayTrack is a track index, or -1 for none.
     * Whichever of onServiceConnected and refreshList first has both a playlist and the service
     * consumes them.
     */
    private int autoPlayTrack = -1;

    // UI widgets, cached to avoid repeatedly looking them up in the view hierarchy.

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Last text passed to setTrackTitle. updatePlaybackUi and AudioServiceReceiver compare it with
     * the no_track string to decide whether a title may be replaced, and it is saved as
     * StatusText.
     */
    private String statusText;
    /**
     * Background colour taken from the toolbar swatch in onToolbarSwatchReady; the -1 no-swatch
     * value never reaches it.
     */
    private int toolbarColor;

    /**
     * State shared by the two track-info dialogs. trackInfoItem and trackInfoTask describe a
     * lookup in progress and are cleared when it ends. The info strings and trackInfoScrollY fill
     * dialog 2 in onPrepareDialog, and trackInfoReady says they are filled. Everything except the
     * task and the view is saved in onSaveInstanceState.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    boolean trackInfoReady;
    String infoName;
    String infoArtist;
    String infoTitle;
    String infoAlbum;
    String infoExtra;
    String infoUrl;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Last uri whose track-info lookup failed; isNewBadHtml compares a uri with it. Because the
     * field is volatile, a write on one thread is seen by the next read on any other.
     */
    volatile String streamMessage;

    /**
     * Called on the main thread after bindService. Here the activity first sees the service's
     * playlist, reconciles it with its own and runs any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder delivers the service through serviceRef; the checks below allow for a
            // null result.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Runs before the playlists are reconciled, so it shows the reset state whenever the
            // service does not yet hold a matching list.
            updatePlaybackUi();

            // A paused list resumes the blinking of the current-time label.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Without a local playlist yet, reconciliation and autoplay wait. refreshList runs the
            // autoplay part when a list arrives and the service is already connected.
            if (playlist != null && audioService != null) {

                // The service's list at connection time. Null or empty counts as no usable list.
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {

                    // The service already holds the same content. The service's instance is
                    // adopted so this activity and the service share one object and its current
                    // index, and the list that is playing is not replaced.
                    if (playlist.matches(p)) {
                        playlist = p;
                        audioService.startIndex = 0;
                        audioService.setPlayOnStart(false);

                        // recyclerView was set in onCreate. Repointing the adapter at the adopted
                        // instance lets the rows show the service's current index.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                }
                else {
                    // The service has no usable list (null or empty), so it gets this one, with
                    // start offset and resume cleared.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    // The same pair of writes, startIndex 0 and setPlayOnStart(false), follows
                    // every hand-over of a playlist to the service in this class.
                    audioService.setPlayOnStart(false);
                }

                // An explicit track from the launching intent takes precedence over track 0. Both
                // flags are cleared so autoplay happens once per launch. refreshList does the same
                // when the playlist arrives after the connection.
                boolean mayStart = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (mayStart) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    if (mayStart) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }

            // The icons follow the saved preferences, which take precedence over the modes of
            // either playlist.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {

        // -1 means no swatch colour, and the controls keep their background.
        if (bgColor != -1) {
            // Stored, then applied to the controls container found below.
            toolbarColor = bgColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(textColor);
    }

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Unlike the audio connection, nothing in the UI is refreshed here; the cache service
            // is only set up with its files.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            // The shared cache file becomes the current one, then entries from this activity's own
            // cache file are merged in.
            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio100905_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            loadTask = null;
        }
    };

    @Override
    public void onClick(View view) {

        if (view == null)
            return;

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // Play always hands this activity's playlist to the service first, replacing any
                // list the service was playing.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                // Plays the playlist's current index, or 0 without a playlist.
                int trackIndex = 0;

                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }

                // Each control command goes to the service as an intent carrying the service's own
                // action and aimed at its class, rather than as a direct call.
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio100905");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                // Pause and stop are sent even when the service is playing another list; only prev
                // and next check isPlayingPlaylist.
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev) {

            // While this list plays, the service moves to the previous track. Otherwise only the
            // local current index moves and the rows are redrawn.
            if (isPlayingPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(prevIntent);
            }
            else if (playlist != null) {
                // Only the local index moves. The next tap on play starts that index, because play
                // reads getCurrentIndex.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {

            if (isPlayingPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else if (playlist != null) {
                playlist.next(AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {

            // currentShuffleMode reads the saved preference first, so the toggle flips the last
            // saved choice rather than the service's mode.
            Playlist.ShuffleMode mode = currentShuffleMode();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                // The toast text reports the new state.
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

            }
            else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {

            Playlist.RepeatMode mode = currentRepeatMode();

            // Each tap moves OFF → ONE_TRACK → ALL_TRACKS → OFF.
            switch (mode) {
            case OFF:
                setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Entry point for every set-as-sound path. It is reached only after write-settings and storage
     * access were both granted.
     */
    private void setAsSound(int position, int useAs) {

        // useAs must be RingtoneManager TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, because
        // typeLabel throws IllegalArgumentException for anything else. Live streams are refused. A
        // ringtone also needs telephony, while notification and alarm sounds do not. The work
        // itself is handed to SetRingtoneService.
        if (isStorageMounted()) {
            if (playlist != null) {

                AudioItem audioItem = null;

                // An out-of-range position leaves audioItem null and ends in the
                // could-not-get-item toast.
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null) {

                    if (audioItem.type.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream, typeLabel(useAs));
                        Toast.makeText(Audio100905.this, msg, Toast.LENGTH_LONG).show();
                    }

                    else if (hasTelephony() || useAs != RingtoneManager.TYPE_RINGTONE) {

                        // The work runs in SetRingtoneService. Its RINGTONE_SET and ERROR
                        // broadcasts reach SetRingtoneReceiver, which returns on both.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_TYPE", useAs);
                        startService(intent);
                    }

                    else {
                        Toast.makeText(Audio100905.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(Audio100905.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Audio100905.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        else {
            // typeLabel runs before the toast, so an invalid useAs throws here as well.
            String msg = getString(R.string.unable_to_set_no_external_storage, typeLabel(useAs));
            Toast.makeText(Audio100905.this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the manager service to load Audio100905_playlist.json, passing the maximum age in
     * milliseconds. PlaylistManagerReceiver adopts the list on PLAYLIST_LOADED and rebuilds it
     * with expandPlaylist on PLAYLIST_NOT_LOADED. Callers pass one day, or 0 when a track-info
     * dialog is being restored.
     */
    private void startLoadService(long maxAgeMilllisecs) {
    
        Intent intent = new Intent("com.seltatix.indiafmradios.Audio100905.PlaylistManager.action.LOAD", null,
                this, Audio100905_PlaylistManager.class);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", "Audio100905_playlist.json");
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilllisecs);
    
        startService(intent);
    }

    /**
     * Called from the stream lookup's finish listener. The dialog work is posted to handler, which
     * is created with the activity, so it runs on the main thread. Task and item are cleared first
     * so onSaveInstanceState no longer saves a finished lookup.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {

        trackInfoTask = null;
        trackInfoItem = null;

        if (handler == null)  {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {

                // removeDialog, unlike dismiss, drops the managed dialog, so the next showDialog
                // of this id builds it again through onCreateDialog.
                removeDialog(DIALOG_GETTING_TRACK_INFO);

                // TrackInfo.empty() is compared by reference. Passing it, as done for a uri
                // remembered in streamMessage, shows only the item's own fields.
                if (info != null && info != TrackInfo.empty()) {

                    String os = System.getProperty("line.separator");

                    String track = "";

                    // getSongTitle is used without a null check, so it must return a string.
                    if (info.getSongTitle().length() > 0) {
                        track = info.getSongTitle();
                    }

                    // Example: item title "Radio" and stream title "Song" give "Radio", two line
                    // separators, then "Song". With no stream title only the item title shows.
                    if (track.length() > 0) {
                        track = item.title + os + os + track;
                    }
                    else {
                        track = item.title;
                    }

                    infoName = track;

                    // A nonzero status counts as online.
                    String metadata = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + os
                        + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + os
                        + getString(R.string.metadata_peak_listeners, info.peakListeners) + os
                        + getString(R.string.metadata_max_listeners, info.maxListeners) + os
                        + getString(R.string.metadata_bitrate, info.bitrate);

                    // Five lines built from format strings: status, current and unique listeners,
                    // peak listeners, maximum listeners and bitrate.
                    infoExtra = metadata;
                }
                else {
                    infoName = item.title;
                    infoExtra = "";
                }

                // No artist, album or year is set for streams, so onPrepareDialog hides those
                // sections.
                infoTitle = "";
                infoArtist = "";
                infoAlbum = "";
                // The item's description fills the last dialog section, the one onPrepareDialog
                // drives from infoUrl.
                infoUrl = item.description;
                // Every new result starts the dialog scrolled to the top.
                trackInfoScrollY = 0;
                trackInfoReady = true;

                // Showing dialog 2 runs onPrepareDialog, which reads the fields written above.
                // trackInfoReady must already be true, or the sections are left as they were.
                showDialog(DIALOG_TRACK_INFO);
                isNewBadHtml(item.uri);
            }
        });
    }

    /**
     * True for a non-null uri that differs from the last failed one. Example: with streamMessage
     * holding "x", uri "x" gives false and uri "y" gives true, so only "y" is queried again.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(streamMessage);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Return from the system write-settings screen. The pending request stored by
        // requestWriteSettings goes on to the storage-permission step only if access was granted,
        // and is dropped otherwise.
        if (requestCode == WRITE_SETTINGS_REQUEST) {

            // Checked again here, because returning from the settings screen does not by itself
            // mean access was granted.
            if (canWriteSettings()) {

                if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                    // Both parts must still be set. A request already dropped by a negative button
                    // or a cancel is not resumed.
                    handleStoragePermission(pendingPermissionCode, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // super is called for every request code, this one included.
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Asks for write-settings access in a confirm dialog. OK opens the system screen for this
     * package and returns to onActivityResult with WRITE_SETTINGS_REQUEST.
     */
    private void requestWriteSettings(int code, int trackIndex) {

        // The pending request is stored before asking because the answer arrives later in
        // onActivityResult. The negative button or a cancel drops it.
        pendingPermissionCode = code;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener confirm = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {

                case DialogInterface.BUTTON_POSITIVE:
                    // This screen exists from API 23, the same level from which canWriteSettings
                    // asks the system instead of returning true.
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    // The package uri must name this app, so the screen opens on its own entry.
                    intent.setData(Uri.parse("package:com.seltatix.indiafmradios"));
                    startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        };

        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);

        // showConfirmDialog sends both buttons to confirm, and the switch on which tells them
        // apart. Back or a touch outside reaches cancel.
        showConfirmDialog(message, confirm, cancel);
    }

    /**
     * Storage-permission step of setting a sound, reached after write-settings access. The pending
     * code and track are kept for onRequestPermissionsResult, and the MAKE_* code doubles as the
     * permission request code. With the permission already granted, the sound is set at once and
     * the pending state cleared.
     */
    private void handleStoragePermission(int code, int trackIndex) {

        pendingPermissionCode = code;
        pendingTrackIndex = trackIndex;

        // Only the storage permission is checked here; every caller confirmed write-settings
        // access before.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            // Show the rationale dialog first if the user denied the permission before; otherwise request it directly.

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener confirm = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {

                        case DialogInterface.BUTTON_POSITIVE:
                            // Reads pendingPermissionCode when the button is pressed rather than
                            // the code argument. Both hold the same value unless another request
                            // has started in the meantime.
                            requestStoragePermission(pendingPermissionCode);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message, confirm, cancel);
            }

            else {
                // With no rationale to show, the system dialog is requested at once, and its
                // answer arrives in onRequestPermissionsResult.
                requestStoragePermission(code);
            }
        }
        else {
            // The permission is already granted, so the sound is set at once. An unknown code does
            // nothing but still clears the pending state below.
            switch (code) {
            case MAKE_RINGTONE_REQUEST:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case MAKE_NOTIFICATION_SOUND_REQUEST:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case MAKE_ALARM_REQUEST:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }

            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Sets the shuffle indicator's drawable and tint. SEQUENTIAL and unknown modes get the shuffle
     * drawable with the secondary tint. SHUFFLE keeps whatever drawable is set and only takes
     * primaryTint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode newMode) {

        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {

            int color;

            // An active mode is tinted with primaryTint and an inactive one with secondaryTint.
            switch (newMode) {

            case SEQUENTIAL:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = secondaryTint;
                break;

            case SHUFFLE:
                color = primaryTint;
                break;

            default:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)); 
                imageButton.setColorFilter(secondaryTint, Mode.SRC_IN);
                return;
            }

            imageButton.setColorFilter(color, Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this activity's playlist and to the service's, repaints the icon, saves
     * the mode and shows an optional toast. Menu callers pass null and get no toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode newMode, String toastMsg) {

        if (playlist != null) {
            playlist.shuffleMode = newMode;

            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                // shuffle() runs each time SHUFFLE is chosen, even when shuffle was already on.
                playlist.shuffle();
            }
        }

        Playlist p = null;

        // The service's playlist is read on its own, because it can be a different object from the
        // local one even when their content matches.
        if (audioService != null) {
            p = audioService.getPlaylist();
        }

        // A service list that isIdentical to this one was already shuffled above and is not
        // shuffled again. A different list, or one held only by the service, is shuffled here.
        if (p != null) {
            p.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!p.matches(playlist)) {
                        p.shuffle();
                    }
                }
                else {
                    p.shuffle();
                }
            }
        }

        // The icon follows newMode directly, not the saved value.
        updateShuffleIcon(newMode);

        SharedPreferences.Editor editor = null;

        SharedPreferences prefs = prefs();
        if (prefs != null) {
            editor = prefs.edit();
        }

        if (editor != null) {

            // Saved as the enum name and read back with valueOf, so the constants must keep their
            // names.
            String shuffleSaveText = newMode.name();
            editor.putString(PLAYLIST_MODE, shuffleSaveText);
            // commit writes synchronously on the calling thread, and the next currentShuffleMode
            // call reads this value.
            editor.commit();
        }

        // Null or empty messages are skipped here and again inside showToast.
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Sets the repeat indicator's drawable and tint. ONE_TRACK uses the repeat-one drawable. OFF
     * and ALL_TRACKS share the plain one and differ in tint: secondary for OFF, primary for
     * ALL_TRACKS.
     */
    private void updateRepeatIcon(Playlist.RepeatMode newMode) {

        int color = primaryTint;
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {

            switch (newMode) {

            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = secondaryTint;
                break;

            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = primaryTint;
                break;

            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(Audio100905.this, R.attr.colorPrimary));
                color = primaryTint;
                break;

            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(secondaryTint, Mode.SRC_IN);
                return;
            }

            imageView.setColorFilter(color, Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, the service takes the mode through setRepeatMode rather than through its
     * playlist, and nothing is reordered. The mode name is saved under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMsg) {

        if (audioService != null) {
            // The service may not be connected yet; the local playlist is updated either way.
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIcon(newMode);
        SharedPreferences.Editor editor = null;

        SharedPreferences prefs = prefs();
        if (prefs != null) {
            editor = prefs.edit();
        }

        if (editor != null) {
            // Saved by enum name and read back by savedRepeatMode with valueOf.
            editor.putString(REPEAT_MODE, newMode.name());
            editor.commit();
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Both icons follow currentShuffleMode and currentRepeatMode, which means the saved
     * preferences whenever they are available.
     */
    private void updateModeIcons() {
        updateShuffleIcon(currentShuffleMode());
        updateRepeatIcon(currentRepeatMode());
    }

    /**
     * Builds and shows a two-button dialog that is not kept anywhere. OK and Cancel share
     * confirmListener and are told apart by the which argument; back or a touch outside goes to
     * cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener,
            DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(Audio100905.this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, confirmListener)
            .setNegativeButton(android.R.string.cancel, confirmListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Tints the toolbar controls. Example: textColor -1 with no toolbar_theme attribute keeps the
     * previous primaryTint, and secondaryTint then equals it, because a result of 0 from
     * resolveResourceId skips both theme lookups.
     */
    private void applyColors(int textColor) {

        // -1 takes the primary text colour from the toolbar theme and keeps the previous
        // primaryTint when there is no toolbar theme. The secondary tint is derived from the
        // primary one.
        if (textColor == -1) {

            // 0 means the toolbar_theme attribute is not set.
            int toolbar_theme_id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbar_theme_id != 0)
                primaryTint = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbar_theme_id));
        }
        else {
            primaryTint = textColor;
        }

        secondaryTint = primaryTint;
        int toolbar_theme_id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbar_theme_id != 0)
            secondaryTint = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbar_theme_id), primaryTint);

        // Play, pause, the title, both time labels and the skip buttons take primaryTint.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryTint, Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryTint, Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryTint, Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryTint, Mode.SRC_IN);
        }

        // The shuffle and repeat indicators get the secondary tint until updateModeIcons recolours
        // them.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryTint, Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryTint, Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {

            // One Toast is reused so repeated taps replace its text instead of queueing several
            // toasts.
            if (toast == null) {
                // Created once with empty text; setText below replaces it before each show.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Like setCurrentTime and setTrackTitle, looks the view up on first use and caches it. When
     * the layout lacks the view, the call does nothing.
     */
    private void setTotalTime(String timeText) {

        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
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

    private void setTrackTitle(String trackName) {

        // Stored even when the view is missing, so saved state and the placeholder comparisons
        // still see it.
        statusText = trackName;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(trackName);
        }
    }

    /**
     * Updates the seek bar and time label from the service, then reposts itself every 1000 ms
     * while the service is playing. A position of -1 shows as 0:00.
     */
    private void updateProgress() {

        if (audioService == null)
            return;

        if (seekBar != null) {

            // getPosition uses the same unit as getDuration, which updatePlaybackUi set as the
            // seek bar maximum.
            int progress = audioService.getPosition();

            if (progress != -1) {
                seekBar.setProgress(progress);

                String timeText = TimeFormatter.format(progress);
                setCurrentTime(timeText);
            }
            else {
                // -1 is passed on unchanged; ProgressBar clamps progress into its range, so the
                // bar shows 0.
                seekBar.setProgress(progress);

                String timeText = "0:00";
                setCurrentTime(timeText);
            }

            if (audioService.isPlaying()) {
                int millisecs = 1000;
                // Posted on the seek bar, so each tick schedules the next only while the service
                // still plays. A Playing broadcast restarts the loop through updatePlaybackUi.
                seekBar.postDelayed(progressRunnable, millisecs);
            }
        }
    }

    /**
     * One shared runnable, posted by both updateProgress and updatePlaybackUi.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override public void run() {
            updateProgress();
        }
    };

    /**
     * Selects index in the local playlist, hands that playlist to the service and asks it to play
     * the index. Example: index 3 when the adapter has no item 3 only moves the playlist's current
     * index and plays nothing.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            // The index is recorded even when the method returns early below.
            playlist.setCurrentIndex(index);
        }

        // recyclerView is used unchecked, so playTrack must not run before onCreate.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;

        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }

        // Nothing is played when the adapter has no item at this index or the service is not
        // connected yet.
        if (audioItem == null)
            return;

        if (audioService == null)
            return;

        // Set the list in the service.

        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setPlayOnStart(false);

        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", index);
        // The play intent also serves as the bind intent below.
        startService(playIntent);

        // Clearing titleView makes updatePlaybackUi, here or in onServiceConnected, replace the
        // title with the service's now-playing text. It refreshes the title whenever titleView is
        // null.
        titleView = null;

        // Without a binding yet, binding makes onServiceConnected refresh the UI once the service
        // is available.
        if (!serviceBound) {
            bindRequested = true;
            // Binding delivers onServiceConnected, which also runs a pending autoplay if the flags
            // are still set.
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            // Already bound, so the controls are refreshed at once.
            updatePlaybackUi();
        }
    }

    /**
     * Scrolls to the row saved by saveListPosition under listIndex, or 0 when nothing was saved.
     * It is called from refreshList, so every new or reloaded list returns to that row.
     */
    private void restoreListPosition() {

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        
        if (prefs != null) {

            // Defaults to the first row.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Called from onPause and before a manual refresh.
     */
    private void saveListPosition() {

        if (layoutManager != null) {

            // First fully visible row. It is saved in the activity's own preferences, apart from
            // the mode preferences in prefs().
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 comes back when no row is fully visible, for example in an empty list.
            if (listIndex == -1)
                // no completely visible items
                listIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {

                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // The player state is stored by enum name next to the current index.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void updatePlayControls(boolean audioServicePlaying) {

        // Pause shows only while the service plays this activity's playlist, and play shows in
        // every other case, so exactly one of the two buttons is visible.
        boolean playMode = audioServicePlaying && isPlayingPlaylist();

        // Looked up lazily and cached.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playMode) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playMode) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds the toolbar controls from the service. While the service plays this list it sets up
     * the seek bar, times, title, buttons and the progress loop. Otherwise everything is reset to
     * 0:00 with the no_track title, and the rows are redrawn.
     */
    private void updatePlaybackUi() {

        // Looked up on every call because onStop clears seekBar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {

            // The controls are live only while the service plays a list matching this one.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                // Without a prepared track the seek bar is enabled but stays at 0.
                if (audioService.hasTrack()) {

                    // Duration becomes the seek bar's maximum, so progress values and seekTo share
                    // one unit with getPosition.
                    int maxProgress = audioService.getDuration();
                    seekBar.setMax(maxProgress);

                    // The title is taken from the service only when none is shown yet or it shows
                    // the placeholder. A text set by a broadcast, such as an error message, is
                    // kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }

                    int progress = audioService.getPosition();

                    if (progress != -1) {
                        seekBar.setProgress(progress);

                        String timeText = TimeFormatter.format(progress);
                        setCurrentTime(timeText);
                    }
                    else {
                        // -1 from the service shows as 0 and 0:00.
                        seekBar.setProgress(0);

                        String timeText = "0:00";
                        setCurrentTime(timeText);
                    }

                    // Read again for the total-time label; -1 shows as 0:00.
                    maxProgress = audioService.getDuration();
                    String timeText;
                    if (maxProgress != -1) {
                        timeText = TimeFormatter.format(maxProgress);
                    }
                    else {
                        timeText = "0:00";
                    }

                    setTotalTime(timeText);

                    // Starts the once-per-second progress loop while playing.
                    if (audioService.isPlaying()) {
                        int millisecs = 1000;
                        seekBar.postDelayed(progressRunnable, millisecs);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on every call.
                final SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser is false for setProgress calls made by this class, so only
                        // dragging seeks.
                        if (fromUser) {
                            if (audioService != null) {

                                // Dragging seeks only while this activity's list is the one
                                // playing. Otherwise only the time label follows the thumb.
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                String timeText = TimeFormatter.format(progress);
                                setCurrentTime(timeText);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                };

                seekBar.setOnSeekBarChangeListener(listener);

                // audioService is non-null here, as the branch above checked.
                updatePlayControls(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                // false shows play and hides pause.
                updatePlayControls(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                // Ends any pause blink and leaves the time label visible.
                resetBlink();

                // The rows are redrawn to match the reset controls.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private String typeLabel(int type) {

        // Label for the sound type, used in messages.

        String typeName = "";

        // Any other value throws IllegalArgumentException.
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            typeName = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeName = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            typeName = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int listIndex) {

        // No menu before a playlist exists.
        if (playlist == null)
            return;

        // Every entry's item id is listIndex, which onContextItemSelected reads back as the track
        // index. Invalid indexes get no menu.
        if (playlist.isValidIndex(listIndex)) {

            AudioItem item = playlist.getItem(listIndex);

            if (item != null) {
                // The header is the item's title, and the info entry is added only when the item
                // exists.
                menu.setHeaderTitle(item.title);
                menu.add(SHOW_TRACK_INFO, listIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices with telephony, matching the check in
            // setAsSound.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(SET_AS_RINGTONE, listIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(SET_AS_NOTIFICATION_SOUND, listIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(SET_AS_ALARM, listIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(SHARE, listIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(int listIndex) {

        if (listIndex < 0)
            return;

        playTrack(listIndex);

        eventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio100905");
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        // The context menu items carry the track's list index as their item id.

        final int itemId = menuItem.getItemId();

        // -1 is not a track index, so such items go to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        Intent intent;
        // The group picks the action. Every case that breaks returns true below, even when a check
        // stopped it from doing anything.
        final int group = menuItem.getGroupId();

        switch (group) {

        case SHOW_TRACK_INFO:
            if (playlist != null) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    trackInfoItem = item;
                    // onPrepareDialog for this id reads trackInfoItem and starts the lookup.
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;

        case SET_AS_RINGTONE:
            // The flag is checked again here, so an entry from a menu built while enabled does
            // nothing once disabled.
            if (ringtoneMenuEnabled) {

                // Write-settings access comes first. Without it, requestWriteSettings stores the
                // request and onActivityResult resumes it.
                if (canWriteSettings()) {
                    handleStoragePermission(MAKE_RINGTONE_REQUEST, itemId);
                }
                else {
                    requestWriteSettings(MAKE_RINGTONE_REQUEST, itemId);
                }
            }
            break;

        case SET_AS_NOTIFICATION_SOUND:
            if (notificationMenuEnabled) {

                if (canWriteSettings()) {
                    handleStoragePermission(MAKE_NOTIFICATION_SOUND_REQUEST, itemId);
                }
                else {
                    requestWriteSettings(MAKE_NOTIFICATION_SOUND_REQUEST, itemId);
                }
            }
            break;

        case SET_AS_ALARM:
            if (alarmMenuEnabled) {

                if (canWriteSettings()) {
                    handleStoragePermission(MAKE_ALARM_REQUEST, itemId);
                }
                else {
                    requestWriteSettings(MAKE_ALARM_REQUEST, itemId);
                }
            }
            break;

        case PLAY:
        case PLAY_ALT:
            // PLAY and PLAY_ALT both start the chosen row at once.
            playTrack(itemId);

            eventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio100905");
            break;

        case DOWNLOAD:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                // Only downloadable, non-live items are fetched. A bound cache service is asked
                // directly; otherwise the request goes out as a service intent.
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        // The bound service gets just the uri; the intent path also sets AUTOPLAY
                        // to false.
                        audioCacheService.requestDownload(audioItem.uri);
                    }
                    else {
                        intent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;

        case DOWNLOAD_AND_PLAY:
            
            if (playlist != null) {
                
                final AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                
                    // Two PendingIntents are built. One plays the track in AudioService, and a
                    // nested one reloads the playlist file. Both are handed to the cache service
                    // with the autoplay flag. Each gets its own request code so it does not match
                    // an earlier PendingIntent and keep that one's extras.
                    final int requestCode = IdGenerator.next();
                    final Playlist p = playlist;
                    final String title = audioItem.title;

                    Intent intent2 = new Intent("com.seltatix.indiafmradios.audio.action.PLAY", null, this,
                            AudioService.class);
                    intent2.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", itemId);
                    intent2.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
                    if (p != null) {
                        intent2.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_ID", p.id);
                    }
                    intent2.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio100905_PlaylistManager.getPrefix());
                    if (title != null && !title.isEmpty()) {
                        intent2.putExtra("com.seltatix.indiafmradios.extra.TITLE", title);
                    }

                    // Load intent for the same playlist file that startLoadService names.
                    Intent loadIntent = Audio100905_PlaylistManager.createLoadIntent(this, "Audio100905_playlist.json");
                    
                    PendingIntent p2 = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                    
                    intent2.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_LOAD_INTENT", p2);

                    // pi wraps the play intent with the first generated request code.
                    PendingIntent pi = PendingIntent.getService(this, requestCode, intent2, 0);
                    if (pi != null) {

                        if (audioCacheService != null) {
                            // The bound service gets the uri and pi directly; the intent path
                            // below carries the same two values as extras.
                            audioCacheService.download(audioItem.uri, false, true, pi);
                        }
                        else {
                            intent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY", true);
                            intent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY_INTENT", pi);
                            startService(intent);
                        }
                        
                        eventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio100905");
                    }
                    else {
                        // A null PendingIntent means no download is requested, only this error.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        case CANCEL_DOWNLOAD:
            if (playlist != null) {
                // Cancelling needs the bound cache service; unlike download and delete, there is
                // no intent fallback.
                if (audioCacheService != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
            }
            break;

        case DELETE_DOWNLOAD:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    // The bound service is used first, otherwise a DELETE intent with the uri.
                    if (audioCacheService != null) {
                        audioCacheService.deleteCached(audioItem.uri);
                    }
                    else {
                        intent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
            }
            break;

        case PAUSE:

            // Pause acts only when the selected row is the current track of the list the service
            // is playing. Otherwise the selection is consumed without effect. Stop follows the
            // same rule.
            if (audioService != null && playlist != null) {
                boolean playingList = playlist.matches(audioService.getPlaylist());
                if (playingList && playlist.isCurrentIndex(itemId)) {

                    // Cleared before pausing, as at every other hand-over to the service.
                    audioService.startIndex = 0;
                    audioService.setPlayOnStart(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            break;

        case STOP:

            if (audioService != null && playlist != null) {
                boolean playingList = playlist.matches(audioService.getPlaylist());
                if (playingList && playlist.isCurrentIndex(itemId)) {

                    audioService.startIndex = 0;
                    audioService.setPlayOnStart(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            break;

        case CLEAR_RESUME:
            {
                // Set when a stored position changed and the rows need redrawing.
                boolean needInvalidate = false;

                if (audioService != null && playlist != null) {

                    boolean playingList = playlist.matches(audioService.getPlaylist());

                    // For the row that is playing, the service also seeks to 0. For any other row
                    // only the stored progress is reset, which needs the cache service.
                    if (playingList && playlist.isCurrentIndex(itemId)) {

                        audioService.startIndex = 0;
                        audioService.setPlayOnStart(false);
                        // The playing row is also rewound in the service.
                        audioService.seekTo(0);
                        needInvalidate = true;

                        if (audioCacheService != null) {
                            // Without the cache service the stored progress stays, and only the
                            // playback rewinds.
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        needInvalidate = true;
                    }

                    if (needInvalidate) {

                        // Redraw the list so the cleared position shows.

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

        case SHARE:
            if (shareMenuEnabled) {

                intent = null;

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // nowPlayingText wraps its result in listening_to.
                        String msg = nowPlayingText(audioItem);
                        if (msg.length() == 0) {
                            String app = AppInfo.getAppName(this, appNameId);
                            msg = getString(R.string.listening_to, app);
                        }

                        // A plain-text ACTION_SEND lets the user pick any app that accepts shared
                        // text.
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, msg);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;

        default:
            return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Returns "audio_event"; toLowerCase uses the default locale.
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private String nowPlayingText(AudioItem item) {

        String msg = "";

        if (item != null) {

            // Example: title "Song", album "A", artist "B" and no year give "Song (A, B)". A
            // shareable uri is appended after a space, and without a title the uri alone is used.
            // The result is always wrapped in R.string.listening_to.
            String title = item.title;

            if (title != null && title.length() > 0) {

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Example: only artist "B" and year "1999" give "Song (B, 1999)", and only a year
                // gives "Song (1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                // Append the track's uri if it is meant to be shared.

                if (item.isShareable()) {
                    // title is non-empty in this branch, so the uri is always preceded by a space.
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                msg = title;
            }
            else {
                // Without a title, a null or empty uri leaves msg empty, and the result is
                // listening_to with an empty argument.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    msg = item.uri;
                }
            }
        }

        msg = getString(R.string.listening_to, msg);

        return msg;
    }

    private void refreshList() {

        if (recyclerView == null)
            return;

        // Creates the adapter on the first call and afterwards only swaps its playlist.
        if (recyclerView.getAdapter() == null) {
            // The activity is passed three times, matching the three roles it implements.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio100905));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Runs on every refresh, so a reloaded list returns to the saved row.
        restoreListPosition();

        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {

                boolean playingList = playlist.matches(audioService.getPlaylist());

                // Autoplay runs only if the service is stopped, or paused on a different list, so
                // it never interrupts this list. autoPlayTrack is cleared even when it was not
                // played.
                if (audioService.isStopped() || (audioService.isPaused() && !playingList)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (!autoPlayOnStart)
                return;
            else {
                boolean playingList = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingList))
                    playTrack(0);
            }

            // Reached after either autoplay branch, so both requests are spent at once.
            autoPlayOnStart = false;
        }
    }

    /**
     * Keys in the prefs() file. The shuffle mode is stored under PLAYLIST_MODE.
     */
    static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * savedShuffleMode returns a value whenever the preferences file is available (default
     * SEQUENTIAL), so the playlist and service fallbacks apply only when prefs() returns null.
     */
    private Playlist.ShuffleMode currentShuffleMode() {

        // The saved mode wins; otherwise use the playlist's or the service's.

        Playlist.ShuffleMode mode = savedShuffleMode();

        // Reached only when prefs() gives null.
        if (mode == null) {

            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode currentRepeatMode() {

        // The saved mode wins; otherwise use the playlist's or the service's.

        Playlist.RepeatMode mode = savedRepeatMode();

        // As for shuffle: with preferences available the saved value, default OFF, is always used.
        if (mode == null) {

            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * A named private preferences file, read by any code that asks for the same name.
     * saveListPosition uses getPreferences instead, which is specific to this activity.
     */
    private SharedPreferences prefs() {
        return getSharedPreferences("com.seltatix.indiafmradios.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode savedShuffleMode() {

        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = prefs();
        if (prefs != null) {

            // The stored text is an enum name. valueOf throws IllegalArgumentException if it no
            // longer matches a ShuffleMode constant.
            String modeString = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }

        return mode;
    }

    /**
     * Same pattern under REPEAT_MODE, with OFF as the default; an unknown stored name throws
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode savedRepeatMode() {

        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = prefs();
        if (prefs != null) {

            String modeString = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }

        return mode;
    }

    /**
     * True when the service's playlist matches this one by Playlist.matches, even as a different
     * instance. False until both the service and a playlist exist.
     */
    private boolean isPlayingPlaylist() {

        if (audioService == null || playlist == null)
            return false;

        Playlist p = audioService.getPlaylist();
        return playlist.matches(p);
    }

    private boolean hasTelephony() {

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE reports
        // none.
        boolean hasTelephony = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return hasTelephony;
    }

    private boolean canWriteSettings() {

        // Before API 23 there is no separate write-settings permission, so this is always true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Asks the system whether this app may change system settings.
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private static boolean isStorageMounted() {
        // A read-only mount does not count, because only MEDIA_MOUNTED passes.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean cachedFileExists(String fileName) {
        // False without the cache service or a file name. Otherwise the path the cache service
        // gives for the name is checked on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Requests write access to external storage. The answer arrives in onRequestPermissionsResult
     * with this request code.
     */
    private void requestStoragePermission(int requestCode) {

        String[] permissions = new String[1];
        permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
        
        case MAKE_RINGTONE_REQUEST:
            // Only the first result is checked, as exactly one permission is requested.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // pendingTrackIndex is read before the clearing below.
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
            
        case MAKE_NOTIFICATION_SOUND_REQUEST:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
            
        case MAKE_ALARM_REQUEST:

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
            
        default:
            // Codes other than the three MAKE_* values go to the superclass.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // Pending state is cleared for every result, granted or not, including request codes this
        // class does not handle.
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    private void showRefreshAction() {

        // If the refresh menu item does not exist yet, startProgressWhenReady makes
        // onCreateOptionsMenu start the progress once it does.
        boolean needStartProgress = refreshMenuItem == null;
        
        if (refreshMenuItem != null) {
            // Expanding the action view is how progress shows on the refresh item.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }

        startProgressWhenReady = needStartProgress;
    }

    private void hideRefreshAction() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Also drops any deferred start, so a later onCreateOptionsMenu shows no progress.
        startProgressWhenReady = false;
    }

    private void expandPlaylist() {

        // Gives the manager a playlist built from this activity's path and modes, then asks it to
        // fill the list from the resource arrays and save the result. The refresh progress stays
        // on until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        Intent intent = new Intent("com.seltatix.indiafmradios.Audio100905.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio100905_PlaylistManager.class);

        // The expander only describes the list; the manager fills it from the resource arrays
        // passed below.
        PlaylistExpander expander = new PlaylistExpander(this);

        // Same id as the list onCreate builds directly.
        expander.id = "Audio100905/playlist_51";
        expander.expandMode = ExpandMode.AUTOMATIC;

        // Seeded with the saved modes; the receiver applies them again after the swap.
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.ownerClassName = getClass().getName();

        Playlist p = expander.build();

        // Published through the manager's static slot, from which PlaylistManagerReceiver later
        // takes the result with getCurrentPlaylist.
        Audio100905_PlaylistManager.setCurrentPlaylist(p);

        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio100905_track_files);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio100905_track_titles);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio100905_track_descriptions);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio100905_track_types);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", "Audio100905_playlist.json");
        // With this flag the manager also writes Audio100905_playlist.json, the file
        // startLoadService names.
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Progress starts now, or once the refresh item exists.
        showRefreshAction();
    }

    /**
     * Publishes playlist through the manager's static slot and asks the manager to write it to
     * Audio100905_playlist.json. A null playlist is published as is.
     */
    private void savePlaylistFile() {

        Intent intent = new Intent("com.seltatix.indiafmradios.Audio100905.PlaylistManager.action.SAVE", null,
                this, Audio100905_PlaylistManager.class);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", "Audio100905_playlist.json");
        
        Audio100905_PlaylistManager.setCurrentPlaylist(playlist);
                
        startService(intent);
    }

    // Hands the new playlist to the service, keeping the service's current track where possible.

    private void syncServicePlaylist(Playlist p) {

        if (audioService != null && p != null) {

            // The service's list before the hand-over.
            Playlist p2 = audioService.getPlaylist();

            if (p2 != null) {

                Playlist.checkState();

                if (p2 != p) {

                    // A list with different content is not handed over. The service keeps playing
                    // its own playlist, and p gets neither the service's index nor its state.
                    if (!p2.matches(p)) {
                        return;
                    }

                    // The service's index is trusted only while it still points at the item the
                    // service is actually playing. Otherwise that item is searched in p, first as
                    // an item and then by uri. An index of -1 leaves p's own current index
                    // unchanged.
                    int index = p2.getCurrentIndex();
                    // Example: p2's index 2 no longer holds what the service plays. The playing
                    // item is then found in p at 5 by indexOf, or by uri if that fails, and p's
                    // index becomes 5.
                    if (index == -1 || !AudioItem.areSame(p2.getItem(index), audioService.getCurrentItem())) {
                        AudioItem streamingItem = audioService.getCurrentItem();
                        if (streamingItem != null) {
                            index = p.indexOf(streamingItem);
                            if (index == -1) {
                                index = p.indexOfUrl(streamingItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index still -1 or out of range leaves p's current index as it was.
                    if (p.isValidIndex(index)) {
                        p.setCurrentIndex(index);
                    }
                }

                // The reloaded list takes the service's player state, so the state
                // saveListPosition stores with it matches the service.
                p.playerState = audioService.getState();
            }

            // Reached for the same instance, for matching content, or when the service has no
            // playlist yet.
            audioService.setPlaylist(p);
            audioService.startIndex = 0;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return. A previously expanded list is
        // expanded again, and a saved one is reloaded with a one-day max age.
        if (playlistExpandable) {
            AdHelper.reset();
    
            // Status of the last manager operation on this playlist. Any status other than
            // EXPANDED and SAVED leaves the list alone.
            PlaylistStatus status = Audio100905_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startLoadService(86400000L);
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
    public void onStart() {
        super.onStart();
        // Read on every start, though the intents in this class still send PLAYER_TYPE 0.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested prevents a second bind while the first connection is still pending. onStop
        // resets both flags.
        if (!serviceBound && !bindRequested) {
            // Set before bindService, so a second onStart cannot bind again while this one is
            // pending.
            bindRequested = true;

            Intent intent = new Intent("com.seltatix.indiafmradios.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            // The cache bind has no in-flight flag, so it is skipped only once the connection has
            // reported.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.seltatix.indiafmradios.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.seltatix.indiafmradios.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.seltatix.indiafmradios.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.seltatix.indiafmradios.broadcast.ERROR");
            // IntentFilter matching requires every category on a broadcast to be listed in the
            // filter, so DEFAULT is added for broadcasts that carry it.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                // The playback broadcasts this receiver mirrors into the controls.
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.seltatix.indiafmradios.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {

            // All five manager actions go to PlaylistManagerReceiver, which ignores
            // PLAYLIST_SAVED.
            IntentFilter intentFilter = new IntentFilter("com.seltatix.indiafmradios.Audio100905.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.seltatix.indiafmradios.Audio100905.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.seltatix.indiafmradios.Audio100905.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.seltatix.indiafmradios.Audio100905.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.seltatix.indiafmradios.Audio100905.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Runs again from onServiceConnected once the service is bound.
        updatePlaybackUi();
    }

    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper whether the parent activity can be reached.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Checks the submenu entries matching the current modes each time the menu is shown.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        SubMenu submenu;

        if (menuItem != null) {
            submenu = menuItem.getSubMenu();

            if (submenu != null) {
                Playlist.ShuffleMode mode = currentShuffleMode();

                // The submenu entry matching the current mode is checked. Repeat defaults to the
                // off entry.
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on;

                menuItem = submenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            submenu = menuItem.getSubMenu();

            if (submenu != null) {
                Playlist.RepeatMode mode = currentRepeatMode();

                int id = R.id.repeat_mode_off;

                switch (mode) {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }

                menuItem = submenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // retainingInstance stays true from here until the next onPause.
        retainingInstance = true;
        // The superclass's retained object is returned unchanged.
        Object state = super.onRetainCustomNonConfigurationInstance();

        return state;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // A lookup still in progress is saved as its item, and onCreate then treats the activity
        // as restarting.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        // The key spelling must match the one read back in onCreate.
        outState.putString("LastBad7Html", streamMessage);

        // onCreate treats a true value as restarting and loads the playlist with max age 0.
        outState.putBoolean("ShowingTrackInfo", trackInfoReady);

        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // last stored value is saved.
        if (trackInfoReady && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", infoName);
        outState.putString("TrackInfoAlbum", infoArtist);
        outState.putString("TrackInfoArtist", infoTitle);
        outState.putString("TrackInfoYear", infoAlbum);
        outState.putString("TrackInfoShoutcast", infoExtra);
        outState.putString("TrackInfoDescription", infoUrl);

        // Refresh flags and expandability. onCreate uses the saved expandability only while the
        // manager is still loading.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        int itemId = item.getItemId();

        switch (itemId) {

        case R.id.stop:
            if (audioService != null) {
                // Acts even when the service is playing another list.
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;

        case R.id.goto_current_track:
            // This entry always reports that there is no current track.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.shuffle_mode_off:
            // Menu choices pass a null toast message, so no toast appears.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            break;

        case R.id.repeat_mode_off:
            // Repeat entries count as handled only with a loaded playlist; otherwise the
            // superclass also gets them.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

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

        case R.id.refresh:
            // The scroll row is saved before rebuilding, so refreshList can restore it.
            saveListPosition();
            expandPlaylist();
            handled = true;

            eventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Refresh", "Audio100905");
            break;

        case R.id.share:

            String msg = "";

            // Prefers the service's now-playing text and shareable uri. Without a prepared service
            // it uses the playlist's current item, and failing both the app name.
            if (audioService != null && audioService.hasTrack()) {

                String track = audioService.getNowPlayingText();
                // The placeholder text is not shared. Without usable text, msg stays empty unless
                // a shareable uri is added.
                if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                    msg = getString(R.string.listening_to, track);
                }

                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null && item2.isShareable()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += item2.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {

                AudioItem item2 = playlist.getCurrentItem();
                msg = nowPlayingText(item2);
            }

            // With nothing usable found, the app name is shared instead.
            if (msg.length() == 0) {
                String app = AppInfo.getAppName(this, appNameId);
                msg = getString(R.string.listening_to, app);
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, msg);
            // Sent without a chooser.
            startActivity(intent);

            handled = true;
            break;

        default:
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem item;

        if (shareMenuVisible) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                // When shown, the share entry is pinned to the action bar with its icon; otherwise
                // it is removed.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry exists only when needRefreshAction is set. Without it refreshMenuItem
        // stays null and showRefreshAction defers.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                // Replays a progress request made before the menu existed.
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            // refreshMenuItem is cleared, so showRefreshAction defers instead of expanding an item
            // that is gone.
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        // Undoes onStart: saves the list, stops the background sync, unbinds both services and
        // unregisters all receivers.
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio100905_PlaylistManager.isSaving(this)) {
            // Saves the list on every stop unless the manager reports that it is saving.
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            // cancel(true) may interrupt doInBackground, whose loops also stop at the next
            // isCancelled check.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {

            // Both flags are reset so onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // Each receiver is nulled after unregistering so onStart registers it again.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so updatePlaybackUi looks the views up again and refreshes the title.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled before the activity goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        // Cleared before super.onDestroy, so nothing reaches the service through this activity
        // afterwards.
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        String message;

        switch (id) {

        case DIALOG_TRACK_INFO:
            // Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
            // read its scroll offset.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // Closing the dialog either way clears trackInfoReady, so the dialog is not
                    // restored after a configuration change.
                    @Override
                    public void onClick(DialogInterface d, int i) {
                        trackInfoReady = false; 
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        trackInfoReady = false; 
                    }
                })
                .create();
            break;

        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            message = getString(R.string.getting_track_info);
            progressDialog.setMessage(message);
            // Indeterminate, because the lookup reports no progress.
            progressDialog.setIndeterminate(true);
            
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface d) {
                    // Cancelling the progress dialog cancels the running lookup and forgets its
                    // item.
                    if (trackInfoTask != null) {
                        // With no running task the dialog still closes, but trackInfoItem is left
                        // as it was.
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            break;

        default:
            // Any other id is left to the superclass.
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch(id) {
        case DIALOG_TRACK_INFO:
            {
                // Each section (heading, divider line, text) is shown only when its value is
                // non-empty and hidden as a whole otherwise.
                if (trackInfoReady && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = infoName;
                        if (title != null && title.length() > 0) {
                        }
                        else {
                            // An empty or missing name falls back to the track_has_no_title
                            // string.
                            title = getString(R.string.track_has_no_title);
                        }

                        textView.setText(title);
                    }

                    // The artist section is driven by infoTitle, the album section by infoArtist
                    // and the year section by infoAlbum.
                    View itemView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if (infoTitle != null && infoTitle.length() > 0) {
                        if (itemView != null) {
                            itemView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(infoTitle);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (itemView != null) {
                            itemView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    itemView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (itemView != null) {
                            itemView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(infoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (itemView != null) {
                            itemView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    itemView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (itemView != null) {
                            itemView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(infoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (itemView != null) {
                            itemView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    itemView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    // infoExtra holds the listener and bitrate lines built in showTrackInfo.
                    if (infoExtra != null && infoExtra.length() > 0) {
                        if (itemView != null) {
                            itemView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(infoExtra);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (itemView != null) {
                            itemView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    itemView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (infoUrl != null && infoUrl.length() > 0) {
                        if (itemView != null) {
                            itemView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(infoUrl);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is restored only when the description section is shown.
                            final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {

                                // Restore the saved scroll position once the dialog is laid out.

                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // trackInfoScrollY is read when the post runs, after
                                        // layout, so a value restored in onCreate applies.
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (itemView != null) {
                            itemView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;

        case DIALOG_GETTING_TRACK_INFO:
            {
                // Copied to a final local for the callbacks created below.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live streams are queried with StreamInfoTask2 unless this uri failed before.
                    if (item.type.isLiveStream()) {

                        // stream info

                        if (isNewBadHtml(item.uri)) {
                            // Set again so onSaveInstanceState keeps the item while the task runs.
                            trackInfoItem = item;
                            // The listener remembers a failed uri in streamMessage (codes -3 and -1).
                            StreamInfoTask2.ResultListener listener = new Audio100905StreamResultListener(this, item);

                            StreamInfoTask2 task = new StreamInfoTask2(listener);
                            trackInfoTask = task;
                            // The task is kept in trackInfoTask, so cancelling dialog 3 or
                            // onDestroy can cancel it.
                            task.execute(item.uri);
                        }
                        else {
                            showTrackInfo(item, TrackInfo.empty());
                        }

                    } else {

                        // asset info or file metadata

                        trackInfoItem = item;
                        // The same listener serves asset and file lookups and opens the info
                        // dialog when either finishes.
                        TrackInfoListener listener = new Audio100905TrackMetadataListener(this, item);

                        // Assets are opened as an AssetFileDescriptor under the playlist folder,
                        // and other items are read by uri.
                        if (item.isAsset()) {

                            // Kept in trackInfoTask before the file is opened, and cleared again
                            // if opening fails.
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;

                            try {
                                String assetName = item.uri;
                                String path = playlist != null ? playlist.folder : null;
                                String fileName;
                                // Example: folder "music" and uri "a.mp3" open "music/a.mp3". A
                                // null or empty folder opens the uri as is.
                                if (path != null && !"".equals(path)) {
                                    fileName = path + "/" + assetName;
                                }
                                else {
                                    fileName = assetName;
                                }

                                // openFd throws for a missing asset, and also for one stored
                                // compressed in the package.
                                AssetFileDescriptor afd = getAssets().openFd(fileName);

                                task.execute(afd);
                            } catch (IOException e) {
                                // The stack trace goes to the log; the user sees the toast posted
                                // below.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                // A failed open remembers the uri in streamMessage, and the error is
                                // reported on the main thread.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            // Remembered in streamMessage, which isNewBadHtml
                                            // compares against.
                                            streamMessage = item.uri;
                                            String t = getString(R.string.error_getting_track_info);
                                            Toast.makeText(Audio100905.this, t, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Non-asset items are read by uri with the same listener.
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else {
                    // With no item to look up, the progress dialog is dismissed with an error.
                    if (handler != null) {
                        // Posted, so the dialog being prepared is removed after it has been shown.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                String t = getString(R.string.error_getting_track_info);
                                Toast.makeText(Audio100905.this, t, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
            break;

        default:
            break;
        }
    }

    /**
     * Registered for RINGTONE_SET and ERROR from SetRingtoneService; both actions return without
     * changing anything.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }

            else if ("com.seltatix.indiafmradios.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * Turns manager broadcasts into playlist changes. A loaded or expanded list replaces playlist
     * and is reconciled with the service, a failed load triggers expansion, and an expand error
     * hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.seltatix.indiafmradios.Audio100905.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before playlist is replaced below, because after the swap isSame would
                // compare the service against the new list. A service that holds no playlist yet
                // also counts as playing this list, so it receives the loaded list at the end.
                boolean isPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Both modes are read before the swap so the loaded file's own modes cannot
                // replace the user's choice. currentRepeatMode and currentShuffleMode fall back to
                // the playlist's modes only when no preferences are available.
                RepeatMode oldRepeatMode = currentRepeatMode();
                ShuffleMode oldShuffleMode = currentShuffleMode();

                // The manager's static slot, the same one expandPlaylist and savePlaylistFile
                // write.
                final Playlist p = Audio100905_PlaylistManager.getCurrentPlaylist();
                if (p != null) {

                    playlist = p;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // syncServicePlaylist may already hand the list over. The isPlaying step below
                    // does so again, based on the state before the swap.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateModeIcons();
                    // Written straight back to the file, now with the preserved modes.
                    savePlaylistFile();

                    // Decided from the state before the swap, so a service that held the old list,
                    // or none, is moved to the new one.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Runs after the hand-over, so the controls see the new list as the playing
                    // one.
                    updatePlaybackUi();

                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }

            else if ("com.seltatix.indiafmradios.Audio100905.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is built again from the resource
                // arrays.
                expandPlaylist();
            }

            else if ("com.seltatix.indiafmradios.Audio100905.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same order as for PLAYLIST_LOADED: decide whether the service follows this list
                // before playlist points at the expanded one.
                boolean isPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                RepeatMode oldRepeatMode = currentRepeatMode();
                ShuffleMode oldShuffleMode = currentShuffleMode();

                final Playlist p = Audio100905_PlaylistManager.getCurrentPlaylist();
                if (p != null) {

                    // Unlike a load, an expansion is not saved here; the expand request itself
                    // asked the manager to save.
                    playlist = p;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateModeIcons();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Hidden whether or not a playlist came back.
                hideRefreshAction();
            }

            else if ("com.seltatix.indiafmradios.Audio100905.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }

            else if ("com.seltatix.indiafmradios.Audio100905.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The name of the failed operation's PlaylistStatus.
                String status = intent.getStringExtra("com.seltatix.indiafmradios.PlaylistManager.extra.STATUS");

                if (status != null) {

                    // valueOf throws for an unknown status name. Only ERROR_EXPANDING changes the
                    // UI, by hiding the refresh progress.
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);

                    switch (ps) {

                    case ERROR_EXPANDING:
                        hideRefreshAction();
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
     * Mirrors AudioService broadcasts into the toolbar controls and the list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Broadcasts about another playlist are ignored, so this screen mirrors only its own
            // list.
            if (!isPlayingPlaylist())
                return;

            if ("com.seltatix.indiafmradios.broadcast.STATE_CHANGED".equals(action)) {

                String os = intent.getStringExtra("com.seltatix.indiafmradios.extra.STATE");
                intent.getIntExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);

                // valueOf throws for a null or unknown state name.
                PlaybackState playerState = PlaybackState.valueOf(os);

                // Each known state sets the buttons; an unknown state only leads to the row redraw
                // below.
                switch (playerState) {

                case Playing:
                    updatePlaybackUi();
                    // updatePlaybackUi already sets the buttons, and this call then forces pause
                    // visible.
                    updatePlayControls(true);
                    resetBlink();
                    break;

                case Paused:
                    // While paused the current-time label blinks. Playing, preparing and stopped
                    // end the blinking through resetBlink.
                    updatePlayControls(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;

                case Preparing:
                    if (audioService != null) {
                        // The new title is shown as soon as preparing starts.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayControls(true);
                    resetBlink();

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;

                case Stopped:
                    if (seekBar == null) {
                        // Looked up again because onStop cleared the cached seek bar.
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updatePlayControls(false);
                    resetBlink();

                    // The placeholder is kept, and any other title is cleared after a stop.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                default:
                    break;
                }

                // Redraw the list rows to show the new state.

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    // Rows are redrawn after every state change, unknown ones included.
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.seltatix.indiafmradios.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.seltatix.indiafmradios.extra.SEEK_POSITION", 0);
                    // SEEK_POSITION defaults to 0 when absent.
                    seekBar.setProgress(pos);

                    String timeText = TimeFormatter.format(pos);
                    setCurrentTime(timeText);
                }
            }

            else if ("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String os = intent.getStringExtra("com.seltatix.indiafmradios.extra.NOW_PLAYING_TEXT");

                // An empty text shows the no-track placeholder. After a stop, any other text
                // becomes an empty title unless the placeholder is already showing.
                if (os == null || os.length() == 0) {
                    os = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        os = "";
                    }
                }

                // setTrackTitle also stores the text in statusText.
                setTrackTitle(os);
            }

            else if ("com.seltatix.indiafmradios.broadcast.TRACK_CHANGED".equals(action)) {
            }

            else if ("com.seltatix.indiafmradios.broadcast.ERROR".equals(action)) {
                String messageText = intent.getStringExtra("com.seltatix.indiafmradios.extra.ERROR_MESSAGE");
                if (messageText != null) {
                    setTrackTitle(messageText);
                }
            }
        }
    }

    private void resetBlink() {
        // Stops blinking and leaves the label visible. blinkVisible keeps its value.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Checks in the background whether cached playlist items are still present and updates their states.

    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute, because doInBackground dereferences it at once.
         */
        Audio100905 audio;

        @Override
        protected final Object doInBackground(Object[] params) {

            // Returns true when any cache entry changed, so onPostExecute redraws the list unless
            // the task was cancelled. The loops stop early on cancellation.
            boolean needUpdate = false;
            Playlist p = audio.playlist;

            // Without a cache service nothing is checked, and the result is false.
            if (p != null && audio.audioCacheService != null) {

                // Connection and Wi-Fi are sampled once per run.
                boolean hasConnection = NetworkState.isConnected();
                boolean wifi = NetworkState.isWifi();
                if (audio.audioService != null) {

                    // Computed once per run.
                    boolean audioPlaying = audio.playlist.matches(audio.audioService.getPlaylist());
                    // When this list is not the one playing, every item is matched against
                    // AudioItem.empty().
                    AudioItem streamingItem = audioPlaying ? audio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = audio.playlist.size();

                    // Stops early once cancelled.
                    for (int position = 0; position < count && !isCancelled(); position++) {

                        AudioItem item1 = audio.playlist.getItem(position);
                        if (item1 != null) {
                            String uri = item1.uri;
                            boolean isStreamingItem = item1.isSameAs(streamingItem);
                            // Items without a cache entry skip the reconciliation, but the playing
                            // item is still marked below.
                            if (audio.audioCacheService.hasItem(uri)) {
                                CacheItem ci = audio.audioCacheService.getCacheItem(uri);
                                // A downloaded flag is cleared when there is no connection or the
                                // cached file is gone. An entry in DOWNLOADED state without the
                                // flag gets it back if connected with the file present, and drops
                                // to NONE otherwise.
                                if (ci.downloaded) {
                                    // Example: a downloaded entry while offline loses its flag
                                    // even though its file exists.
                                    if (!(hasConnection && audio.cachedFileExists(ci.fileName))) {
                                        audio.audioCacheService.setItemFlag(uri, false);
                                        needUpdate = true;
                                    }
                                }
                                else if (ci.state == CacheState.DOWNLOADED) {
                                    if (hasConnection && audio.cachedFileExists(ci.fileName)) {
                                        audio.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        audio.audioCacheService.setItemStatus(uri, CacheState.NONE);
                                    }
                                    needUpdate = true;
                                }

                                CacheState s2 = ci.state;

                                // Only on Wi-Fi are QUEUED entries requested again, and only for
                                // downloadable, non-live items. Otherwise, entries still marked
                                // PLAYING or STREAMING that are not the item the service plays
                                // from this list become STOPPED.
                                if (!wifi || s2 != CacheState.QUEUED) {
                                    if (s2 == CacheState.PLAYING || s2 == CacheState.STREAMING) {
                                        if (!audioPlaying || !isStreamingItem) {
                                            audio.audioCacheService.setItemStatus(uri, CacheState.STOPPED);
                                            needUpdate = true;
                                        }
                                    }
                                }
                                else if (item1.isDownloadable()) {
                                    if (!item1.type.isLiveStream()) {
                                        // Requested again with the uri alone, as DOWNLOAD in
                                        // onContextItemSelected does with a bound service.
                                        audio.audioCacheService.requestDownload(item1.uri);
                                    }
                                }
                            }

                            // The item the service is playing is marked STREAMING or PLAYING, or
                            // PAUSED. In other service states its entry is left alone.
                            if (audioPlaying && isStreamingItem) {
                                CacheState s2;

                                // STREAMING when the service reports streaming, PLAYING otherwise.
                                if (audio.audioService.isPlaying()) {
                                    s2 = audio.audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING;
                                    audio.audioCacheService.setItemStatus(uri, s2);
                                    needUpdate = true;
                                }
                                else if (audio.audioService.isPaused()) {
                                    s2 = CacheState.PAUSED;
                                    audio.audioCacheService.setItemStatus(uri, s2);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                }
                else {

                    // Without the audio service only the downloaded flags and DOWNLOADED states
                    // are reconciled.
                    int count = audio.playlist.size();
                    // Same checks as the downloaded-flag part above.
                    for (int position = 0; position < count && !isCancelled(); position++) {

                        AudioItem item1 = audio.playlist.getItem(position);
                        if (item1 != null) {
                            String uri = item1.uri;
                            if (audio.audioCacheService.hasItem(uri)) {
                                CacheItem ci = audio.audioCacheService.getCacheItem(uri);
                                if (ci.downloaded) {
                                    if (!(hasConnection && audio.cachedFileExists(ci.fileName))) {
                                        audio.audioCacheService.setItemFlag(uri, false);
                                        needUpdate = true;
                                    }
                                }
                                else if (ci.state == CacheState.DOWNLOADED) {
                                    if (hasConnection && audio.cachedFileExists(ci.fileName)) {
                                        audio.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        audio.audioCacheService.setItemStatus(uri, CacheState.NONE);
                                    }
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (audio.playlist != null) {
                AudioCacheService service = audio.audioCacheService;
            }

            // Autoboxed to Boolean, which onPostExecute casts back.
            return needUpdate;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean.
            Boolean needUpdate = (Boolean)result;

            // A cancelled task does not redraw.
            if (!isCancelled()) {

                if (needUpdate) {
                    if (audio.recyclerView != null) {
                        RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio100905_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        int layoutId = R.string.Audio100905_activity_title;
        setToolbarTitle(layoutId);

        // music_controls first names this ViewStub. After inflate the stub leaves the hierarchy,
        // and onToolbarSwatchReady later looks the same id up as a LinearLayout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);  // use the id from the layout file
            View toolbarControls = stub.inflate();
            // Without controls, the remaining stub is hidden.
            if (toolbarControls == null) {
                // No music controls.
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Every toolbar button routes to onClick.
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton b = (ImageButton) findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its rows.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            // Resolved once; the share paths use it for the app-name fallback.
            appNameId = AppInfo.getAppNameId(this);
        }

        // Set when a track-info dialog or a pending lookup is being restored. It selects max age 0
        // for the load below.
        boolean isRestarting = false;

        if (savedInstanceState != null) {

            trackInfoReady = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Starts from whether dialog 2 was showing.
            isRestarting = trackInfoReady;
            streamMessage = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                isRestarting = true;
            }

            infoName = savedInstanceState.getString("TrackInfoTitle");
            infoArtist = savedInstanceState.getString("TrackInfoAlbum");
            infoTitle = savedInstanceState.getString("TrackInfoArtist");
            infoAlbum = savedInstanceState.getString("TrackInfoYear");
            infoExtra = savedInstanceState.getString("TrackInfoShoutcast");
            infoUrl = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0, because the scroll offset is saved only while the dialog was filled.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Shown at once; updatePlaybackUi may replace it once the service state is known.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            // Taken from the saved state and recomputed below unless the manager is still loading.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        boolean autoResume = false;

        if (intent != null) {

            // -1 means no particular track was requested.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            autoResume = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay happens only on a fresh launch that did not come from the notification. A
        // restored activity, or one reopened from the notification, leaves playback as it is.
        autoPlayOnStart = (savedInstanceState == null && !autoResume);
            
        // While the manager is already loading or expanding, no second request is started. The
        // result arrives through PlaylistManagerReceiver, which onStart registers.
        if (!Audio100905_PlaylistManager.isLoading(this)) {

            // Decided from the track types and files arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio100905_track_types, R.array.Audio100905_track_files);
            if (playlistExpandable) {

                needRefreshAction = true;
                // 86400000 ms = 24 × 60 × 60 × 1000, one day. 0 is passed when a track-info dialog
                // or lookup is being restored.
                startLoadService(!trackInfoReady && !isRestarting ? 86400000L : 0L);
            }
            else {
                // A list that is not expandable is built directly from the resource arrays and
                // shown without the manager service.
                PlaylistExpander expander = new PlaylistExpander(this);

                expander.id = "Audio100905/playlist_51";
                // addTracks returns the expander that the next steps continue with.
                expander = expander.addTracks(this, R.array.Audio100905_track_files, R.array.Audio100905_track_titles,
                        R.array.Audio100905_track_descriptions, R.array.Audio100905_track_types);

                expander.expandMode = ExpandMode.AUTOMATIC;

                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = currentRepeatMode();
                expander.ownerClassName = getClass().getName();

                Playlist p = expander.build();

                // Built completely here, so refreshList shows it without waiting for a broadcast;
                // autoplay waits for onServiceConnected.
                playlist = p;

                refreshList();
            }
        }
        else {

            // On a restore, playlistExpandable and needRefreshAction already came from the saved
            // state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, 
                        R.array.Audio100905_track_types, R.array.Audio100905_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A running expansion shows the refresh progress, which PLAYLIST_EXPANDED or an expand
            // error later hides.
            if (Audio100905_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        // The default display's rotation is recorded.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the tints from the toolbar theme; onToolbarSwatchReady may recolour later.
        applyColors(-1);
    }

    // The split-out track info helpers (Audio100905StreamResultListener,
    // Audio100905TrackMetadataListener, Audio100905ShowTrackInfoRunnable) reach the activity's
    // private steps through these.
    static void onTrackInfoResult(Audio100905 activity, AudioItem item, TrackInfo info) {
        // No status could be had at all: the failure toast instead of the dialog.
        if (info == null) {
            endTrackInfoLookup(activity);
            // Run in place rather than posted, unlike the showTrackInfo path, so this branch
            // relies on the caller being on the main thread.
            new Audio100905TrackInfoErrorRunnable(activity).run();
        }
        else {
            // showTrackInfo clears the lookup state itself and posts the dialog work.
            activity.showTrackInfo(item, info);
        }
    }

    // Ends the lookup.
    static void endTrackInfoLookup(Audio100905 activity) {
        // Clearing both stops onSaveInstanceState from saving a finished lookup and stops the
        // dialog-3 cancel listener from cancelling it.
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
    }

    // The filled dialog starts at its top.
    static void resetTrackInfoScroll(Audio100905 activity) {
        activity.trackInfoScrollY = 0;
    }

    // Nothing is left to prepare before showDialog: onPrepareDialog fills the dialog from the fields.
    static void beforeShowingTrackInfo(Audio100905 activity) {
    }
}
