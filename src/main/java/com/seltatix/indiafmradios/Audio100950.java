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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

/**
 * Serves as the click listener for the control buttons and as the item click and context menu
 * callback of the PlaylistAdapter it creates in refreshPlaylistAdapter.
 */
public class Audio100950 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean initialized = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Static, so one helper is shared by every instance; isParentReachable queries it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved in the Bundle and compared with the no_track string before the title is overwritten.
     */
    private String statusText;
    /**
     * Keys for the instance state Bundle written in onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_START_PROGRESS_PENDING = "StartProgressWhenActionReady";
    private static final String STATE_REFRESH_NEEDED = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    private ImageButton playButton;
    private ImageButton pauseButton;

    // Playlist.
    private Playlist playlist;

    // This is used to track the scroll position of the list, so its state can be restored after an
    // orientation change or when the user returns to the list.
    private static final String PREF_INDEX = "listIndex";
    /**
     * Written by saveListState into the activity's own preferences file from getPreferences, which
     * is not the named file that getPrefs returns.
     */
    private static final String PREF_STATE = "playerState";
    private static final String PREF_TRACK = "currentTrack";

    /**
     * Id given to every PlaylistExpander built here, so loaded, expanded and service playlists can
     * be matched as the same logical list.
     */
    private static final String PLAYLIST_ID = "Audio100950/playlist_15";
    /**
     * Name of the JSON file handed to the playlist manager on load, expand and save.
     */
    private static final String PLAYLIST_FILENAME = "Audio100950_playlist.json";
    /**
     * Cache file that the cache service merges in when the connection is made.
     */
    private static final String CACHE_FILENAME = "Audio100950_cache.dat";

    /**
     * Actions for the SetRingtoneReceiver filter registered in onStart.
     */
    private static final String ACTION_SET_RINGTONE_DONE = "com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_SET_RINGTONE_ERROR = "com.seltatix.indiafmradios.SetRingtoneService.ERROR";

    private int toolbarColor;
    /**
     * Resolved lazily in onCreate and used only for the share text fallback that names the app.
     */
    int appNameId = -1;
    /**
     * Request codes 1 to 3 go to requestPermissions and map to ringtone type values 1, 2 and 4 in
     * setSoundWithPermission and onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_STORE_FILE_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_STORE_FILE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_STORE_FILE_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS_STORE_FILE = 50;
    /**
     * Pending request and track, with -1 meaning none; they are set before any asynchronous dialog
     * or permission prompt and cleared on every way out of that flow.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Reread from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Logging.
    private static final String EVENT = "Audio";

    // Toast.
    private Toast toast = null;

    // Icon tinting.
    private int defaultIconColor = 0xDFFFFFFF;
    /**
     * defaultIconColor tints the transport buttons and time texts, activeIconColor the shuffle and
     * repeat indicators; applyThemeColors recomputes both from the theme.
     */
    private int activeIconColor = 0xDFFFFFFF;

    /**
     * Keys in the getPrefs file that store the enum names of the shuffle and repeat modes.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Whether the refresh menu item is kept; it is true only for expandable playlists and is saved
     * across recreation.
     */
    private boolean refreshNeeded;
    /**
     * Set only by onCreateOptionsMenu when refreshNeeded, so it is null until the menu exists.
     */
    private MenuItem refreshItem;
    /**
     * Records that showRefreshAction ran before the menu existed; onCreateOptionsMenu replays the
     * spinner when it finds this set.
     */
    private boolean startProgressPending;

    /**
     * Reference obtained from the binder, read by most playback paths; each use checks it for
     * null.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Guards against a second bindService while a bind is still waiting for onServiceConnected;
     * onStop resets it together with serviceBound.
     */
    private boolean bindRequested = false;

    /**
     * Set in cacheConnection; when it is null, download and delete requests go to the service as
     * intents.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * Gate the ringtone, notification and alarm entries both when the context menu is built and
     * when it is handled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    /**
     * Inflated in onCreateDialog and read by onPrepareDialog and onSaveInstanceState to fill the
     * dialog and capture its scroll position.
     */
    private View trackInfoView;
    /**
     * The track info dialog content is kept in fields so onPrepareDialog can refill it and the
     * values survive recreation through the Bundle.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info lookup is in progress; it is parcelled into the Bundle so the lookup can be
     * restarted after recreation.
     */
    AudioItem pendingTrack;
    /**
     * Running lookup, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask currentTask;
    /**
     * Volatile because lookup listeners may write it off the main thread; hasNewHtml compares a
     * stream uri against it.
     */
    volatile String lastHtml;

    /**
     * Bundle keys for the track info dialog and the pending lookup.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Launch extras: a track index to play at once, and a flag that turns off the default
     * auto-play.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * True when the track arrays need expansion by the playlist manager rather than a direct
     * build; it decides saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Requests one play of track 0, set only on a fresh launch not coming from a notification.
     */
    private boolean autoPlayPending;
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launch intent, -1 when none; it wins over autoPlayPending.
     */
    private int autoPlayTrack = -1;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retained;

    // Whether the current time text is hidden in the current blink phase.
    private boolean timeHidden = false;

    /**
     * Builds the share text as title plus album, artist and year in parentheses, then the uri when
     * the track is shareable, all inside the listening_to string. Example: title "Song", no album,
     * artist "A", year "1999" gives "Song (A, 1999)". A track with no title falls back to its uri,
     * and a null track formats an empty title.
     */
    private String describeTrack(AudioItem track) {
        String title = "";
        if (track != null) {
            title = track.title;
            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of album, artist or year is
                // non-empty, and the fields are joined with ", " in album, artist, year order.
                if (haveAlbum || haveArtist || haveYear) {
                    String more = title + " (";
                    if (haveAlbum) {
                        more += album;
                        if (haveArtist) {
                            more += ", " + artist;
                        }
                        if (haveYear) {
                            more += ", " + year;
                        }
                    } else if (haveArtist) {
                        more += artist;
                        if (haveYear) {
                            more += ", " + year;
                        }
                    } else if (haveYear) {
                        more += year;
                    }
                    more += ")";
                    title = more;
                }
                // Only shareable tracks expose their uri in the text, separated from the title by
                // a space.
                if (track.isShareable()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + track.uri;
                }
            } else {
                // Without a title the uri becomes the whole description, or it stays empty when
                // the uri is also empty.
                title = "";
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    title = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Stores the request and track first, because the rationale dialog and the permission result
     * arrive later and read them from the fields. With storage permission already granted it maps
     * the request code to ringtone type 1, 2 or 4 at once and clears the pending pair; a code
     * outside the three leaves setAsRingtone uncalled.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        int permission;
        this.pendingPermissionCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // Here, thisActivity is the current activity
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // BUTTON1 and BUTTON2 are the positive and negative buttons set in
                        // showConfirmDialog, which gives both buttons this same listener.
                        switch (which) {
                            case DialogInterface.BUTTON1: //OK button
                                // Requests with pendingPermissionCode, so the code that reaches
                                // onRequestPermissionsResult selects the matching sound type
                                // there.
                                ActivityCompat.requestPermissions(Audio100950.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionCode);
                                break;
                            case DialogInterface.BUTTON2: //Cancel button
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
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
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Each case passes the type value that getRingtoneTypeName accepts: 1 ringtone, 2
            // notification, 4 alarm.
            switch (requestCode) {
                case REQUEST_WRITE_EXTERNAL_STORAGE_STORE_FILE_RINGTONE:
                    permission = 1;
                    setAsRingtone(trackIndex, permission);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_STORE_FILE_NOTIFICATION_SOUND:
                    permission = 2;
                    setAsRingtone(trackIndex, permission);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_STORE_FILE_ALARM_SOUND:
                    permission = 4;
                    setAsRingtone(trackIndex, permission);
                    break;
            }
            // Cleared only after the synchronous path; the asynchronous paths clear the pair in
            // their own callbacks.
            this.pendingPermissionCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the argument as
     * its MAX_AGE_MILLISECS extra. The outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long minAge) {
        Intent intent = new Intent("com.seltatix.indiafmradios.Audio100950.PlaylistManager.action.LOAD",
                null, this, Audio100950_PlaylistManager.class);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS", minAge);
        startService(intent);
    }

    /**
     * Called when a lookup finishes; it clears the running task and pending track first, so a
     * later cancel of the progress dialog finds nothing to cancel. The dialog work is posted to
     * the main-thread handler because showDialog and removeDialog must run on the UI thread.
     */
    private void showTrackInfo(final AudioItem track, final TrackInfo trackInfo) {
        this.currentTask = null;
        this.pendingTrack = null;
        Handler handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String title;
                    String description = "";
                    // TrackInfo.empty() is compared by identity and means no stream data, so only
                    // the plain track title is shown.
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: track "Radio X" with song title "Artist - Song" gives "Radio
                        // X", a blank line, then "Artist - Song".
                        if (trackInfo.getSongTitle().length() > 0) {
                            title = track.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
                        } else {
                            title = track.title;
                        }
                        String separator = lineSeparator;
                        String status = "";
                        // A non-zero status reads as online; the listener counts, peak, maximum
                        // and bitrate follow one per line.
                        status += getString(trackInfo.status != 0? R.string.metadata_status_online : R.string.metadata_status_offline);
                        status += separator + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) +
                                separator + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
                                separator + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
                                separator + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                        description = status;
                    } else {
                        title = track.title;
                    }
                    trackInfoTitle = title;
                    // This path has no artist, album or year, so those sections are blanked and
                    // onPrepareDialog hides them; the stream status goes into the shoutcast
                    // section.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = description;
                    trackInfoDescription = track.description;
                    // A freshly filled dialog starts scrolled to the top; only a restored dialog
                    // reuses a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(track.uri);
                }
            });
        }
    }

    // Checks whether the file of a cached item is still present.
    private boolean cachedFileExists(String fileName) {
        // False when the cache service is not bound or the name is null or empty, so those cases
        // count as a missing file.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Reconciles the cache service's records for each playlist track with the files on storage
     * and, when the audio service is bound, with the current playback state. It returns true when
     * any record was rewritten, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * Must be set before execute, since both doInBackground and onPostExecute dereference it.
         */
        Audio100950 activity;

        @Override
        protected Boolean doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                // Both conditions are read once per run and applied to every track in the loop.
                boolean audioAllowed = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                // With the audio service bound, playback states are reconciled too; without it
                // only the downloaded flags are.
                if (this.activity.audioService != null) {
                    // A track only counts as current when the service plays this same logical
                    // playlist. Otherwise every track is compared against AudioItem.empty().
                    boolean playlistIsCurrent = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    AudioItem currentTrack = playlistIsCurrent ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    // Cancellation stops the loop between tracks; records already rewritten stay
                    // rewritten and changed reflects them.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(currentTrack);
                            // Tracks the cache service has no record of are skipped in the cache
                            // checks, though the current track still gets its playback status
                            // below.
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem item = this.activity.audioCacheService.getCacheItem(uri);
                                // A downloaded flag survives only while the cache storage is
                                // available and the cached file still exists. If the file was
                                // deleted, the flag is cleared and the change reported.
                                if (item.downloaded) {
                                    if (!(audioAllowed && this.activity.cachedFileExists(item.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (audioAllowed && this.activity.cachedFileExists(item.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = item.state;
                                // Queued downloads are requested again only when downloads are
                                // allowed and the track is downloadable and not a live stream.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        this.activity.audioCacheService.requestDownload(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playlistIsCurrent || !isCurrent)) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused, and unchanged otherwise.
                            if (playlistIsCurrent && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // The continue statements skip records that are already consistent, so changed
                    // is set only after a flag or status write.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem item = this.activity.audioCacheService.getCacheItem(uri);
                                if (item.downloaded) {
                                    if (audioAllowed && this.activity.cachedFileExists(item.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (audioAllowed && this.activity.cachedFileExists(item.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService audioCacheSvc = this.activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // The adapter is redrawn on the UI thread, and only when the task was not cancelled
            // and reported a change.
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in activeIconColor, and SHUFFLE keeps the current drawable
     * but tints it defaultIconColor; any other value is drawn like SEQUENTIAL and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = activeIconColor;
                    break;
                case SHUFFLE:
                    color = defaultIconColor;
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity playlist and to the service playlist, shuffling each when
     * the mode is SHUFFLE, then persists the mode and shows the message. The service list is
     * shuffled only when hasSameOrder reports it differs from the activity list, or when there is
     * no activity list.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) { // Main playlist
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist = this.audioService != null? this.audioService.getPlaylist(): null;
        if (playlist != null) { // Service playlist
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean different = this.playlist != null? !playlist.hasSameOrder(this.playlist) : true;
                if (different) {
                    playlist.shuffle();
                }
            }
        }
        // The indicator is updated even when neither playlist exists, so the button always shows
        // the chosen mode.
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so getShuffleMode reads the new value right away.
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        // Menu paths pass null to change the mode silently; button taps pass a message to confirm
        // it.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in activeIconColor, ONE_TRACK shows the repeat-one icon in
     * defaultIconColor, and ALL_TRACKS shows the plain icon in defaultIconColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            int animationId = R.drawable.ic_repeat_black_24dp;
            switch (repeat) {
                case OFF:
                    animationId = R.drawable.ic_repeat_black_24dp;
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(animationId));
                    indicatorRepeat.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    animationId = R.drawable.ic_repeat_one_black_24dp;
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(animationId));
                    indicatorRepeat.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    animationId = R.drawable.ic_repeat_black_24dp;
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(animationId));
                    indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    animationId = R.drawable.ic_repeat_black_24dp;
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(animationId));
                    indicatorRepeat.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the activity playlist, persists it through getPrefs and
     * refreshes the indicator; a missing service or playlist is skipped.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeat);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeat;
        }
        updateRepeatIndicator(repeat);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeat.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener that tells them apart by the which argument; the
     * cancel listener covers the back key and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onInteractionListener,
                                               DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, onInteractionListener).setNegativeButton(android.R.string.cancel, onInteractionListener).setOnCancelListener(onCancelListener);
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Exactly one of play and pause is visible when both views exist: pause only while playing a
     * playlist that matches this one, play otherwise. Views are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingCurrentPlaylist = playing && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playingCurrentPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playingCurrentPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null uri that differs from lastHtml, including when lastHtml is still null.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastHtml);
    }

    // Keeps the service's current track when a reloaded playlist replaces the one it plays.
    private void mergeServicePlaylist(Playlist playlist) {
        // Without a bound service or a new playlist nothing is merged and the service keeps its
        // list.
        if (this.audioService != null && playlist != null) {
            Playlist serviceList = this.audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.checkState();
                // When the service already holds this same object, the index search is skipped and
                // only the player state is copied.
                if (serviceList != playlist) {
                    // A list the service plays that does not match the new one is left alone, and
                    // the service is not given the new list.
                    if (!serviceList.matches(playlist)) {
                        return;
                    }
                    // The service list's own index is trusted only while its item there is still
                    // the service's current item.
                    int current1 = serviceList.getCurrentIndex();
                    if (current1 == -1 || !AudioItem.areSame(serviceList.getItem(current1), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            // Otherwise the service's current item is searched for in the new
                            // list, first as an item and then by uri. Example: a reload moved the
                            // playing track from position 3 to 5, so the search finds 5.
                            current1 = playlist.indexOf(item);
                            if (current1 == -1) {
                                current1 = playlist.indexOfUrl(item.uri);
                            }
                        } else {
                            current1 = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's current index
                    // unchanged.
                    if (playlist.isValidIndex(current1)) {
                        playlist.setCurrentIndex(current1);
                    }
                }
                // Copies the service's player state into the new list, which saveListState later
                // writes to preferences.
                playlist.playerState = this.audioService.getState();
            }
            // startIndex is reset every time the service is handed a playlist in this class.
            this.audioService.setPlaylist(playlist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * One Toast instance is reused, so a new message replaces the text on screen instead of
     * queuing another toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * WRITE_SETTINGS cannot be requested with requestPermissions, so after confirmation this opens
     * the system screen for the app. The result comes back to onActivityResult with
     * REQUEST_WRITE_SETTINGS_STORE_FILE, which resumes the flow from the stored pending pair.
     */
    private void requestWriteSettingsPermission(int permission, int trackIndex) {
        this.pendingPermissionCode = permission;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON1: //OK button
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri is fixed text and must equal the application id for the
                        // settings screen to show this app.
                        intent.setData(Uri.parse("package:com.seltatix.indiafmradios"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_STORE_FILE);
                        break;
                    case DialogInterface.BUTTON2: //Cancel button
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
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
        });
    }

    /**
     * The view is looked up lazily and cached; a missing view leaves the text unset.
     */
    private void setTotalTimeText(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * An argument of -1 means no colour was supplied, so the text colour of the toolbar theme is
     * used; if that theme attribute is missing, defaultIconColor keeps its earlier value.
     * activeIconColor is the theme's secondary colour with defaultIconColor as fallback. Transport
     * buttons and time texts get the default colour and the shuffle and repeat indicators the
     * active one.
     */
    private void applyThemeColors(int listIconColor) {
        int toolbarTheme;
        ImageView imageView;

        if (listIconColor == -1) {
            toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                listIconColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
                this.defaultIconColor = listIconColor;
            }
        } else {
            this.defaultIconColor = listIconColor;
        }
        // Without a toolbar theme both colours are equal, so the indicators look like the other
        // controls.
        this.activeIconColor = this.defaultIconColor;
        toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.activeIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarTheme),
                    this.defaultIconColor);
        }
        // The transport buttons are tinted with SRC_IN, so only the colour changes and the icon
        // shape stays.
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.defaultIconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.defaultIconColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators receive the active colour here, but updateShuffleIndicator and
        // updateRepeatIndicator later retint them per mode.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.defaultIconColor);
        }
    }

    /**
     * Type must be 1, 2 or 4, because getRingtoneTypeName throws for any other value while
     * building the error texts. Checks run in order: storage mounted, playlist present, valid
     * index, not a live stream, then telephony, which is needed only for a ringtone. The copy
     * itself is left to SetRingtoneService.
     */
    private void setAsRingtone(int index, int type) {
        if (!isExternalStorageMounted()) {
            String text = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        } else if (this.playlist != null) {
            AudioItem track = null;
            if (this.playlist.isValidIndex(index)) {
                track = this.playlist.getItem(index);
            }
            if (track != null) {
                // Live streams cannot be stored as a sound file, so they are refused with a
                // type-specific message.
                if (track.type.isLiveStream()) {
                    String text = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                } else if (hasPhoneService() || type != 1) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Makes the index current, gives the service this playlist and starts its play action for that
     * index. If the service is not bound yet, the same intent is used to bind, and
     * onServiceConnected then refreshes the UI; otherwise the UI is refreshed at once.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        // The adapter must already exist, so this needs refreshPlaylistAdapter to have run; an
        // index the adapter has no item for does nothing more.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem track = adapter != null? adapter.getItem(index): null;
        if (track != null && this.audioService != null) {
            // The playlist is set before the play intent, so the track index in the extra refers
            // to this list.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setPlayOnStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null,
                    this, this.audioService.getClass());
            intent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi take the service's now-playing
            // text instead of the old status.
            this.titleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Connection to AudioService; the binder carries a reference to the service object.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        /**
         * Called when a connection to the Service has been established, with the {@link IBinder} of the
         * communication channel to the Service.
         *
         * @param name The concrete component name of the service that has been connected.
         * @param service The IBinder of the Service's communication channel
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder from this app, since the cast would otherwise
            // throw.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // A service already paused on this playlist restarts the time blinking that was
            // stopped while unbound.
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            // Reconciles playlists: an empty service takes this list, and a matching service list
            // replaces this one so both share one object and the adapter shows the service's order
            // and position.
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayOnStart(false);
                } else if (playlist.matches(newPlaylist)) {
                    playlist = newPlaylist;
                    audioService.startIndex = 0;
                    audioService.setPlayOnStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(newPlaylist);
                    }
                }
                // A track named by the launch intent wins over the plain auto-play of the first
                // track. Both flags are cleared, so auto-play happens at most once per launch.
                // As in refreshPlaylistAdapter, it starts only when the service is idle, or paused
                // on another playlist.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // The launch-intent track is consumed once, whether or not it could play.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            // Indicators are refreshed after the playlist swap, because getShuffleMode and
            // getRepeatMode may fall back to the playlist or service.
            Playlist.ShuffleMode shuffle = getShuffleMode();
            updateShuffleIndicator(shuffle);
            Playlist.RepeatMode repeat = getRepeatMode();
            updateRepeatIndicator(repeat);
        }

        /**
         * Called when a connection to the Service has been lost.  This typically
         * happens when the process hosting the service has crashed or been killed.
         * This does <em>not</em> remove the ServiceConnection itself -- this
         * binding to the service will remain active, and you will receive a call
         * to {@link #onServiceConnected} when the Service is next running.
         *
         * @param name The concrete component name of the service whose
         *             connection has been lost.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps the last reference, and onStop no
            // longer unbinds.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        /**
         * Called when a connection to the Service has been established, with
         * the {@link IBinder} of the communication channel to the
         * Service.
         *
         * @param name    The concrete component name of the service that has
         *                been connected.
         * @param service The IBinder of the Service's communication channel,
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder; the cast and the calls below assume a live
            // service reference.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            // Sets the service's working cache file before merging this activity's cache file into
            // it.
            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.loadAndMerge(CACHE_FILENAME);
        }

        /**
         * Called when a connection to the Service has been lost.  This typically
         * happens when the process hosting the service has crashed or been killed.
         * This does <em>not</em> remove the ServiceConnection itself -- this
         * binding to the service will remain active, and you will receive a call
         * to {@link #onServiceConnected} when the Service is next running.
         *
         * @param name The concrete component name of the service whose
         *             connection has been lost.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // loadTask is dropped with the connection.
            cacheServiceBound = false;
            loadTask = null;
        }

    };

    /**
     * Updates the controls from audio service broadcasts delivered through LocalBroadcastManager.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service plays a playlist matching this one, so
            // playback started from another list leaves these controls untouched.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.seltatix.indiafmradios.broadcast.STATE_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.seltatix.indiafmradios.extra.STATE");
                intent.getIntExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws when the STATE extra is missing or not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);
                switch (state) {
                    // On stop the position resets to "0:00", play shows, blinking stops, and the
                    // title is blanked unless it already reads no_track.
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
                        // The no_track text is kept, so a stop after "no track" does not clear the
                        // message.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing already shows the pause button and the now-playing text before
                    // playback begins.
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
                    // updatePlaybackUi sets the duration and restarts the one-second progress
                    // polling.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    // Paused makes the current time blink until the next state change calls
                    // resetBlink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }
                // Rows are redrawn on every state change so the playing and paused marks follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.seltatix.indiafmradios.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only once the seek bar has been looked up.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.seltatix.indiafmradios.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String time = TimeFormatter.format(position);
                    setCurrentTimeText(time);
                }
            } else if ("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track; while stopped after a cleared title, any text is
                // replaced by "" so the title stays blank.
                String text = intent.getStringExtra("com.seltatix.indiafmradios.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.seltatix.indiafmradios.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.seltatix.indiafmradios.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.seltatix.indiafmradios.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;


    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_SET_RINGTONE_DONE.equals(action)) {
            } else if (ACTION_SET_RINGTONE_ERROR.equals(action)) {
            }
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Applies playlist manager results: a loaded or expanded list replaces this playlist and is
     * merged into the service; a failed load falls back to expanding from resources; an expansion
     * error hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.seltatix.indiafmradios.Audio100950.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out against the old playlist before it is replaced: true when the service
                // has no list or plays one matching the old list.
                boolean playing = audioService != null? audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist): false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the loaded list over through its static current playlist, not
                // through the intent.
                Playlist current = Audio100950_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    // Modes come from the saved preferences, so a loaded file cannot change the
                    // user's shuffle or repeat choice.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Merging first copies the service's current index and state into the new list
                    // before the adapter shows it.
                    mergeServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the merged list back through the manager.
                    savePlaylist();
                    // When the service was on the old list, it now plays the merged object, so
                    // both share the same instance.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.seltatix.indiafmradios.Audio100950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Loading failed, so the list is rebuilt from the resource arrays by expansion.
                expandPlaylist();
            } else if ("com.seltatix.indiafmradios.Audio100950.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as a load, without the save here because expandPlaylist asks the
                // manager to save after expanding, and without the UI refresh.
                boolean playing = audioService != null? audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist): false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist current = Audio100950_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when no playlist was handed over.
                hideRefreshAction();
            } else if ("com.seltatix.indiafmradios.Audio100950.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.seltatix.indiafmradios.Audio100950.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus name, or valueOf throws; only
                // ERROR_EXPANDING needs handling here.
                String s = intent.getStringExtra("com.seltatix.indiafmradios.PlaylistManager.extra.STATUS");
                if (s != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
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

    private AudioServiceReceiver audioServiceReceiver;
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Created while the activity is constructed on the main thread, so posted work runs on the UI
     * thread.
     */
    private final Handler handler = new Handler();

    // Toggles the current time text while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Nothing toggles until the current time view has been looked up.
            if (currentTimeView != null) {
                if (timeHidden) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // timeHidden flips on each tick, so visibility alternates between ticks.
                timeHidden = !timeHidden;
            }
        }
    });

    /**
     * Polls the service position while playing and reschedules itself every 1000 ms through the
     * seek bar; it stops as soon as the service is not playing or the seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int position;
            // Without a service the chain ends and is restarted by the next updatePlaybackUi.
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                position = audioService.getPosition();
                // A position of -1 means the service has none, so the time reads "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    String time = TimeFormatter.format(position);
                    setCurrentTimeText(time);
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                // Rescheduling only while playing means a pause or stop ends the polling.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The view is cached after the first lookup and left unset when the layout lacks it.
     */
    private void setCurrentTimeText(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * Cached views; onStop nulls seekBar and titleView so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * Also used for errors and status messages, not only track titles.
     */
    private void setTrackTitle(String status) {
        // Recorded before the view check, so it holds the text even when no title view exists.
        this.statusText = status;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(status);
        }
    }

    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoTask loadTask;

    /**
     * Title and type used as analytics labels for this screen.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio100950_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Parent classes come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Receive the result from a previous call to
     * {@link #startActivityForResult(Intent, int)}.  This follows the
     * related Activity API as described there in
     * {@link Activity#onActivityResult(int, int, Intent)}.
     *
     * @param requestCode The integer request code originally supplied to
     *                    startActivityForResult(), allowing you to identify who this
     *                    result came from.
     * @param resultCode  The integer result code returned by the child activity
     *                    through its setResult().
     * @param data        An Intent, which can return result data to the caller
     *                    (various data can be attached to Intent "extras").
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen result is handled: if settings are now writable and a
        // pending pair exists, the flow continues into setSoundWithPermission, which may still ask
        // for storage permission; otherwise the pair is cleared.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_STORE_FILE:
                if (canWriteSettings()) {
                    if (pendingPermissionCode != -1) {
                        if (pendingTrackIndex != -1) {
                            setSoundWithPermission(pendingPermissionCode, pendingTrackIndex);
                        }
                    }
                } else {
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        // super runs for every request code after the local handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // Play gives the service this playlist first, so the track index in the intent
                // refers to it.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null,
                            this, this.audioService.getClass());
                    // The playlist's current index is played, or 0 when there is no playlist.
                    int trackNumber = this.playlist != null? this.playlist.getCurrentIndex(): 0;
                    intent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", trackNumber);
                    intent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent(EVENT, "Play", "Audio100950");
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null,
                            this, this.audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // Prev and next go to the service only when it plays this playlist; otherwise they
                // just move this list's cursor and redraw the rows, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(this.audioService.getPrevAction(), null,
                            this, this.audioService.getClass());
                    startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null,
                            this, this.audioService.getClass());
                    startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffle = getShuffleMode();
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeat = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for
                // each step.
                switch (repeat) {
                    case OFF:
                        repeat = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeat, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeat = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeat, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeat = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeat, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the track position and the group id the action, matching the groups
     * added in onCreateItemContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An id of -1 carries no track position, so the menu item goes to super.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            Intent intent = null;
            switch (groupId) {
                case 1:
                    if (this.ringtoneEnabled) {
                        // With settings writable, the flow goes straight to the storage permission
                        // check; otherwise the settings screen is requested first, and
                        // onActivityResult resumes the flow later.
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_STORE_FILE_RINGTONE, trackIndex);
                            break;
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_STORE_FILE_RINGTONE, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_STORE_FILE_NOTIFICATION_SOUND, trackIndex);
                            break;
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_STORE_FILE_NOTIFICATION_SOUND, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_STORE_FILE_ALARM_SOUND, trackIndex);
                            break;
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_STORE_FILE_ALARM_SOUND, trackIndex);
                        }
                    }
                    break;
                // Shares plain text from describeTrack through ACTION_SEND, with the app name as
                // fallback text.
                case 4:
                    if (this.shareEnabled) {
                        if (this.playlist != null) {
                            AudioItem track = this.playlist.getItem(trackIndex);
                            if (track != null) {
                                String message = describeTrack(track);
                                if (message.length() == 0) {
                                    String appName = AppInfo.getAppName(this, this.appNameId);
                                    message = getString(R.string.listening_to, appName);
                                }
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
                // Stores the track and shows the progress dialog; onPrepareDialog then starts the
                // lookup for pendingTrack.
                case 6:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(trackIndex);
                        if (track != null) {
                            this.pendingTrack = track;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Downloads the track and plays it afterwards: a PLAY intent for the track is
                // wrapped in a PendingIntent that the cache service fires once the download is
                // done.
                case 11:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(trackIndex);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            // PendingIntent matching ignores extras, so each PendingIntent gets a
                            // fresh request code to keep it from being merged with an earlier one.
                            int requestCode = IdGenerator.next();
                            Playlist playlist = this.playlist;
                            String title = track.title;
                            intent = new Intent("com.seltatix.indiafmradios.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                intent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_ID", playlist.id);
                            }
                            // The manager prefix and load PendingIntent let the audio service
                            // reload this playlist when it is started this way.
                            intent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio100950_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.seltatix.indiafmradios.extra.TITLE", title);
                            }
                            Intent playlistIntent = Audio100950_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME);
                            intent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
                            // The download goes through the bound service, or through a DOWNLOAD
                            // intent carrying the same autoplay PendingIntent when the service is
                            // not bound.
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (autoPlayIntent != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(track.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent serviceIntent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", track.uri);
                                    serviceIntent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(serviceIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent(EVENT, "Play", "Audio100950");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download only: no autoplay, and downloadable, non-live tracks only.
                case 12:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(trackIndex);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (this.audioCacheService == null) {
                                intent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", track.uri);
                                intent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                this.audioCacheService.requestDownload(track.uri);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing is sent.
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem track = this.playlist.getItem(trackIndex);
                        if (track != null) {
                            this.audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                // Both groups play the chosen track and log a Play event.
                case 14:
                case 15:
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent(EVENT, "Play", "Audio100950");
                    break;
                // Pause is sent only when the service plays this playlist and the chosen track is
                // its current one; otherwise nothing is sent, but the item still counts as
                // handled.
                case 16:
                    if (this.audioService != null) {
                        if (this.playlist != null) {
                            Playlist current = this.audioService.getPlaylist();
                            if (this.playlist.matches(current)) {
                                if (this.playlist.isCurrentIndex(trackIndex)) {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setPlayOnStart(false);
                                    intent = new Intent(this.audioService.getPauseAction(), null,
                                            this, this.audioService.getClass());
                                }
                            }
                        }
                        if (intent != null) {
                            startService(intent);
                            break;
                        }
                    }
                    break;
                // Stop follows the same rule as pause.
                case 17:
                    if (this.audioService != null) {
                        if (this.playlist != null) {
                            Playlist current2 = this.audioService.getPlaylist();
                            if (this.playlist.matches(current2)) {
                                if (this.playlist.isCurrentIndex(trackIndex)) {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setPlayOnStart(false);
                                    intent = new Intent(this.audioService.getStopAction(), null,
                                            this, this.audioService.getClass());
                                }
                            }
                        }
                        if (intent != null) {
                            startService(intent);
                            break;
                        }
                    }
                    break;
                // Restart: the current track of this playlist is sought to 0 and its stored
                // progress reset; for any other track only the stored progress is reset, which
                // needs the cache service.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        Playlist current3 = this.audioService.getPlaylist();
                        boolean refreshNeeded = false;
                        if (this.playlist.matches(current3) && this.playlist.isCurrentIndex(trackIndex)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setPlayOnStart(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
                            }
                            refreshNeeded = true;
                        } else {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
                                refreshNeeded = true;
                            }
                        }
                        // Rows are redrawn only when a progress value was actually reset.
                        if (refreshNeeded) {
                            RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                            if (adapter2 != null) {
                                adapter2.notifyDataSetChanged();
                            }
                        }
                        break;
                    }
                    break;
                // Deletes the cached file through the bound service, or with a DELETE intent when
                // it is not bound.
                case 19:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(trackIndex);
                        if (track != null) {
                            if (this.audioCacheService == null) {
                                intent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", track.uri);
                                startService(intent);
                            } else {
                                this.audioCacheService.deleteCached(track.uri);
                            }
                        }
                    }
                    break;
                // Unknown groups go to super; every handled group returns true even when nothing
                // was done.
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the screen in order: inflate the controls, wire the buttons and list, restore saved
     * state, decide auto-play, then obtain the playlist either at once from resource arrays or
     * through the playlist manager.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // Receivers registered in onStart use this instance.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio100950_activity_title);
        // The control bar is inflated from a ViewStub; if inflation yields nothing the stub is
        // hidden.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            musicControls.setInflatedId(View.NO_ID);
            View v = musicControls.inflate();
            // The controls must exist before the buttons below are looked up.
            if (v == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain the recycler, since it is dereferenced without a null check.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameId == -1) {
            this.appNameId = AppInfo.getAppNameId(this);
        }

        // True when a track info dialog or lookup must be restored; it forces a playlist load with
        // no age limit.
        boolean tracksNeed = false;
        if (savedState != null) {
            this.showingTrackInfo = savedState.getBoolean(STATE_SHOWING_TRACK_INFO);
            tracksNeed = this.showingTrackInfo;
            // Restores the track info state and the last stream uri from the saved Bundle.
            this.lastHtml = savedState.getString(STATE_LAST_BAD7_HTML);
            this.pendingTrack = savedState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (this.pendingTrack != null) {
                tracksNeed = true;
            }
            this.trackInfoTitle = savedState.getString(STATE_TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedState.getString(STATE_TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedState.getString(STATE_TRACK_INFO_ARTIST);
            this.trackInfoYear = savedState.getString(STATE_TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedState.getString(STATE_TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedState.getString(STATE_TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            // Restored status text goes back into the title view.
            this.statusText = savedState.getString(STATE_STATUS_TEXT);
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressPending = savedState.getBoolean(STATE_START_PROGRESS_PENDING);
            this.refreshNeeded = savedState.getBoolean(STATE_REFRESH_NEEDED);
            this.playlistExpandable = savedState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The launch track is used only on a fresh start, so recreation does not play it
            // again.
            this.autoPlayTrack = savedState == null ? intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1) : -1;
            fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        // Auto-play of track 0 happens only on a fresh start that did not come from a
        // notification.
        this.autoPlayPending = savedState == null && !fromNotification;
        // When the manager is idle: an expandable list is loaded from the saved file and keeps the
        // refresh action; otherwise the playlist is built from the resource arrays and shown at
        // once.
        if (!Audio100950_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio100950_track_types, R.array.Audio100950_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // Example: a fresh start with no dialog passes DAY_IN_MILLIS; restoring a dialog
                // passes 0.
                long minAge = !this.showingTrackInfo && !tracksNeed? DateUtils.DAY_IN_MILLIS: 0L;
                loadPlaylist(minAge);
            } else {
                // The expander adds the tracks from the four parallel arrays of files, titles,
                // descriptions and types.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = PLAYLIST_ID;
                expander = expander.addTracks(this,
                        R.array.Audio100950_track_files, R.array.Audio100950_track_titles,
                        R.array.Audio100950_track_descriptions, R.array.Audio100950_track_types);
                // Modes are taken from preferences so a rebuilt list keeps the user's choice.
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                // The adapter is created at once with the built list; auto-play waits for the
                // service if it is not bound yet.
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // While the manager is already loading, no second request is sent; the expandable flag
            // is worked out only on a fresh start, since recreation restored it from the Bundle.
            if (savedState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio100950_track_types, R.array.Audio100950_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            // An expansion already running shows the refresh spinner, or marks it pending until
            // the menu exists.
            if (Audio100950_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Captures the display rotation at creation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColors use the toolbar theme; onToolbarSwatchReady applies colours
        // again later.
        applyThemeColors(-1);
    }

    /**
     * Builds the managed dialogs once per id; their content is set in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        LayoutInflater inflater;
        switch (id) {
            case DIALOG_TRACK_INFO:
                inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its children.
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).
                                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        // Closing the dialog clears showingTrackInfo, so it is not
                                        // shown again after recreation.
                                        showingTrackInfo = false;
                                    }
                                }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                return dialog;
            case DIALOG_GETTING_TRACK_INFO:
                // An indeterminate spinner shown while a lookup runs.
                ProgressDialog progDialog = new ProgressDialog(this);
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running lookup and removes the dialog; if no task
                        // is running the dialog is only cancelled.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is forced into the action bar with its icon, or removed when sharing is
     * hidden.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuShown) {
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
        // The refresh item is kept only for expandable playlists; a spinner requested before the
        // menu existed is shown now.
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressPending) {
                showRefreshAction();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Reloads the content ad after a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Perform any final cleanup before an activity is destroyed.  This can
     * happen either because the activity is finishing (someone called
     * {@link Activity#finish} on it), or because the system is temporarily
     * destroying this instance of the activity to save space.  You can distinguish
     * between these two scenarios with the {@link Activity#isFinishing}
     * method.
     *
     * @see #onPause
     * @see #onStop
     * @see #finish
     */
    @Override
    public void onDestroy() {
        // The running lookup is cancelled and the pending track dropped, so no lookup continues
        // for this activity.
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }
        this.pendingTrack = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; an item returns true here only when consumed is set, and falls
     * through to super otherwise.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            // Always shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            // Saves the scroll position before a forced expansion, which replaces the list and
            // restores that position.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(EVENT, "Refresh", "Audio100950");
                consumed = true;
                break;
            // Prefers the service's now-playing text plus its uri when shareable; otherwise the
            // current track of this playlist through describeTrack; otherwise the app name.
            case R.id.share:
                String track = "";
                // The no_track placeholder is not shared as a title.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        track = getString(R.string.listening_to, title);
                    }
                    AudioItem shareItem = this.audioService.getCurrentItem();
                    if (shareItem != null && shareItem.isShareable()) {
                        if (track.length() > 0) {
                            track = track + " ";
                        }
                        track = track + shareItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex()
                        != -1) {
                    // Used only when the service has no track and this playlist has a current
                    // index.
                    AudioItem shareItem = this.playlist.getCurrentItem();
                    track = describeTrack(shareItem);
                }
                // An empty text falls back to listening to the app name.
                if (track.length() == 0) {
                    String appName = AppInfo.getAppName(this, this.appNameId);
                    track = getString(R.string.listening_to, appName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, track);
                startActivity(intent);
                consumed = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            // Stop is consumed even without a service, in which case nothing happens.
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass());
                    startService(stopIntent);
                }
                consumed = true;
                break;
        }
        if (consumed) {
            return consumed;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called as part of the activity lifecycle when an activity is going
     * into the background, but has not (yet) been killed.  The counterpart
     * to {@link #onResume}.
     *
     * @see #onResume
     * @see #onSaveInstanceState
     * @see #onStop
     */
    @Override
    public void onPause() {
        // Saves scroll and playlist state on each pause so a later restart restores them.
        super.onPause();
        saveListState();
        // Reset on each pause; set again only when a configuration change retains the instance.
        this.retained = false;
    }

    /**
     * Provides an opportunity to prepare a managed dialog before it is being
     * shown.
     *
     * @param id     The id of the managed dialog, as passed to or received from {@link
     *               #showDialog(int)}.
     * @param dialog The dialog to prepare
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Fills the track info dialog from the stored fields, or starts the lookup for the
        // progress dialog.
        super.onPrepareDialog(id, dialog);
        TextView titleText;
        // Each section's heading, divider and text are shown together when its field is non-empty
        // and hidden together otherwise.
        if (id == DIALOG_TRACK_INFO) {
            if (this.showingTrackInfo) {
                if (this.trackInfoView != null) {
                    titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title shows the track_has_no_title text instead of a blank.
                        String title = this.trackInfoTitle != null && this.trackInfoTitle.length() > 0?
                                this.trackInfoTitle: getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }
                    View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View line = this.trackInfoView.findViewById(R.id.artist_line);
                    titleText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (titleText != null) {
                            titleText.setText(this.trackInfoArtist);
                            titleText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (titleText != null) {
                            titleText.setVisibility(View.GONE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.album_heading);
                    line = this.trackInfoView.findViewById(R.id.album_line);
                    titleText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (titleText != null) {
                            titleText.setText(this.trackInfoAlbum);
                            titleText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (titleText != null) {
                            titleText.setVisibility(View.GONE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    titleText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (titleText != null) {
                            titleText.setText(this.trackInfoYear);
                            titleText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (titleText != null) {
                            titleText.setVisibility(View.GONE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    titleText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast .length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (titleText != null) {
                            titleText.setText(this.trackInfoShoutcast);
                            titleText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (titleText != null) {
                            titleText.setVisibility(View.GONE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.description_heading);
                    line = this.trackInfoView.findViewById(R.id.description_line);
                    titleText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (titleText != null) {
                            titleText.setText(this.trackInfoDescription);
                            titleText.setVisibility(View.VISIBLE);
                            // The scroll is restored after layout through post, since scrollTo
                            // before layout would have no content to scroll.
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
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
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (titleText != null) {
                            titleText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starts the lookup for the track stored by the context menu; without a pending track
            // the spinner is removed at once.
            final AudioItem track = this.pendingTrack;
            if (track != null) {
                // A live stream is queried only when its uri differs from lastHtml; otherwise an
                // empty result shows the dialog with just the title and description.
                if (track.type.isLiveStream()) {
                    if (hasNewHtml(track.uri)) {
                        this.pendingTrack = track;
                        // A failed uri is kept in lastHtml (codes -3 and -1) by the listener.
                        StreamInfoTask2.ResultListener callback = new TrackInfoResultListener(this, track);
                        currentTask = new StreamInfoTask2(callback);
                        currentTask.execute(new String[] { track.uri });
                    } else {
                        // showTrackInfo clears pendingTrack and posts the dialog swap to the
                        // handler.
                        showTrackInfo(track, TrackInfo.empty());
                    }
                } else {
                    // Non-live tracks are read from the app assets or over the network, depending
                    // on isAsset.
                    this.pendingTrack = track;
                    TrackInfoListener callback = new TrackInfoLoadedListener(this, track);
                    if (track.isAsset()) {
                        this.currentTask = new AssetInfoTask(callback);
                        try {
                            String filename = track.uri;
                            // Asset paths are prefixed by the playlist folder when it is set.
                            // Example: folder "clips" and uri "a.mp3" open "clips/a.mp3".
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            this.currentTask.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException ioe) {
                            // A missing asset ends the lookup and removes the spinner, posted so
                            // it runs after the dialog is prepared.
                            ioe.printStackTrace();
                            this.currentTask = null;
                            this.pendingTrack = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        this.currentTask = new StreamInfoTask(callback);
                        this.currentTask.execute(new String[] { track.uri });
                    }
                }
            } else if (this.handler != null) {
                // Removal is posted instead of done during prepare, so the dialog is not removed
                // while the framework is still showing it.
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                item = sub.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL?
                        R.id.shuffle_mode_off: R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                // The three repeat modes map to their own entries; OFF is the starting value.
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }
                item = sub.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Callback for the result from requesting permissions. This method
     * is invoked for every call on {@link #requestPermissions(String[], int)}.
     * <p>
     * <strong>Note:</strong> It is possible that the permissions request interaction
     * with the user is interrupted. In this case you will receive empty permissions
     * and results arrays which should be treated as a cancellation.
     * </p>
     *
     * @param requestCode  The request code passed in {@link #requestPermissions(String[], int)}.
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either {@link PackageManager#PERMISSION_GRANTED}
     *                     or {@link PackageManager#PERMISSION_DENIED}. Never null.
     * @see #requestPermissions(String[], int)
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Only one permission is requested, so the first result decides; empty arrays mean the
        // request was interrupted and nothing is set.
        int permission;
        // The track comes from pendingTrackIndex, which was stored before the request.
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_STORE_FILE_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Same type values as setSoundWithPermission: 1 ringtone, 2 notification, 4
                    // alarm.
                    permission = 1;
                    setAsRingtone(this.pendingTrackIndex, permission);
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_STORE_FILE_NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permission = 2;
                    setAsRingtone(this.pendingTrackIndex, permission);
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_STORE_FILE_ALARM_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permission = 4;
                    setAsRingtone(this.pendingTrackIndex, permission);
                }
                break;
            // Other request codes go to super.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending pair is cleared after any result, granted or not.
        this.pendingPermissionCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Plays the tapped row and logs a Play event.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent(EVENT, "Play", "Audio100950");
        }
    }

    /**
     * Adds entries whose group ids are the actions handled in onContextItemSelected and whose item
     * ids are the row position.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null) {
            // Positions outside the playlist add nothing, so no menu entries appear.
            if (this.playlist.isValidIndex(position)) {
                AudioItem track = this.playlist.getItem(position);
                if (track != null) {
                    // Track info is offered only when the row has a track.
                    menu.setHeaderTitle(track.title);
                    menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // Ringtone also needs telephony; notification, alarm and share need only their
                // flags.
                if (this.ringtoneEnabled && hasPhoneService()) {
                    menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (this.notificationEnabled) {
                    menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (this.alarmEnabled) {
                    menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (this.shareEnabled) {
                    menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Named file holding the shuffle and repeat modes, not the per-activity file used for the
     * scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.seltatix.indiafmradios.AudioActivity", MODE_PRIVATE);
    }

    /**
     * loadShuffleMode supplies SEQUENTIAL when the key is absent, so the playlist and service
     * fallbacks apply only when it returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same rule as getShuffleMode, with OFF as both the stored default and the last fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws if the stored text is not a RepeatMode name.
            String mode = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(mode);
        }
        return null;
    }

    /**
     * valueOf throws if the stored text is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(mode);
        }
        return null;
    }

    /**
     * Scrolls to the first fully visible row saved by saveListState, or to 0 when none was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(PREF_INDEX, 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row and, when a playlist exists, its player state name and
     * current index, all in one synchronous commit.
     */
    private void saveListState() {
        int index;
        if (this.layoutManager != null) {
            index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION is returned when no row is fully visible, and is
            // stored as 0.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_INDEX, index);
                    if (this.playlist != null) {
                        // Example: a paused playlist at track 4 is stored as its state name and 4.
                        String state = this.playlist.playerState.name();
                        int track = this.playlist.getCurrentIndex();
                        editor.putString(PREF_STATE, state);
                        editor.putInt(PREF_TRACK, track);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The service counts as playing this list only when matches accepts its playlist; most UI
     * updates rely on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so this returns true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then restores the scroll
     * and performs any pending auto-play once.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            int itemLayout = R.layout.audio_list_row_audio100950;
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this,
                    this.playlist, itemLayout);
            this.recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // Runs after every adapter refresh, so a reloaded list returns to the saved row.
        restoreListScroll();
        // Auto-play needs both the playlist and the service; when the service is not bound yet,
        // onServiceConnected applies the same rule.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean playlistsMatch = this.playlist.matches(this.audioService.getPlaylist());
                boolean idle = this.audioService.isStopped();
                // Auto-play starts only when the service is stopped, or paused on a list that does
                // not match this one. Example: paused on another list plays the track; paused on
                // this list does nothing.
                if (idle || (this.audioService.isPaused() && !playlistsMatch)) {
                    playTrack(this.autoPlayTrack);
                }
                // Both auto-play requests are consumed whether or not playback started.
                this.autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playlistsMatch = this.playlist.matches(this.audioService.getPlaylist());
                boolean idle = this.audioService.isStopped();
                if (idle || (this.audioService.isPaused() && !playlistsMatch)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Seeds the manager with an empty playlist carrying the id and modes, then sends the resource
     * array ids for it to fill and save. The result arrives as PLAYLIST_EXPANDED, or as ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.seltatix.indiafmradios.Audio100950.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio100950_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_ID;
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The seed is published through the manager's static setter before the intent is started.
        Audio100950_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID", R.array.Audio100950_track_files);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio100950_track_titles);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio100950_track_descriptions);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio100950_track_types);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager saves after expanding, which is why the EXPANDED handler does not save
        // again.
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the spinner, which the EXPANDED or ERROR_EXPANDING broadcast hides.
        showRefreshAction();
    }

    /**
     * True when no TelephonyManager is available, and otherwise true unless the phone type is
     * PHONE_TYPE_NONE.
     */
    private boolean hasPhoneService() {
        boolean phone = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            phone = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return phone;
    }

    /**
     * True only in the MEDIA_MOUNTED state; read-only or missing storage gives false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Gives "audio_event".
     */
    private static String getEventName() {
        return EVENT.toLowerCase() + "_event";
    }

    /**
     * Maps type 1, 2 or 4 to its display name; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id = -1;
        switch (ringtoneType) {
            case 1:
                id = R.string.ringtone;
                break;
            case 2:
                id = R.string.notification_sound;
                break;
            case 4:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(id);
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise it records the request
     * for onCreateOptionsMenu to replay.
     */
    private void showRefreshAction() {
        boolean pending;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        this.startProgressPending = pending;
    }

    /**
     * Collapses the spinner if present and drops any pending request.
     */
    private void hideRefreshAction() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressPending = false;
    }

    /**
     * Publishes this playlist through the manager's static setter, then starts the SAVE intent
     * that writes it to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.seltatix.indiafmradios.Audio100950.PlaylistManager.action.SAVE", null,
                this, Audio100950_PlaylistManager.class);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio100950_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Rebuilds the seek bar, times, title and buttons from the service's state. When the service
     * is missing or plays another list, everything resets to zero and no_track.
     */
    private void updatePlaybackUi() {
        // Looked up again on each call, because onStop drops the cached seek bar.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.audioService == null || !isPlayingCurrentPlaylist()) {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        // The seek bar is enabled only for playback of this list, and its maximum is the track
        // duration.
        this.seekBar.setEnabled(true);
        if (this.audioService.hasTrack()) {
            this.seekBar.setMax(this.audioService.getDuration());
            // The title is replaced only when the title view is uncached or the current text is
            // missing or no_track, so an error message is not overwritten.
            if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(this.audioService.getNowPlayingText());
            }
            int pos = this.audioService.getPosition();
            if (pos != -1) {
                this.seekBar.setProgress(pos);
                String time = TimeFormatter.format(pos);
                setCurrentTimeText(time);
            } else {
                this.seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            int duration = this.audioService.getDuration();
            // A duration of -1 shows "0:00".
            String time = duration != -1? TimeFormatter.format(duration): "0:00";
            setTotalTimeText(time);
            // Starts the one-second progress polling only while playing.
            if (this.audioService.isPlaying()) {
                this.seekBar.postDelayed(this.progressUpdater, 1000);
            }
        } else {
            this.seekBar.setProgress(0);
        }
        // A new listener replaces the old one on each call; only user drags seek, and only while
        // this list plays.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    String time = TimeFormatter.format(progress);
                    setCurrentTimeText(time);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Sets the buttons from the service's playing state.
        updatePlayPauseButtons(this.audioService.isPlaying());
    }

    /**
     * Stops blinking and makes the time visible, but only once the time view has been looked up.
     */
    private void resetBlink() {
        if (this.blinker != null) {
            if (this.currentTimeView != null) {
                this.blinker.stop();
                this.currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Both are true here, so the share menu item and the share context entry are shown.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuShown = true;

    /**
     * On return to an expandable screen the ads are reset and the list is refreshed from the
     * manager's last status: EXPANDED expands again and SAVED reloads the file with a one-day age;
     * any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio100950_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    /**
     * Called if the Activity was destroyed by the system for configuration changes.
     *
     * @return An Object containing state information.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the instance as retained across a configuration change.
        this.retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called to retrieve per-instance state from an activity before being killed
     * so that the state can be restored in {@link #onCreate} or
     * {@link #onRestoreInstanceState} (the {@link Bundle} populated by this method
     * will be passed to both).
     *
     * @see #onCreate
     * @see #onRestoreInstanceState
     * @see #onPause
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the dialog, lookup and menu state that onCreate reads back.
        super.onSaveInstanceState(outState);
        // The pending track is parcelled so onPrepareDialog can restart its lookup when the
        // progress dialog is restored.
        if (this.pendingTrack != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, this.pendingTrack);
        }
        outState.putString(STATE_LAST_BAD7_HTML, this.lastHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, this.showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing.
        if (this.showingTrackInfo) {
            if (this.trackInfoView != null) {
                View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    this.trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(STATE_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
                }
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, this.trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, this.trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, this.trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, this.trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_PENDING, this.startProgressPending);
        outState.putBoolean(STATE_REFRESH_NEEDED, this.refreshNeeded);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, this.playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, this.statusText);
    }

    /**
     * Called when the Activity becomes visible.
     *
     * <p>Subclasses must call through to the superclass's implementation as part of
     * handling this callback.
     * @see #onResume
     * @see #onStop
     */
    @Override
    public void onStart() {
        // Binds the audio service once with its START action, binds the cache service, registers
        // the three local receivers, then brings the controls up to date.
        super.onStart();
        // The player type is reread on each start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // A bind already requested but not yet connected is not repeated.
        if (!this.serviceBound) {
            if (!this.bindRequested) {
                this.bindRequested = true;
                int type = 0;
                Intent intent = new Intent("com.seltatix.indiafmradios.audio.action.START",
                        null, this, AudioService.class);
                intent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", type);
                bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The cache service is bound again whenever the last onStop unbound it.
        if (!this.cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when null, and onStop unregisters and nulls it.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.seltatix.indiafmradios.broadcast.STATE_CHANGED");
            filter.addAction("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.seltatix.indiafmradios.broadcast.POSITION_CHANGED");
            filter.addAction("com.seltatix.indiafmradios.broadcast.TRACK_CHANGED");
            filter.addAction("com.seltatix.indiafmradios.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                // LocalBroadcastManager delivers only broadcasts sent within this app's process.
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filterStop = new IntentFilter(ACTION_SET_RINGTONE_DONE);
            filterStop.addAction(ACTION_SET_RINGTONE_ERROR);
            filterStop.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filterStop);
            }
        }
        // Filter for the playlist manager results handled by PlaylistManagerReceiver.
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.seltatix.indiafmradios.Audio100950.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.seltatix.indiafmradios.Audio100950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.seltatix.indiafmradios.Audio100950.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.seltatix.indiafmradios.Audio100950.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.seltatix.indiafmradios.Audio100950.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // Shows the current state, or the idle state until the service connects.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds both services, unregisters the receivers and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable) {
            if (!Audio100950_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // The flags are reset so the next onStart binds again.
        if (this.serviceBound) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheServiceBound) {
            unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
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
        // These views are looked up again after the restart.
        this.titleView = null;
        this.seekBar = null;
        // Collapses the spinner; a running expansion shows it again on the next start or through a
        // broadcast.
        hideRefreshAction();
    }

    /**
     * A toolbar colour of -1 leaves the control bar background unchanged; the icon colour is
     * applied in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int listIconColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(listIconColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets the audio_main layout for this screen.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // The split-out track info helpers (TrackInfoResultListener, TrackInfoLoadedListener,
    // ShowDefaultTrackInfoRunnable) reach the activity's private steps through these.
    static void onTrackInfoResult(Audio100950 activity, AudioItem track, TrackInfo trackInfo) {
        // No status could be had at all: the failure toast instead of the dialog.
        if (trackInfo == null) {
            // The lookup is ended before the error runnable, so a new request starts with no task
            // or pending track.
            endTrackInfoLookup(activity);
            new ShowTrackInfoErrorRunnable(activity).run();
        } else {
            // showTrackInfo clears the task and pending track itself and posts the dialog swap.
            activity.showTrackInfo(track, trackInfo);
        }
    }

    // Ends the lookup.
    static void endTrackInfoLookup(Audio100950 activity) {
        // Clearing both fields means a later cancel or recreation finds no lookup to cancel or
        // restart.
        activity.currentTask = null;
        activity.pendingTrack = null;
    }

    // The filled dialog starts at its top.
    static void resetTrackInfoScroll(Audio100950 activity) {
        // onPrepareDialog scrolls the description to this offset.
        activity.trackInfoScrollY = 0;
    }

    // Nothing is left to prepare before showDialog: onPrepareDialog fills the dialog from the fields.
    static void beforeShowingTrackInfo(Audio100950 activity) {
    }
}
