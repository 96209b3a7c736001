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

/**
 * The activity is its own click listener for the control buttons and the PlaylistAdapter's row
 * click and context menu listener. Its fields are shared by the lifecycle callbacks, the two
 * ServiceConnections, the three receivers registered in onStart and posted runnables;
 * Audio100896CacheSyncTask's doInBackground also reads playlist, audioService and cacheService
 * through its owner reference.
 */
public class Audio100896 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Static, so one helper serves every instance of this activity; isParentReachable asks it with
     * the "material" key.
     */
    private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();
    /**
     * Holds the last swatch colour other than -1 passed to onToolbarSwatchReady; it becomes the
     * background of the music controls layout.
     */
    private int toolbarSwatch;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText" and compared with the no_track string to decide whether the title may be
     * refreshed or blanked.
     */
    private String statusText;
    /**
     * Taken from the binder's serviceRef on connection and set to null only in onDestroy.
     * onServiceDisconnected clears serviceBound but leaves this reference, so code tests this
     * field for null rather than relying on serviceBound.
     */
    private AudioService audioService;
    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop;
     * the null check in onStart is what keeps a second registration from happening.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache service's onServiceConnected until onServiceDisconnected or onStop;
     * onStart binds only while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set in onCreate; the three receivers registered in onStart go through it, so only broadcasts
     * sent through the local manager inside this process reach them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled with interruption and cleared in onStop, so a pass over the playlist does not keep
     * running after the services are unbound.
     */
    private Audio100896CacheSyncTask cacheSyncTask;
    /**
     * Inflated once in onCreateDialog for dialog 2; onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog's ScrollView. onSaveInstanceState captures
     * it while the dialog shows, onPrepareDialog reapplies it in a posted runnable, and every
     * fresh result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Texts for the sections of dialog 2. onPrepareDialog shows a section only when its text is
     * non-null and non-empty; live stream results leave artist, album and year empty and fill
     * trackInfoShoutcast, tag results from the other lookups do the reverse.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched for dialog 3: set from the context menu, saved as the
     * "GettingTrackInfo" parcelable, and cleared when a result arrives, when the lookup is
     * cancelled or fails, or in onDestroy.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task; it is cancelled with interruption when the progress dialog is
     * cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last live stream whose lookup reported an error code of -3 or -1. While an item's
     * uri equals it, hasNewBadHtml is false and dialog 3 shows TrackInfo.empty() instead of
     * starting another lookup. It is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable accepts this screen's track arrays. Then the playlist comes
     * from the playlist manager service, a refresh menu item is offered, onStop saves the list and
     * onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh launch not made with fromNotification; whichever of
     * refreshPlaylistAdapter or onServiceConnected first finds both a playlist and a service may
     * play track 0, and clears the request either way.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item found in onCreateOptionsMenu, or null before the menu exists and when
     * needRefreshAction is false; showRefreshAction and hideRefreshAction expand and collapse its
     * action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that showRefreshAction ran while refreshMenuItem was still null, so
     * onCreateOptionsMenu expands the refresh view once the item exists. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; it is set alongside playlistExpandable
     * and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be on screen; its OK button or a cancel clears it. Saved
     * across recreation, and while it is true onCreate asks for the saved playlist with a maximum
     * age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. It may be a separate instance from the service's playlist;
     * matches() decides whether the service is playing this list, and onServiceConnected adopts
     * the service's instance when they match.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private LoadTask cacheWatcher;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id of the app name, resolved once in onCreate while still -1; both share actions
     * fall back to listening_to with that name when they have no track text.
     */
    int appNameId = -1;
    /**
     * The sound request (1 ringtone, 2 notification, 3 alarm) and the row position carried across
     * the permission dialog, the system permission prompt and the write-settings screen; -1 in
     * either means nothing is pending. Paths that finish or drop the request reset both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackPosition = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Reused by showToast and created on first use.
     */
    private Toast toast = null;
    /**
     * Colour ints that start at this fixed value until applyToolbarColors replaces them.
     * primaryColor tints the main controls and the active indicators, secondaryColor the idle
     * shuffle and repeat indicators.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is true between onServiceConnected and onServiceDisconnected or onStop.
     * serviceBinding marks a bind already requested, so onStart does not issue another while one
     * is outstanding; onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gate the ringtone, notification sound and alarm sound context menu entries, both when the
     * menu is built and when an entry is chosen.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    /**
     * shareEnabled gates the context menu share entry; shareMenuVisible decides whether the
     * options menu pins its share item as an action button or removes it.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Blink phase for the current time: true means the next tick makes the view VISIBLE.
     */
    private boolean marqueeVisible = false;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the activity, the main thread; dialog changes are posted through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1 for none; it takes
     * precedence over autoPlayPending and is cleared after the first attempt to play it.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Receives the AudioService binding. On connection it stores the service, brings the controls
     * up to date, then reconciles the two playlists and runs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder or the cast throws ClassCastException; the
            // reference it holds may yield null, which the null checks below allow for.
            Audio100896.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio100896.this.serviceBound = true;
            // Runs before the reconciliation below, so its isPlayingCurrentPlaylist test uses the
            // playlists as they stood when the connection arrived.
            Audio100896.this.updateSeekBarAndState();
            // A paused service that is still on this list starts the blinking time right away, as
            // a Paused broadcast would.
            if (Audio100896.this.audioService != null && Audio100896.this.isPlayingCurrentPlaylist()
                    && Audio100896.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio100896.this.startBlink();
            }
            // Three cases: the service holds a non-empty list that matches, and its instance
            // replaces ours so both sides share one Playlist object and the adapter shows it; it
            // holds a non-empty list that does not match, which is left alone; or it holds
            // nothing, and our list is handed to it.
            if (Audio100896.this.playlist != null && Audio100896.this.audioService != null) {
                Playlist current = Audio100896.this.audioService.getPlaylist();
                if (current != null && current.size() != 0) {
                    if (Audio100896.this.playlist.matches(current)) {
                        Audio100896.this.playlist = current;
                        // startIndex reset to 0 and play-on-start turned off go together here, as
                        // in playTrack and the pause, stop and restart menu actions.
                        Audio100896.this.audioService.startIndex = 0;
                        Audio100896.this.audioService.setPlayOnStart(false);
                        // The adapter is null until refreshPlaylistAdapter first runs, as while an
                        // expandable playlist is still loading.
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio100896.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                } else {
                    Audio100896.this.audioService.setPlaylist(Audio100896.this.playlist);
                    Audio100896.this.audioService.startIndex = 0;
                    Audio100896.this.audioService.setPlayOnStart(false);
                }
                // Auto-play runs once. An explicit AutoPlayTrack index from the launch intent wins
                // over the default of track 0, and both requests are cleared after use. As in
                // refreshPlaylistAdapter, it starts only when the service is stopped, or paused on
                // another list.
                boolean mayPlay = Audio100896.this.audioService.isStopped() || Audio100896.this.audioService.isPaused() && !Audio100896.this.playlist.matches(Audio100896.this.audioService.getPlaylist());
                // Example: launched with AutoPlayTrack 3 while the service is paused on another
                // list, mayPlay is true and track 3 plays; had the service been playing, nothing
                // would play, and the requests are cleared in both cases.
                if (Audio100896.this.autoPlayTrackIndex >= 0) {
                    if (mayPlay) {
                        Audio100896.this.playTrack(Audio100896.this.autoPlayTrackIndex);
                    }
                    Audio100896.this.autoPlayTrackIndex = -1;
                    Audio100896.this.autoPlayPending = false;
                } else if (Audio100896.this.autoPlayPending) {
                    if (mayPlay) {
                        Audio100896.this.playTrack(0);
                    }
                    Audio100896.this.autoPlayPending = false;
                }
            }
            // Reads the modes again, after the playlist may have been swapped above.
            Audio100896.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag drops; audioService keeps its old reference, so later calls still
            // reach that object until onDestroy or the next connection replaces it.
            Audio100896.this.serviceBound = false;
        }
    };
    /**
     * Receives the AudioCacheService binding and gives it the cache file names.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio100896.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio100896.this.cacheBound = true;
            // setCurrentFilename receives the literal "audio_cache.dat" before loadAndMerge
            // receives this screen's "Audio100896_cache.dat"; changing either literal changes the
            // names the cache service is handed.
            Audio100896.this.cacheService.setCurrentFilename("audio_cache.dat");
            Audio100896.this.cacheService.loadAndMerge("Audio100896_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The flag drops so the next onStart binds again; cacheService itself keeps its
            // reference.
            Audio100896.this.cacheBound = false;
            Audio100896.this.cacheWatcher = null;
        }
    };
    // Toggles the current time text on and off while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Until setCurrentTimeText has looked up the time view, ticks do nothing.
            if (Audio100896.this.currentTimeView != null) {
                TextView view;
                int visibility;
                // Each tick flips marqueeVisible between VISIBLE and INVISIBLE,
                // which keeps the view's space so the controls do not shift while the time blinks.
                if (Audio100896.this.marqueeVisible) {
                    view = Audio100896.this.currentTimeView;
                    visibility = View.VISIBLE;
                } else {
                    view = Audio100896.this.currentTimeView;
                    visibility = View.INVISIBLE;
                }
                view.setVisibility(visibility);
                Audio100896.this.marqueeVisible = !Audio100896.this.marqueeVisible;
            }
        }
    });
    /**
     * Polls the service once a second. It reposts itself only after a tick that finds isPlaying
     * true, so pausing or stopping ends the chain without removing callbacks; a missing seek bar
     * or service also ends it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio100896.this.audioService != null) {
                if (Audio100896.this.seekBar != null) {
                    int position = Audio100896.this.audioService.getPosition();
                    // A position of -1 is shown as 0:00, while the seek bar receives -1 as given.
                    if (position != -1) {
                        Audio100896.this.seekBar.setProgress(position);
                        Audio100896.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio100896.this.seekBar.setProgress(position);
                        Audio100896.this.setCurrentTimeText("0:00");
                    }
                    if (Audio100896.this.audioService.isPlaying()) {
                        // The next tick is posted on the seek bar view, so it runs on the main
                        // thread like the rest of the UI code.
                        Audio100896.this.seekBar.postDelayed(Audio100896.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for one item: the title followed by whichever of artist, album and year
     * exist in parentheses, then the uri when the item is shareable, all passed to the
     * listening_to string. Without a title only the uri is used, and without either the format
     * gets an empty argument. Example: title Song, artist A, no album, year 1999 gives Song (A,
     * 1999).
     */
    private String describeItem(AudioItem item) {
        String text = "";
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
                    String details = title + " (";
                    if (hasArtist) {
                        String withArtist = details + artist;
                        details = hasAlbum ? withArtist + ", " + album : withArtist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // title is non-empty on this branch, so a shareable item always gets a space
                // between the title and its uri.
                text = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // Without a title the uri alone is used, with no shareable check.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Second stage of the set-sound flow, reached once system settings may be written. It records
     * the request, then either explains and asks for storage write permission, asks at once, or,
     * when permission is already granted, sets the sound immediately.
     */
    private void setAudioAsSoundWithPermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackPosition = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the app's own dialog comes first
            // and the system prompt follows only from its positive button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Only the positive
                        // button goes on to the system prompt; any other answer, or a cancel,
                        // drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio100896.this.pendingRequestCode = -1;
                                Audio100896.this.pendingTrackPosition = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio100896.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio100896.this.pendingRequestCode);
                                return;
                            default:
                                Audio100896.this.pendingRequestCode = -1;
                                Audio100896.this.pendingTrackPosition = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio100896.this.pendingRequestCode = -1;
                        Audio100896.this.pendingTrackPosition = -1;
                    }
                });
                return;
            }
            // The sound request code doubles as the permission request code, so
            // onRequestPermissionsResult can map 1, 2 and 3 back to a sound type; the pending
            // position must stay set until that callback reads it.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Permission already granted: requests 1, 2 and 3 become RingtoneManager's ringtone,
        // notification and alarm types; any other code sets nothing but still clears the pending
        // request below.
        switch (requestCode) {
            case 1:
                this.setAudioAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.setAudioAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.setAudioAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackPosition = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist file; PlaylistManagerReceiver handles
     * PLAYLIST_LOADED and PLAYLIST_NOT_LOADED. Callers pass a maximum age of one day (24
     * hours) or 0.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.seltatix.indiafmradios.Audio100896.PlaylistManager.action.LOAD", null, this, Audio100896_PlaylistManager.class);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", "Audio100896_playlist.json");
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        // The manager answers with local broadcasts, which reach PlaylistManagerReceiver only
        // while it is registered between onStart and onStop.
        this.startService(intent);
    }

    /**
     * Fills the dialog 2 fields for a live stream. With real info the title gains the current song
     * after a blank line and trackInfoShoutcast lists online or offline status, listeners, peak,
     * maximum and bitrate, one per line; without it only the item title remains. Artist, album and
     * year are emptied in both cases, so those sections stay hidden.
     */
    private void applyTrackInfo(AudioItem item, TrackInfo info) {
        String shoutcast;
        // Compared by reference with TrackInfo.empty().
        if (info != null && info != TrackInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // Example: item title Radio and song title Hit give Radio, two line separators, then
            // Hit; an empty song title leaves just Radio.
            this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(separator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    // The split-out track info helper TrackInfoPlaceholderRunnable reaches the activity's private
    // steps through these.
    // Ends the lookup.
    static void endTrackInfoLookup(Audio100896 activity) {
        // These are the same two fields showTrackInfo clears first; with pendingTrackItem null, a
        // later preparation of dialog 3 only removes it.
        activity.infoTask = null;
        activity.pendingTrackItem = null;
    }

    // The filled dialog starts at its top.
    static void resetTrackInfoScroll(Audio100896 activity) {
        activity.trackInfoScrollY = 0;
    }

    // Nothing is left to prepare before showDialog: onPrepareDialog fills the dialog from the fields.
    static void beforeShowingTrackInfo(Audio100896 activity) {
    }

    /**
     * Delivers a live stream lookup result. The lookup state is cleared at once and the dialog
     * work is posted to the main thread: dialog 3 is removed, the fields are filled, and only then
     * is dialog 2 shown, since onPrepareDialog reads those fields.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        this.infoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio100896.this.removeDialog(3);
                    Audio100896.this.applyTrackInfo(item, info);
                    Audio100896.this.trackInfoScrollY = 0;
                    Audio100896.this.showingTrackInfo = true;
                    Audio100896.this.showDialog(2);
                    Audio100896.this.hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Recolours the shuffle button: SEQUENTIAL sets the shuffle icon and the secondary colour,
     * SHUFFLE keeps the current icon and uses the primary colour, any other value gets the icon
     * and the secondary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                case SHUFFLE:
                    color = this.primaryColor;
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's list and to the service's list, redraws the
     * indicator, stores the mode and shows the message when one is given. Choosing SHUFFLE
     * reshuffles the activity's list every time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is reshuffled only when there is no activity list or hasSameOrder
            // reports a different order, so a list just shuffled above, or one already in our
            // order, is not shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(mode);
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Saved by enum name with a synchronous commit; loadShuffleMode reads it back with
                // valueOf, which throws IllegalArgumentException for a name that is not a
                // constant, so renaming a ShuffleMode constant breaks stored values.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Recolours the repeat indicator: OFF shows the repeat icon in the secondary colour, ONE_TRACK
     * the repeat-one icon and ALL_TRACKS the repeat icon in the primary colour; the last
     * setColorFilter call, with the chosen colour, is the one that stays.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.primaryColor;
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, the service is told through its own setRepeatMode and the playlist's field
     * is set separately; the mode is stored by name under REPEAT_MODE, and loadRepeatMode has the
     * same valueOf rule.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIndicator(mode);
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * One listener handles both buttons and tells them apart by its which argument; the cancel
     * listener covers a dismissal through back, where neither button fires.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown only while playing this playlist; otherwise play is shown. The hidden one
     * is GONE, so only one of the two buttons takes space. The buttons are looked up lazily.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False while the cache service is unbound or the path is null or empty; otherwise the cache
     * service maps the path and the file's existence decides. The cache sync task calls it from
     * doInBackground, so there the file check runs off the main thread.
     */
    private boolean isCachedOnDisk(String path) {
        return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getCachedPath(path)).exists();
    }

    /**
     * True when url is non-null and differs from the last uri marked bad; with no bad uri
     * recorded, every non-null url counts as new.
     */
    private boolean hasNewBadHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * First stage of the set-sound flow when system settings may not be written. The positive
     * button opens the system write-settings screen for this package with request code 50;
     * onActivityResult then resumes with the request and position kept here.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackPosition = position;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio100896.this.pendingRequestCode = -1;
                        Audio100896.this.pendingTrackPosition = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package name is a literal, so it has to equal this app's package for
                        // the screen to be about this app.
                        intent.setData(Uri.parse("package:com.seltatix.indiafmradios"));
                        Audio100896.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio100896.this.pendingRequestCode = -1;
                        Audio100896.this.pendingTrackPosition = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio100896.this.pendingRequestCode = -1;
                Audio100896.this.pendingTrackPosition = -1;
            }
        });
    }

    /**
     * Moves the service onto a newly loaded or expanded list while keeping its place. When the
     * service's list matches the new one, the current index is carried over: kept when it still
     * points at the service's current item, otherwise found by item and then by uri. A
     * non-matching service list is left untouched, and a service with no list simply receives the
     * new one.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.checkState();
                // Callers have already assigned newPlaylist to this.playlist, so this compares the
                // service playlist with the incoming one by reference. The same instance skips
                // index matching and only receives the player state.
                if (current != newPlaylist) {
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // Example: the service's list has index 2 but the item there is not the one
                    // playing; indexOf finds the playing item at 5 in the new list, or indexOfUrl
                    // finds it by uri, and 5 becomes the new current index. When both give -1 the
                    // index is not valid and the new list keeps its own.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied in both the matched case and the case where the
                // service already holds this very instance.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * A single Toast is reused, so quick successive messages replace each other instead of
     * queueing. Null or empty messages are ignored.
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
     * Sets primaryColor and secondaryColor and tints the playback controls. A colour of -1 means
     * none was given, so the toolbar theme's text colour is used; if no toolbar theme is defined,
     * primaryColor keeps its previous value. secondaryColor is derived from the theme and
     * primaryColor, and equals primaryColor without a theme.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, theme));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }
        this.secondaryColor = this.primaryColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, theme), this.primaryColor);
        }
        // Play, pause, previous, next and both time texts take the primary colour; the shuffle and
        // repeat indicators take the secondary one until their next indicator update.
        ImageView play = (ImageView) this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }
        TextView timeCurrent = (TextView) this.findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.primaryColor);
        }
        ImageView prev = (ImageView) this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) this.findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.primaryColor);
        }
    }

    /**
     * Last step of the set-sound flow. Checks run in order: mounted external storage, a playlist,
     * a valid row, not a live stream, and telephony when a ringtone is wanted; the first failure
     * shows a long toast and returns. Otherwise SetRingtoneService receives the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setAudioAsSound(int position, int soundType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A device without telephony can still take notification and alarm sounds;
                    // only ringtones are refused.
                    if (!this.hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up on first use and cached; a missing view makes the call do nothing.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Plays one row: the playlist's current index moves first, then, when the adapter has an item
     * at that row and the service is known, the service gets this playlist and a start intent with
     * its play action and TRACK_INDEX. Starting it, not only binding, keeps the service started
     * after this activity unbinds.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // Without an adapter item or a service, only the index change above happens.
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setPlayOnStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes updateSeekBarAndState take the title from the
            // service, which it does whenever trackTitleView is null.
            this.trackTitleView = null;
            // When not yet bound, the UI refresh is left to
            // onServiceConnected.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updateSeekBarAndState();
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event": "Audio" lower-cased plus the suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label; any value other than ringtone, notification or
     * alarm throws IllegalArgumentException, so callers must pass one of those three.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        if (soundType != RingtoneManager.TYPE_ALARM) {
            switch (soundType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return this.getString(resId);
    }

    /**
     * statusText is updated even when the view cannot be found, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Starts a fresh build of the playlist from the track resource arrays. A Playlist with the
     * same id string as the one built in onCreate and the current modes is placed in the manager's
     * static slot before the EXPAND intent is sent. PLAYLIST_EXPANDED, or ERROR with
     * ERROR_EXPANDING, collapses the refresh action expanded at the end.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.seltatix.indiafmradios.Audio100896.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio100896_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio100896/playlist_7";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio100896_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID", R.array.Audio100896_track_files);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio100896_track_titles);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio100896_track_descriptions);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio100896_track_types);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", "Audio100896_playlist.json");
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Shows this.playlist in the list: the adapter is created once with this activity as its click
     * and context menu listener, and later only its playlist is replaced. The saved scroll row is
     * reapplied each time. When the service is known a pending auto-play runs here; without a
     * service the requests stay for onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio100896));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.restoreScrollPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrackIndex >= 0) {
                boolean sameId = this.playlist.matches(this.audioService.getPlaylist());
                // The track plays only when the service is stopped, or paused on a different list;
                // a service playing or paused on this list is left alone, and the request is
                // dropped either way.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameId) {
                    this.playTrack(this.autoPlayTrackIndex);
                }
                this.autoPlayTrackIndex = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                boolean sameId = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameId) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file. getPreferences holds this
     * activity's scroll position and track state separately.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.seltatix.indiafmradios.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The playlist and service fallbacks are reached only when loadRepeatMode returns null, which
     * happens only for a null preferences object; a missing key already yields OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.loadRepeatMode();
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

    /**
     * As in getRepeatMode, a missing key yields SEQUENTIAL and the fallbacks apply only to a null
     * preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = this.loadShuffleMode();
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

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences preferences = this.getPrefs();
        return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences preferences = this.getPrefs();
        return preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Reads "listIndex" from this activity's own preferences, 0 when absent, and scrolls there;
     * nothing happens before the layout manager exists.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible (NO_POSITION), so
     * restoreScrollPosition gets a usable index. The playlist's player state and current track go
     * into the same synchronous commit. Nothing is saved before the layout manager exists.
     */
    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Zeroes the bar and the time text; the seek bar is looked up again if onStop dropped it.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * False while the service is unknown or there is no playlist; otherwise matches decides for
     * the service's playlist. The receivers and the controls use it to tell whether the service's
     * state belongs to this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * The runtime write-settings check exists only from Build.VERSION_CODES.M on; earlier versions
     * are treated as always allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony() {
        // "phone" is the value of Context.TELEPHONY_SERVICE.
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts blinking the current time text; resetTextBlink stops it.
     */
    private void startBlink() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view; before the menu exists it only records the request
     * in startProgressWhenReady.
     */
    private void showRefreshAction() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        this.startProgressWhenReady = pending;
    }

    /**
     * Collapses the refresh action view when the item exists and always drops a remembered
     * request.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Brings the controls in line with the service. When the service plays this list, the bar is
     * enabled, its max, position, times and, when allowed, the title come from the service, a
     * one-second tick is scheduled while playing, and a seek listener is attached. Otherwise every
     * control shows the idle state and the rows are redrawn.
     */
    private void updateSeekBarAndState() {
        // Looked up on every call, so the reference is current even after onStop cleared it.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when no title view is cached, no status is known,
                    // or the status is no_track, so text set by broadcasts, such as an error
                    // message, is not overwritten here.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();
                    String time;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        time = "0:00";
                    }
                    this.setCurrentTimeText(time);
                    int duration = this.audioService.getDuration();
                    // A duration of -1 shows as 0:00, as a position of -1 does above.
                    this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service still plays this list;
                        // the time text follows the drag in either case.
                        if (fromUser && Audio100896.this.audioService != null) {
                            if (Audio100896.this.isPlayingCurrentPlaylist()) {
                                Audio100896.this.audioService.seekTo(progress);
                            }
                            Audio100896.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                this.updatePlayPauseVisibility(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseVisibility(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.resetTextBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands this.playlist to the manager through its static slot, then asks it to write the list
     * to the playlist JSON file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.seltatix.indiafmradios.Audio100896.PlaylistManager.action.SAVE", null, this, Audio100896_PlaylistManager.class);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", "Audio100896_playlist.json");
        Audio100896_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Acts only once the time view has been looked up; the blink stops and the text is forced
     * VISIBLE, so a stop during the hidden phase does not leave the time invisible.
     */
    private void resetTextBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative indexes are ignored; RecyclerView.NO_POSITION is -1 and falls in this case.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        this.playTrack(index);
        getEventName();
        this.getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio100896");
    }

    /**
     * Builds a row's context menu. The group id encodes the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the row index, which
     * onContextItemSelected decodes. An invalid row gets no entries, and the ringtone entry also
     * needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio100896_activity_title);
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
        // Class names of the parent screens come from the activity_000_classes array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" key.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the write-settings screen opened by requestWriteSettingsPermission. The result
     * code is ignored and canWrite is checked again; a kept request resumes through
     * setAudioAsSoundWithPermission, which may still ask for storage permission. super sees every
     * result, including 50.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackPosition != -1) {
                    this.setAudioAsSoundWithPermission(this.pendingRequestCode, this.pendingTrackPosition);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play hands this playlist to the service and starts it at the
     * current index, or 0 without a playlist; unlike playTrack it does not bind. Pause and stop go
     * to the service by action. Previous and next move the service when it plays this list;
     * otherwise only this list's current index moves and the rows redraw.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio100896");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes, reading the current one from preferences
                // first.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    return;
                }
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
                // toast.
                switch (this.getRepeatMode()) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Decodes a context menu choice: the item id is the row and the group id the action. Item id
     * -1 goes straight to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Track info: storing the item and showing dialog 3 is all that happens here;
        // onPrepareDialog starts the lookup for pendingTrackItem.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    this.pendingTrackItem = selected;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Sound entries run the two-stage flow: write-settings permission first, then storage
            // permission inside setAudioAsSoundWithPermission.
            case 1:
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.setAudioAsSoundWithPermission(1, itemId);
                        break;
                    }
                    this.requestWriteSettingsPermission(1, itemId);
                }
                break;
            case 2:
                if (this.notificationSoundEnabled) {
                    if (this.canWriteSettings()) {
                        this.setAudioAsSoundWithPermission(2, itemId);
                        break;
                    }
                    this.requestWriteSettingsPermission(2, itemId);
                }
                break;
            case 3:
                if (this.alarmSoundEnabled) {
                    if (this.canWriteSettings()) {
                        this.setAudioAsSoundWithPermission(3, itemId);
                        break;
                    }
                    this.requestWriteSettingsPermission(3, itemId);
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(itemId);
                        if (selected != null) {
                            String description = this.describeItem(selected);
                            // An empty description falls back to listening_to with the app name.
                            String text = description.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId)) : description;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            // Downloads a remote, non-live track and plays it when done. Each PendingIntent gets a
            // fresh request code from IdGenerator.next(); intents differing only in extras would
            // otherwise match an existing PendingIntent and, with flags 0, keep its old extras.
            case 11:
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null && selected.isRemote() && !selected.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist current = this.playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.seltatix.indiafmradios.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
                        if (current != null) {
                            playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_ID", current.id);
                        }
                        playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_MANAGER_PREFIX", Audio100896_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.seltatix.indiafmradios.extra.TITLE", title);
                        }
                        // The load intent gets its own PendingIntent with another fresh code and
                        // travels inside the play intent as PLAYLIST_LOAD_INTENT, next to the
                        // manager's action prefix and this list's id.
                        Intent loadIntent = Audio100896_PlaylistManager.createLoadIntent(this, "Audio100896_playlist.json");
                        playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise a DOWNLOAD intent carries the uri, autoplay true and the
                            // play PendingIntent.
                            if (this.cacheService != null) {
                                this.cacheService.download(selected.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY_INTENT", service);
                                this.startService(downloadIntent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio100896");
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Download only: the same two routes as above, with autoplay false when the intent
            // route is used.
            case 12:
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null && selected.isRemote() && !selected.type.isLiveStream()) {
                        if (this.cacheService == null) {
                            Intent downloadIntent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                            break;
                        }
                        this.cacheService.requestDownload(selected.uri);
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; without it nothing happens.
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                        this.cacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            // Both codes play the row the same way a row click does.
            case 14:
            case 15:
                this.playTrack(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio100896");
                break;
            // Pause and stop act only when the row is the current item of the list the service is
            // playing; other rows are ignored.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setPlayOnStart(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setPlayOnStart(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Restart from the beginning: on the row being played the service seeks to 0 and, when
            // bound, the cache progress resets; on any other row only the cache progress resets,
            // and only with the cache service bound. Rows redraw only after a change.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setPlayOnStart(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy, directly through the bound cache service or with a DELETE
            // intent carrying the uri.
            case 19:
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                        if (this.cacheService == null) {
                            Intent deleteIntent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", selected.uri);
                            this.startService(deleteIntent);
                            break;
                        }
                        this.cacheService.deleteCached(selected.uri);
                    }
                }
                break;
            // Unknown groups go to super; every handled group returns true below.
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Sets up the screen and the playlist. Controls are inflated and wired, saved state is
     * restored, launch extras decide auto-play, and the playlist is then requested from the
     * manager, built directly from resources, or, while the manager is already loading, left to
     * its broadcasts.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio100896_activity_title);
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from the music_controls layout instead of
            // taking the stub's id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) this.findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameId == -1) {
            this.appNameId = AppInfo.getAppNameId(this);
        }
        boolean trackInfoPending;
        if (bundle != null) {
            // The dialog flag is restored, and a lookup that was running when state was saved also
            // counts as pending; either one makes an expandable list load with a maximum age of 0
            // below.
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // A restored status text goes back into the title view right away.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = this.getIntent();
        boolean fromNotification;
        if (intent != null) {
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Example: a rotation recreates the activity with a bundle, and a launch may carry
        // fromNotification true; neither auto-plays, only a fresh launch without that extra does.
        this.autoPlayPending = bundle == null && !fromNotification;
        // With the manager idle, an expandable list is loaded from its saved file; otherwise the
        // list is built here at once from the four track arrays and shown.
        if (!Audio100896_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio100896_track_types, R.array.Audio100896_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // DAY_IN_MILLIS is 86,400,000; 0 is passed when track info is showing or being
                // fetched.
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio100896/playlist_7";
                Playlist.PlaylistExpander withTracks = builder.addTracks(this, R.array.Audio100896_track_files, R.array.Audio100896_track_titles, R.array.Audio100896_track_descriptions, R.array.Audio100896_track_types);
                withTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withTracks.shuffleMode = this.getShuffleMode();
                withTracks.repeatMode = this.getRepeatMode();
                withTracks.ownerClassName = this.getClass().getName();
                this.playlist = withTracks.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            // While the manager is already loading, its broadcasts will deliver the list; a fresh
            // start only needs the two flags, which a restored bundle already carries.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio100896_track_types, R.array.Audio100896_track_files);
            }
            // A running expansion gets its refresh action back.
            if (Audio100896_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        // The volume keys control music volume here.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // "window" is the value of Context.WINDOW_SERVICE.
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // Starts with the theme colours; onToolbarSwatchReady may apply a swatch colour later.
        this.applyToolbarColors(-1);
    }

    /**
     * Creates the two managed dialogs: 2 shows track info in the inflated layout, 3 is an
     * indeterminate progress dialog for a running lookup. Their contents are set in
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Clearing the flag keeps the dialog from being filled again and from
                        // being saved as showing.
                        Audio100896.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio100896.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running lookup with interruption and
                // removes the dialog; with no task running, the cancel changes nothing here.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio100896.this.infoTask != null) {
                            Audio100896.this.infoTask.cancel(true);
                            Audio100896.this.infoTask = null;
                            Audio100896.this.pendingTrackItem = null;
                            Audio100896.this.removeDialog(3);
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
     * The refresh item is kept only when the playlist can be refreshed, and a spinner requested
     * before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned as an action with its icon when shareMenuVisible, and removed
        // otherwise.
        if (this.shareMenuVisible) {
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
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad again into the same layout onCreate used.
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the service reference; unbinding and unregistering were
     * done in onStop.
     */
    @Override
    public void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * goto_current_track always answers with the no_current_track toast. Refresh saves the scroll
     * row first, and refreshPlaylistAdapter scrolls back to it when PLAYLIST_EXPANDED delivers the
     * new list. The repeat items count as handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                this.saveScrollPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio100896");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // With a track loaded, the text is listening_to around the now playing text,
                // unless that is empty or no_track, followed by the uri of a shareable current
                // item. Without a service track it falls back to describeItem of this list's
                // current item.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = this.audioService.getCurrentItem();
                    if (current != null && current.isShareable()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeItem(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle items return false, so super.onOptionsItemSelected also receives them.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // super is consulted only when no case handled the item.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * The list position is saved whenever the screen pauses, so restoreScrollPosition finds it
     * when the list is next refreshed.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveScrollPosition();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2, each section is shown only when its text is non-empty and hidden with GONE
     * otherwise; the title falls back to track_has_no_title. For dialog 3, the lookup for
     * pendingTrackItem starts here, so it also runs when the dialog is recreated.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled only while showingTrackInfo is true and its view exists; the same
        // show or hide pattern repeats for artist, album, year, trackInfoShoutcast and
        // description.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView title = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    title.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has laid out the new
                        // text; it is done only on the path where the description shows.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio100896.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup for pendingTrackItem. Live streams use StreamInfoTask2
            // unless their uri last failed; assets use AssetInfoTask and other items
            // StreamInfoTask, both reporting to the same listener.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (this.hasNewBadHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        StreamInfoTask2 task = new StreamInfoTask2(new StreamInfoTask2.ResultListener() {
                            @Override
                            public void onResult(TrackInfo info) {
                                Audio100896.this.showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String uri, int code) {
                                // Only codes -3 and -1 mark the uri as not worth asking again.
                                if (code == -3 || code == -1)
                                    Audio100896.this.lastBadHtml = uri;
                            }
                        });
                        this.infoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    // A stream whose uri last failed skips a new lookup and opens dialog 2 with
                    // TrackInfo.empty(), which applyTrackInfo treats as no info.
                    this.showTrackInfo(item, TrackInfo.empty());
                    return;
                }
                this.pendingTrackItem = item;
                // Shared by both non-live tasks: it ends the lookup, removes dialog 3 and fills
                // dialog 2, with blank tags hiding their sections and a blank or null title
                // falling back to the item's title.
                TrackInfoListener callback = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackMetadata metadata) {
                        // No tags read: every tag blank.
                        String title = metadata != null ? metadata.title : "", album = metadata != null ? metadata.album : "", artist = metadata != null ? metadata.artist : "", year = metadata != null ? metadata.year : "";
                        Audio100896.this.infoTask = null;
                        Audio100896.this.pendingTrackItem = null;
                        Audio100896.this.removeDialog(3);
                        Audio100896.this.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        Audio100896.this.trackInfoAlbum = album;
                        Audio100896.this.trackInfoArtist = artist;
                        Audio100896.this.trackInfoYear = year;
                        Audio100896.this.trackInfoShoutcast = "";
                        Audio100896.this.trackInfoDescription = item.description;
                        Audio100896.this.trackInfoScrollY = 0;
                        Audio100896.this.showingTrackInfo = true;
                        Audio100896.this.showDialog(2);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    this.infoTask = task;
                    try {
                        String uri = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Example: folder audio and uri a.mp3 give audio/a.mp3; a null or empty
                        // folder uses the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio100896.this.removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask task = new StreamInfoTask(callback);
                this.infoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is removed in
            // a posted runnable.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio100896.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the saved modes each time the menu
     * is shown; OFF is the default repeat entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checked = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checked = subMenu.findItem(itemId);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of the storage permission request. An
     * empty array (an interrupted request) counts as denied. Request 3 maps to sound type 4. The
     * pending values are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // The permission callback carries only the request code, so the row comes from
                // pendingTrackPosition stored before the prompt.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAudioAsSound(this.pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAudioAsSound(this.pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAudioAsSound(this.pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackPosition = -1;
    }

    /**
     * Only expandable playlists are refreshed on return. The manager's stored status decides:
     * EXPANDED builds the list anew, SAVED reloads the file with a one-day maximum age, and any
     * other status reloads nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio100896_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; the next
        // onPause clears the mark.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info and refresh state that onCreate restores. The dialog's scroll offset is
     * read from the live view only while the dialog shows; otherwise no TrackInfoScrollY is
     * written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The pending lookup item is saved so onCreate restores it as pendingTrackItem.
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service with a START intent and PLAYER_TYPE 0 unless bound or binding, binds
     * the cache service unless bound, registers the three receivers, then redraws the controls.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.streamMode = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.seltatix.indiafmradios.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.seltatix.indiafmradios.broadcast.STATE_CHANGED");
            filter.addAction("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.seltatix.indiafmradios.broadcast.POSITION_CHANGED");
            filter.addAction("com.seltatix.indiafmradios.broadcast.TRACK_CHANGED");
            filter.addAction("com.seltatix.indiafmradios.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.seltatix.indiafmradios.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.seltatix.indiafmradios.Audio100896.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.seltatix.indiafmradios.Audio100896.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.seltatix.indiafmradios.Audio100896.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.seltatix.indiafmradios.Audio100896.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.seltatix.indiafmradios.Audio100896.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        // audioService is not cleared in onStop, so after a restart this first update may use the
        // reference from the earlier binding until onServiceConnected runs again.
        this.updateSeekBarAndState();
    }

    /**
     * Tears down what onStart set up: an expandable list is saved unless the manager is already
     * saving, the cache sync is cancelled, both services are unbound, the receivers unregistered,
     * the cached views dropped and the refresh action collapsed.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio100896_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The title and seek bar views are looked up again after the next start.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    /**
     * A swatch other than -1 colours the music controls background; the colour goes to
     * applyToolbarColors, where -1 selects the theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int color) {
        if (swatch != -1) {
            this.toolbarSwatch = swatch;
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarSwatch);
            }
        }
        this.applyToolbarColors(color);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The screen uses the audio_main layout.
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.seltatix.indiafmradios.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED adopt the manager's current
     * playlist with the saved modes, merge it with the service, show it and update the indicators;
     * LOADED also saves it and refreshes the controls, EXPANDED collapses the refresh action.
     * NOT_LOADED starts an expansion, and an ERROR with ERROR_EXPANDING collapses the refresh
     * action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean attachToService = true;
            if ("com.seltatix.indiafmradios.Audio100896.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before this.playlist is replaced: the list is pushed to the service only
                // when the service is known and has no list or one that matches the old list.
                // Example: a service busy with another screen's list is left alone.
                if (Audio100896.this.audioService == null
                        || Audio100896.this.audioService.getPlaylist() != null && !Audio100896.this.audioService.getPlaylist().matches(Audio100896.this.playlist)) {
                    attachToService = false;
                }
                // Modes are read before the swap; with preferences present they come from there,
                // so the loaded list takes the stored choices.
                Playlist.RepeatMode repeatMode = Audio100896.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio100896.this.getShuffleMode();
                Playlist loaded = Audio100896_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio100896.this.playlist = loaded;
                    Audio100896.this.playlist.repeatMode = repeatMode;
                    Audio100896.this.playlist.shuffleMode = shuffleMode;
                    Audio100896.this.mergePlaylist(Audio100896.this.playlist);
                    Audio100896.this.refreshPlaylistAdapter();
                    Audio100896.this.updateModeIndicators();
                    Audio100896.this.savePlaylist();
                    if (attachToService) {
                        Audio100896.this.audioService.setPlaylist(Audio100896.this.playlist);
                        Audio100896.this.audioService.startIndex = 0;
                    }
                    // The controls and blink are updated here as in onServiceConnected, since the
                    // service may already be playing or paused on this list.
                    Audio100896.this.updateSeekBarAndState();
                    if (Audio100896.this.audioService != null && Audio100896.this.isPlayingCurrentPlaylist()
                            && Audio100896.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio100896.this.startBlink();
                    }
                }
                return;
            }
            if ("com.seltatix.indiafmradios.Audio100896.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio100896.this.expandPlaylist();
                return;
            }
            if ("com.seltatix.indiafmradios.Audio100896.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio100896.this.audioService == null
                        || Audio100896.this.audioService.getPlaylist() != null && !Audio100896.this.audioService.getPlaylist().matches(Audio100896.this.playlist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = Audio100896.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio100896.this.getShuffleMode();
                Playlist expanded = Audio100896_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio100896.this.playlist = expanded;
                    Audio100896.this.playlist.repeatMode = repeatMode;
                    Audio100896.this.playlist.shuffleMode = shuffleMode;
                    Audio100896.this.mergePlaylist(Audio100896.this.playlist);
                    Audio100896.this.refreshPlaylistAdapter();
                    Audio100896.this.updateModeIndicators();
                    if (attachToService) {
                        Audio100896.this.audioService.setPlaylist(Audio100896.this.playlist);
                        Audio100896.this.audioService.startIndex = 0;
                    }
                }
                Audio100896.this.hideRefreshAction();
                return;
            }
            if (!"com.seltatix.indiafmradios.Audio100896.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.seltatix.indiafmradios.Audio100896.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.seltatix.indiafmradios.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException when STATUS is not a PlaylistStatus
                    // name; only ERROR_EXPANDING has an effect.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Audio100896.this.hideRefreshAction();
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
     * Mirrors the audio service's broadcasts into the controls, but only while the service plays
     * this list; broadcasts about any other list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio100896.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.seltatix.indiafmradios.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.seltatix.indiafmradios.extra.STATE");
                intent.getIntExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState: valueOf throws NullPointerException
                // when it is missing and IllegalArgumentException for an unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button and a zeroed bar with the new title,
                    // Stopped the play button, a reset bar and a blank title unless it reads
                    // no_track, Playing a full update, Paused the play button and a blinking time.
                    // Rows redraw for every state.
                    case Preparing:
                        if (Audio100896.this.audioService != null) {
                            Audio100896.this.setTrackTitle(Audio100896.this.audioService.getNowPlayingText());
                        }
                        Audio100896.this.updatePlayPauseVisibility(true);
                        Audio100896.this.resetTextBlink();
                        if (Audio100896.this.seekBar != null) {
                            Audio100896.this.seekBar.setProgress(0);
                        }
                        Audio100896.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Audio100896.this.resetSeekBar();
                        Audio100896.this.updatePlayPauseVisibility(false);
                        Audio100896.this.resetTextBlink();
                        if (Audio100896.this.statusText != null
                                && !Audio100896.this.statusText.equals(Audio100896.this.getString(R.string.no_track))) {
                            Audio100896.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio100896.this.updateSeekBarAndState();
                        Audio100896.this.updatePlayPauseVisibility(true);
                        Audio100896.this.resetTextBlink();
                        break;
                    case Paused:
                        Audio100896.this.updatePlayPauseVisibility(false);
                        Audio100896.this.startBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Audio100896.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.seltatix.indiafmradios.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio100896.this.seekBar != null) {
                    // SEEK_POSITION defaults to 0 when absent; nothing happens before the seek bar
                    // is known.
                    int position = intent.getIntExtra("com.seltatix.indiafmradios.extra.SEEK_POSITION", 0);
                    Audio100896.this.seekBar.setProgress(position);
                    Audio100896.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.seltatix.indiafmradios.extra.NOW_PLAYING_TEXT");
                // Example: text arrives while the service is Stopped and the title shows something
                // other than no_track, so the title is blanked instead; a missing or empty text
                // shows no_track.
                if (text != null && text.length() != 0) {
                    if (Audio100896.this.audioService != null && Audio100896.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio100896.this.statusText != null
                            && !Audio100896.this.statusText.equals(Audio100896.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio100896.this.getString(R.string.no_track);
                }
                Audio100896.this.setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED is received but changes nothing here; ERROR shows its message as the
            // title when one is present.
            if (!"com.seltatix.indiafmradios.broadcast.TRACK_CHANGED".equals(action)
                    && "com.seltatix.indiafmradios.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.seltatix.indiafmradios.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio100896.this.setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records for this list with the disk and with playback on a
     * background thread, and reports whether any record changed. It reads the owner's fields
     * directly, so owner must be set before execute.
     */
    final class Audio100896CacheSyncTask extends AsyncTask {
        Audio100896 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist current = this.owner.playlist;
            boolean changed = false;
            // Without a playlist or a bound cache service nothing is checked and the result is
            // false.
            if (current != null && this.owner.cacheService != null) {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean networkAvailable = NetworkState.isConnected();
                if (this.owner.audioService != null) {
                    boolean playingThisPlaylist = this.owner.playlist.matches(this.owner.audioService.getPlaylist());
                    // Off this list the playing item is AudioItem.empty(), and the status update
                    // below requires both playingThisPlaylist and isPlayingItem in any case.
                    AudioItem playingItem = playingThisPlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.owner.playlist.size();
                    changed = false;
                    // The loop also stops once the task is cancelled, which onStop does.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);
                            if (this.owner.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.owner.cacheService.getCacheItem(uri);
                                // Disk check: a record flagged downloaded whose file is gone, or
                                // whose storage is unavailable, loses the flag; a DOWNLOADED
                                // record without the flag gets it back when the file exists and
                                // drops to NONE when it does not.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && this.owner.isCachedOnDisk(cacheItem.fileName))) {
                                        this.owner.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.owner.isCachedOnDisk(cacheItem.fileName)) {
                                        this.owner.cacheService.setItemFlag(uri, true);
                                    } else {
                                        this.owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With a network, a QUEUED remote, non-live item is requested
                                // again; a PLAYING or STREAMING record that is not the item being
                                // played on this list becomes STOPPED.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        this.owner.cacheService.requestDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isPlayingItem)) {
                                    this.owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The item being played gets STREAMING or PLAYING while the service
                            // plays and PAUSED while it is paused; in any other service state its
                            // record is left as is.
                            if (playingThisPlaylist && isPlayingItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        service = this.owner.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = this.owner.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.owner.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the disk check runs; the continue statements
                    // skip marking a change for records that already agree with the disk.
                    int count = this.owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.owner.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.owner.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && this.owner.isCachedOnDisk(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.owner.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.owner.isCachedOnDisk(cacheItem.fileName)) {
                                        this.owner.cacheService.setItemFlag(uri, true);
                                    } else {
                                        this.owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.owner.playlist != null) {
                AudioCacheService service = this.owner.cacheService;
            }
            // Boxed to Boolean for onPostExecute, which redraws the rows only for a change and
            // only when the task was not cancelled.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
