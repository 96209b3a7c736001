/*
 * Runs a music player screen for one fixed playlist. The playlist is either built directly from
 * resource arrays or loaded, expanded and saved as a JSON file through the playlist manager
 * service. It is shown in a RecyclerView, and the activity binds to AudioService for playback and
 * to AudioCacheService for downloads. Commands go out as startService intents, and state comes
 * back through the service connection and through local broadcasts, which the inner receivers turn
 * into seek bar, time, title and play/pause updates. Binding and receiver registration happen in
 * onStart and are undone in onStop, while the dialogs, permission requests and context menu share
 * pendingItem, loadTask, pendingRequestCode and pendingTrackIndex.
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

public class Audio100935 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean controlsEnabled = true;
    /**
     * One helper is shared by all instances of this screen; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Background color taken from the toolbar swatch in onToolbarSwatchReady and painted onto the
     * music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance state, and several paths compare it with the no_track string to decide whether
     * the title may be overwritten or blanked.
     */
    private String statusText;
    /**
     * Playback service taken from the binder when the connection arrives. It is null before that
     * and after onDestroy, so code that uses it checks it first. Its playlist may be a different
     * instance from playlist, which is why matches() is used to compare them.
     */
    private AudioService audioService;
    /**
     * Each receiver field is created and registered in onStart only while it is null, and
     * unregistered and nulled in onStop, so a start/stop pair never registers a receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheConnection on connect and cleared on disconnect or in onStop; onStart binds the
     * cache service only while it is false.
     */
    private boolean cacheBound;
    /**
     * Download and cache bookkeeping service. Where it is null, the download and delete context
     * actions fall back to sending intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate. All three receivers register with it, so they only see broadcasts sent
     * through the local broadcast manager of this app process.
     */
    private LocalBroadcastManager mBroadcastManager;
    /**
     * Background reconciliation of cache state; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of the track info dialog, inflated when dialog 2 is first created.
     * onPrepareDialog fills it, and onSaveInstanceState reads the scroll position of its scroll
     * view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info scroll view in pixels. It is saved while the dialog shows,
     * restored by a posted scrollTo in onPrepareDialog, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the text of the track info dialog. fillTrackInfo fills them, the
     * instance state carries them across recreation, and onPrepareDialog shows them; a null or
     * empty value hides the heading, divider and text of that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being looked up. It is non-null only while a lookup is pending, and
     * it is saved in the instance state so onCreate can tell that a recreated activity had a
     * lookup under way.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task. The progress dialog's cancel and onDestroy cancel it, and showTrackInfo
     * or a failed asset open clears it.
     */
    TrackInfoTask loadTask;
    /**
     * Compared against a stream uri by isNewBadHtml: a live stream whose uri equals this value
     * skips the status lookup and gets empty info straight away. It is carried in the instance
     * state under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays need expanding by the playlist manager. In that case the
     * list is loaded from, expanded into and saved to the JSON file instead of being built in
     * onCreate, the refresh menu item is kept, and onStop and onRestart drive saving and
     * reloading.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification. It asks for track 0 to
     * start once both the playlist and the service are available, and it is cleared once that
     * check has run.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * Set in onCreate. Several methods call getAdapter on it without a null check, so they rely on
     * onCreate having run first; refreshPlaylistView creates the adapter once a playlist exists.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, kept only while refreshPending is true; expanding its action view is
     * how the refresh animation is shown.
     */
    private MenuItem refreshItem;
    /**
     * True when a refresh animation was asked for before the menu existed; onCreateOptionsMenu
     * replays it. It is saved in the instance state, so a recreation during expansion keeps the
     * animation.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it from
     * playlistExpandable.
     */
    private boolean refreshPending;
    /**
     * True while the track info dialog should show filled text. It is set just before
     * showDialog(2), cleared by the dialog's OK and cancel, and restored from the instance state.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list and used to resolve track indexes from the list and the menus. It
     * is replaced by the manager's list after a load or expansion, and by the service's own
     * instance in onServiceConnected when the two match.
     */
    private Playlist playlist;
    private LoadTask cacheListener;
    /**
     * These views are looked up lazily with findViewById and then cached. onStop nulls
     * trackTitleView and seekBar so the next use looks them up again, and playTrackAt nulls
     * trackTitleView to force a title refresh.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not resolved yet. onCreate fills it from AppInfo.getAppNameId once.
     */
    int fallbackTitleId= -1;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and track index of a set-as-sound
     * request. They are held across the confirmation dialog, the system settings screen and the
     * permission callback; -1 in both means nothing is pending.
     */
    private int pendingRequestCode= -1;
    private int pendingTrackIndex= -1;
    /**
     * Refreshed from the podcast preferences in each onStart.
     */
    private PlayerType playerType= PlayerType.STREAM;
    /**
     * One toast object is reused for successive messages, created on the first non-empty one.
     */
    private Toast toast= null;
    /**
     * Both tints start at this fixed value and are replaced by applyThemeColors. defaultTint
     * colors the transport buttons, title and times; activeTint colors the shuffle and repeat
     * indicators.
     */
    private int defaultTint= -536870913;
    private int activeTint= -536870913;
    /**
     * serviceBound follows the playback connection. serviceBinding is set when onStart or
     * playTrackAt calls bindService, so onStart does not bind again while a connection is on its
     * way; onStop clears both after unbinding.
     */
    private boolean serviceBound= false;
    private boolean serviceBinding= false;
    /**
     * Feature switches for the track context menu. They decide which entries
     * onCreateItemContextMenu adds, and onContextItemSelected checks them again before acting.
     * shareMenuShown decides whether the share options item stays in the menu.
     */
    private boolean ringtoneAllowed= false;
    private boolean notificationAllowed= false;
    private boolean alarmAllowed= false;
    private boolean shareAllowed= true;
    private boolean shareMenuShown= true;
    /**
     * Visibility phase of the current time while blinking; the blinker runnable flips it on each
     * run.
     */
    private boolean timeBlinkOn= false;
    /**
     * Created with the activity, so runnables posted to it run on the activity's thread; the
     * lookup paths use it to add and remove dialogs.
     */
    private final Handler handler= new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation= -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none. When it is set it wins over autoPlayPending, and it is reset to -1 after the
     * first attempt.
     */
    private int autoPlayTrack= -1;
    /**
     * On connect, this takes the service, redraws the controls and resumes blinking for a paused
     * track of this list. It then reconciles the activity's playlist with the service's before any
     * pending autoplay runs.
     */
    private ServiceConnection playbackConnection= new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder)
        {
            // The binder is cast to ServiceBinder, and the service object is read from its
            // serviceRef.
            audioService= (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound= true;

            updatePlayerControls();

            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                startBlinking();
            }

            // Reconciling needs both sides. If the service already holds a non-empty list that
            // matches this one, the activity adopts the service's instance, so the current index
            // and state shown are the service's. If the service has no list or an empty one, it is
            // given this list. A non-empty service list from another source is left as it is.
            if ((playlist != null) && (audioService != null))
            {
                Playlist localPlaylist= audioService.getPlaylist();

                if ((localPlaylist != null) && (localPlaylist.size() != 0))
                {
                    if (playlist.matches(localPlaylist))
                    {
                        playlist= localPlaylist;
                        // These are the same two resets used in playTrackAt and in the pause and
                        // stop context actions.
                        audioService.startIndex= 0;
                        audioService.setPlayOnStart(false);

                        // The adapter is null until refreshPlaylistView has built it; in that case
                        // the adopted list reaches the view when refreshPlaylistView runs.
                        PlaylistAdapter localPlaylistAdapter= (PlaylistAdapter)recyclerView.getAdapter();

                        if (localPlaylistAdapter != null)
                        {
                            localPlaylistAdapter.setPlaylist(localPlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex= 0;
                    audioService.setPlayOnStart(false);
                }

                // mayStart parses as stopped OR (paused AND another list). A stopped service may
                // always start. A service paused on another list may be taken over. A service
                // paused on this list keeps its paused track, and a playing service is never
                // interrupted.
                boolean isSameList= playlist.matches(audioService.getPlaylist());
                boolean mayStart= (audioService.isStopped()) || (audioService.isPaused()) && (!isSameList);

                // A specific track from the intent takes priority over the generic autoplay of
                // track 0. Both flags are consumed even when playback may not start, so a later
                // reconnect does not trigger it. refreshPlaylistView runs the same check, so
                // whichever of the two runs once both the list and the service exist does the
                // start.
                if (autoPlayTrack >= 0)
                {
                    if (mayStart)
                    {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack= -1;
                    autoPlayPending= false;
                }
                else if (autoPlayPending)
                {
                    if (mayStart)
                    {
                        playTrackAt(0);
                    }
                    autoPlayPending= false;
                }
            }

            // Mode icons are redrawn last because getShuffleMode and getRepeatMode can fall back
            // to the playlist or the service settled above.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName component)
        {
            serviceBound= false;
        }
    };
    private ServiceConnection cacheConnection= new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder)
        {
            // On connect, the cache service is pointed at its working file and asked to load and
            // merge this screen's own cache file.
            audioCacheService= (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound= true;
            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio100935_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName component)
        {
            cacheBound= false;
            cacheListener= null;
        }
    };
    /**
     * Each run flips the current time between visible and invisible, so the time flashes while a
     * track of this list is paused; stopBlinking leaves it visible. Nothing changes until the time
     * view has been looked up.
     */
    private Blinker blinker= new Blinker(new Runnable() {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (timeBlinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                timeBlinkOn= !timeBlinkOn;
            }
        }
    });
    /**
     * Polls the service position once a second while it plays. It reposts itself only when
     * isPlaying is true, so a pause or stop ends the polling, and updatePlayerControls starts it
     * again. A position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater= new Runnable() {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position= audioService.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share sentence for one item: the title, then any non-empty album, artist and year
     * in that order inside parentheses and separated by commas, then the uri when the item is
     * shareable. Example: title Song, no album, artist Band, year 1999 and a shareable uri u give
     * Song (Band, 1999) u. Without a title it falls back to the bare uri, and without either to
     * empty text. The result is always passed through the listening_to format string.
     */
    private String describeTrack(AudioItem item)
    {
        String str = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean showAlbum = (album != null) && (album.length() > 0);
                boolean showArtist = (artist != null) && (artist.length() > 0);
                boolean showYear = (year != null) && (year.length() > 0);
                if ((showAlbum) || (showArtist) || (showYear)) {
                    title = title + " (";
                    if (showAlbum) {
                        title = title + album;
                        if (showArtist) {
                            title = title + ", " + artist;
                        }
                        if (showYear) {
                            title = title + ", " + year;
                        }
                    } else if (showArtist) {
                        title = title + artist;
                        if (showYear) {
                            title = title + ", " + year;
                        }
                    } else if (showYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (item.isShareable()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    str = title + item.uri;
                } else {
                    str = title;
                }
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                str = item.uri;
            }
        }
        return getString(R.string.listening_to, str);
    }

    /**
     * Second step of the set-as-sound chain: paramInt1 is the request code (1 ringtone, 2
     * notification, 3 alarm) and paramInt2 the track index. Both are stored first because the
     * dialog and the asynchronous permission result need them later. If the permission is already
     * held, the sound is set right away; otherwise the answer arrives in
     * onRequestPermissionsResult under the same request code.
     */
    private void requestStoragePermission(int paramInt1, int paramInt2)
    {
        pendingRequestCode= paramInt1;
        pendingTrackIndex= paramInt2;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // When the user has declined before, an explanation dialog asks first; OK sends the
            // system request, and anything else clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                                                  @Override
                                                  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
                                                  {
                                                      // Anything but positive abandons the request.
                                                      switch (paramInt)
                                                      {
                                                      case DialogInterface.BUTTON_POSITIVE:
                                                          ActivityCompat.requestPermissions(Audio100935.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);

                                                          break;

                                                      case DialogInterface.BUTTON_NEGATIVE:
                                                      default:
                                                          pendingRequestCode= -1;
                                                          pendingTrackIndex= -1;
                                                      }
                                                  }
                                              }
                    , new DialogInterface.OnCancelListener() {
                                               @Override
                                               public final void onCancel(DialogInterface paramDialogInterface)
                                               {
                                                   pendingRequestCode= -1;
                                                   pendingTrackIndex= -1;
                                               }
                                           }
                );
            }
            else
            {
                // No explanation is needed, so the system prompt appears directly.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, paramInt1);
            }
        }
        else
        {
            // The permission is already held. The request code selects the RingtoneManager sound
            // type, an unknown code does nothing, and the pending values are cleared either way.
            switch (paramInt1)
            {
            default:
            {
                break;
            }

            case 1:
            {
                setTrackAsSound(paramInt2, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case 2:
            {
                setTrackAsSound(paramInt2, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case 3:
            {
                setTrackAsSound(paramInt2, RingtoneManager.TYPE_ALARM);
                break;
            }
            }

            pendingRequestCode= -1;
            pendingTrackIndex= -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist, passing the largest
     * acceptable age in milliseconds. PlaylistManagerReceiver gets PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long paramLong)
    {
        Intent localIntent= new Intent("com.seltatix.indiafmradios.Audio100935.PlaylistManager.action.LOAD", null, this, Audio100935_PlaylistManager.class);

        localIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", "Audio100935_playlist.json");
        localIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS", paramLong);
        startService(localIntent);
    }

    /**
     * Turns a lookup result into the dialog fields. With real info, the title gets a blank line
     * and the current song: item title Radio One and song Tune give Radio One, two line
     * separators, Tune. The status block lists online state, current and unique listeners, peak,
     * maximum and bitrate, one per line. TrackInfo.empty() is compared by identity and, like null,
     * yields the bare item title and no status block.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo trackInfo)
    {
        String shoutcast;

        if ((trackInfo != null) && (trackInfo != TrackInfo.empty())) {
            String property = System.getProperty("line.separator");

            trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + property + property + trackInfo.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(property)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))).append(property)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners))).append(property)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners))).append(property)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always cleared, so those sections stay hidden for any info
        // shown through this path; the description comes from the item itself.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Callback target of the info tasks. loadTask and pendingItem are cleared at once, so a later
     * cancel of the progress dialog cancels nothing and a recreated activity does not restart the
     * load. The dialog swap is posted to handler so that it runs on the activity's thread.
     */
    // The split-out track info helpers (Audio100935StreamResultListener,
    // Audio100935TrackMetadataListener, Audio100935ShowTrackInfoRunnable) reach the activity's
    // private steps through these.
    static void onTrackInfoResult(Audio100935 activity, AudioItem item, TrackInfo trackInfo)
    {
        activity.showTrackInfo(item, trackInfo);
    }

    // Ends the lookup.
    static void endTrackInfoLookup(Audio100935 activity)
    {
        activity.loadTask = null;
        activity.pendingItem = null;
    }

    // The filled dialog starts at its top.
    static void resetTrackInfoScroll(Audio100935 activity)
    {
        activity.trackInfoScrollY = 0;
    }

    // Nothing is left to prepare before showDialog: onPrepareDialog fills the dialog from the fields.
    static void beforeShowingTrackInfo(Audio100935 activity)
    {
    }

    private void showTrackInfo(final AudioItem item, final TrackInfo trackInfo)
    {
        loadTask = null;
        pendingItem = null;

        if (handler != null)
        {
            // The steps are ordered on purpose: the progress dialog is removed first, then the
            // fields are filled and showingTrackInfo is set before showDialog(2), because
            // onPrepareDialog copies the fields into the view only while that flag is true.
            handler.post(new Runnable() {
                @Override
                public final void run()
                {
                    Audio100935.this.removeDialog(3);
                    fillTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio100935.this.showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Draws the shuffle indicator. Sequential mode sets the shuffle icon with activeTint, and
     * shuffle mode keeps the current drawable with defaultTint. Any other value sets the icon with
     * activeTint and returns early. Nothing is drawn when the indicator is not in the layout.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton;
        int color;

        shuffleButton= (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            switch (shuffleMode)
            {
            case SEQUENTIAL: 
            {
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color= activeTint;
                break;
            }
            case SHUFFLE:
            {
                color= defaultTint;
                break;
            }
            default:
            {
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                return;
            }
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's list, the service's list, the indicator and the
     * stored preference, in that order. The activity's list is shuffled first. The service's list
     * is shuffled only when its order differs from the activity's, or when there is no activity
     * list, so a single instance held by both is shuffled once, not twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        Playlist servicePlaylist;

        if (playlist != null)
        {
            playlist.shuffleMode= shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        if (audioService != null)
        {
            servicePlaylist= audioService.getPlaylist();
        }
        else
        {
            servicePlaylist= null;
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode= shuffleMode;

            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        // Stored under PLAYLIST_MODE with commit, which writes synchronously. getShuffleMode reads
        // the preference before anything else, so it decides the mode on the next start.
        SharedPreferences preferences= getPrefs();

        if (preferences != null)
        {
            SharedPreferences.Editor editor= preferences.edit();
            
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu callers pass null, so only the indicator button shows a toast.
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Draws the repeat indicator. OFF shows the repeat icon with activeTint. ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the repeat icon, both ending with defaultTint. Any other
     * value uses activeTint and returns early.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatButton;
        int color;

        repeatButton= (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
        {
            switch (repeatMode)
            {
            case OFF: 
            {
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color= activeTint;
                break;
            }
            case ONE_TRACK:
            {
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color= defaultTint;
                break;
            }
            case ALL_TRACKS:
            {
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color= defaultTint;
                break;
            }
            default:
            {
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                return;
            }
            }

            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service, the activity's list, the indicator and the REPEAT_MODE
     * preference. Unlike shuffle, it uses the service's own setter rather than its playlist field.
     * A null or empty message skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode= repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences preferences= getPrefs();
        
        if (preferences != null)
        {
            SharedPreferences.Editor editor= preferences.edit();
            
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Builds a two-button dialog in which OK and Cancel share one click listener, which tells them
     * apart by the button constant. Back or an outside touch reaches the cancel listener instead.
     */
    private void showConfirmDialog(String paramString, DialogInterface.OnClickListener paramOnClickListener, DialogInterface.OnCancelListener paramOnCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(paramString).setPositiveButton(android.R.string.ok, paramOnClickListener).setNegativeButton(android.R.string.cancel, paramOnClickListener).setOnCancelListener(paramOnCancelListener).create().show();
    }

    /**
     * When both buttons exist, exactly one is visible: pause only while a track of this screen's
     * list is playing, and play otherwise. A service playing another list therefore still shows
     * play here.
     */
    private void updatePlayButtons(boolean playing)
    {
        boolean showPause;

        showPause= (playing) && (isPlayingThisPlaylist());

        if (playButton == null)
        {
            playButton= (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton= (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when a cache service is bound, the name is non-empty and the path the service
     * resolves for it exists on disk.
     */
    private boolean cachedFileExists(String path)
    {
        return ((audioCacheService != null) && (path != null) && (path.length() > 0) && new File(audioCacheService.getCachedPath(path)).exists());
    }

    /**
     * True for any non-null uri that differs from lastBadHtml; with lastBadHtml null, every
     * non-null uri counts as new.
     */
    private boolean isNewBadHtml(String str)
    {
        return ((str != null) && (!str.equals(lastBadHtml)));
    }

    /**
     * First step of the set-as-sound chain where write-settings access is missing. After
     * confirmation, it opens the system screen for granting that access to this package with
     * request code 50. onActivityResult then picks up the stored code and index and moves on to
     * requestStoragePermission if access was granted.
     */
    private void requestWriteSettingsPermission(int paramInt1, int paramInt2)
    {
        pendingRequestCode= paramInt1;
        pendingTrackIndex= paramInt2;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                                          @Override
                                          public final void onClick(DialogInterface paramDialogInterface, int paramInt)
                                          {
                                              Intent localIntent= null;

                                              switch (paramInt)
                                              {
                                              case DialogInterface.BUTTON_POSITIVE:
                                              {
                                                  localIntent= new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                                  localIntent.setData(Uri.parse("package:com.seltatix.indiafmradios"));
                                                  startActivityForResult(localIntent, 50);

                                                  break;
                                              }

                                              case DialogInterface.BUTTON_NEGATIVE:
                                              default:
                                              {
                                                  pendingRequestCode= -1;
                                                  pendingTrackIndex= -1;
                                              }
                                              }
                                          }
                                      }
                , new DialogInterface.OnCancelListener() {
                                          @Override
                                          public final void onCancel(DialogInterface paramDialogInterface)
                                          {
                                              pendingRequestCode= -1;
                                              pendingTrackIndex= -1;
                                          }
                                      }
        );
    }

    // Hands the loaded playlist to the service, keeping the current track selected when the service is playing the same list
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist list= audioService.getPlaylist();

            if (list != null)
            {
                Playlist.checkState();

                // When the service holds a different instance from the new list, its current track
                // is carried over to the new list, but only if both come from the same source. A
                // list from another source keeps playing and is not replaced.
                if (list != newPlaylist)
                {
                    if (!list.matches(newPlaylist))
                    {
                        return;
                    }

                    // The service list's own current index is trusted only if it still points at
                    // the service's current item; otherwise the item is searched for in the new
                    // list by equality, then by uri. Example: the service plays b and its list
                    // still has b at index 2, so the new list gets index 2. If that check fails
                    // and b sits at index 3 in the new list, index 3 is used. An index still -1 or
                    // out of range leaves the new list's selection alone.
                    int index= list.getCurrentIndex();

                    if ((index == -1) || (!AudioItem.areSame(list.getItem(index), audioService.getCurrentItem())))
                    {
                        AudioItem item= audioService.getCurrentItem();

                        if (item != null)
                        {
                            index= newPlaylist.indexOf(item);

                            if (index == -1)
                            {
                                index= newPlaylist.indexOfUrl(item.uri);
                            }
                        }
                        else
                        {
                            index= -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The player state is copied even when both are the same instance, so the list can
                // show the service's play, pause or stop state.
                newPlaylist.playerState= audioService.getState();
            }

            // The handover also happens when the service had no list before.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex= 0;
        }
    }

    /**
     * Null or empty text is ignored.
     */
    private void showToast(String status)
    {
        if ((status != null) && (status.length() > 0))
        {
            if (toast == null)
            {
                toast= Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(status);
                toast.show();
            }
        }
    }

    /**
     * Recolors the player controls. A paramInt of -1 means no swatch color: the toolbar theme's
     * text color becomes defaultTint, or the previous defaultTint stays if the theme attribute is
     * missing. activeTint starts equal to defaultTint and is replaced by the theme's secondary
     * color when the theme exists. Play, pause, previous, next, title and both times get
     * defaultTint; the shuffle and repeat indicators get activeTint.
     */
    private void applyThemeColors(int paramInt)
    {
        int mainColor;
        int i3;
        mainColor= paramInt;

        if (paramInt == -1)
        {
            i3= ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (i3 != 0)
            {
                mainColor= ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, i3));
                this.defaultTint= mainColor;
            }
        }
        else
        {
            this.defaultTint= mainColor;
        }

        this.activeTint= this.defaultTint;

        i3 = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (i3 != 0)
        {
            this.activeTint= ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, i3), this.defaultTint);
        }

        ImageView vi1= (ImageView)findViewById(R.id.play);

        if (vi1 != null)
        {
            vi1.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView vi2= (ImageView)findViewById(R.id.pause);

        if (vi2 != null)
        {
            vi2.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
        }

        TextView tv1= (TextView)findViewById(R.id.track_title);

        if (tv1 != null)
        {
            tv1.setTextColor(this.defaultTint);
        }

        TextView tv2= (TextView)findViewById(R.id.time_current);

        if (tv2 != null)
        {
            tv2.setTextColor(this.defaultTint);
        }

        ImageView vi3= (ImageView)findViewById(R.id.prev);

        if (vi3 != null)
        {
            vi3.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView iv1= (ImageView)findViewById(R.id.next);

        if (iv1 != null)
        {
            iv1.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView vi4= (ImageView)findViewById(R.id.indicator_shuffle);

        if (vi4 != null)
        {
            vi4.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView iv2= (ImageView)findViewById(R.id.indicator_repeat);

        if (iv2 != null)
        {
            iv2.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView tv3= (TextView)findViewById(R.id.time_total);

        if (tv3 != null)
        {
            tv3.setTextColor(this.defaultTint);
        }
    }

    /**
     * Last step of the set-as-sound chain. It checks in turn that external storage is mounted, a
     * playlist exists, the index is valid and the track is not a live stream, and for ringtones
     * only, that the device has a voice radio; each failed check shows its own long toast. When
     * all pass, SetRingtoneService gets the item, the playlist folder and the sound type.
     */
    private void setTrackAsSound(int trackIndex, int type)
    {
        if (isStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item;

                if (playlist.isValidIndex(trackIndex))
                {
                    item= playlist.getItem(trackIndex);
                }
                else
                {
                    item= null;
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if ((!hasPhoneService()) && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent= new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * Starts a track of this screen's list. The list's current index moves first, then the list
     * goes to the service and a play intent carries the index. The item comes from the adapter, so
     * nothing plays before the adapter exists or while the service is unknown. trackTitleView is
     * nulled because updatePlayerControls replaces the title only when that view is missing or
     * shows no track, so the next refresh shows the new now-playing text.
     */
    private void playTrackAt(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter= (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem currentTrack= (adapter != null) ? adapter.getItem(trackIndex) : null;

        if ((currentTrack != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex= 0;
            audioService.setPlayOnStart(false);

            Intent playIntent= new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            playIntent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            trackTitleView= null;

            // When not yet bound, onServiceConnected refreshes the
            // controls instead.
            if (!serviceBound)
            {
                serviceBinding= true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlayerControls();
        }
    }

    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    private static String getEventName()
    {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int soundTypeName;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    soundTypeName = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    soundTypeName = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            soundTypeName = R.string.alarm_sound;
        }
        return getString(soundTypeName);
    }

    /**
     * statusText is updated before the view, so the saved title survives even when the view is not
     * in the layout.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager service and
     * saves it afterwards. The expander is placed in the manager's static slot before the intent
     * goes out. The id and ownerClassName match those used in onCreate, so both paths describe the
     * same list. The reply arrives as PLAYLIST_EXPANDED or as ERROR.
     */
    private void expandPlaylist()
    {
        Intent localIntent= new Intent("com.seltatix.indiafmradios.Audio100935.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio100935_PlaylistManager.class);
        Playlist.PlaylistExpander localPlaylistExpander= new Playlist.PlaylistExpander(this);

        localPlaylistExpander.id= "Audio100935/playlist_45";
        localPlaylistExpander.loadMode= Playlist.LoadMode.AUTOMATIC;
        localPlaylistExpander.shuffleMode= getShuffleMode();
        localPlaylistExpander.repeatMode= getRepeatMode();
        localPlaylistExpander.ownerClassName= getClass().getName();
        Audio100935_PlaylistManager.setCurrentPlaylist(localPlaylistExpander.build());
        localIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID", R.array.Audio100935_track_files);
        localIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio100935_track_titles);
        localIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio100935_track_descriptions);
        localIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio100935_track_types);
        localIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", "Audio100935_playlist.json");
        localIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(localIntent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist. It creates the adapter the first time, with this activity as
     * click and context menu listener, swaps the list afterwards, then scrolls to the saved
     * position. With both a list and a service, it runs the same autoplay decision as
     * onServiceConnected: an intent track first, otherwise track 0 when autoPlayPending is set.
     * Playback starts only when the service is stopped or paused on another list, and the flags
     * are consumed either way.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio100935));
        }
        else
        {
            PlaylistAdapter playlistAdapter= (PlaylistAdapter)recyclerView.getAdapter();

            if (playlistAdapter != null)
            {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean isSameList= playlist.matches(audioService.getPlaylist());

                if ((audioService.isStopped()) || (audioService.isPaused()) && (!isSameList))
                {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack= -1;
            }
            else
            {
                // No autoplay is pending, so there is nothing to consume.
                if (!autoPlayPending)
                {
                    return;
                }

                boolean isSameList= playlist.matches(audioService.getPlaylist());

                if ((audioService.isStopped()) || (audioService.isPaused()) && (!isSameList))
                {
                    playTrackAt(0);
                }
            }

            autoPlayPending= false;
        }
    }

    /**
     * Modes live in one fixed named preferences file, apart from the activity-private preferences
     * that saveListPosition writes.
     */
    private SharedPreferences getPrefs()
    {
        return (getSharedPreferences("com.seltatix.indiafmradios.AudioActivity", MODE_PRIVATE));
    }

    /**
     * loadRepeatMode returns null only when the preferences are missing, and otherwise supplies
     * OFF as its own default, so the playlist and service fallbacks apply only in that case. A
     * stored name that is not an enum constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode= loadRepeatMode();

        if (mode == null)
        {
            if (playlist != null)
            {
                mode= playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode= audioService.getRepeatMode();
            }
            else
            {
                mode= Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same order as getRepeatMode: stored preference, then playlist, then service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode= loadShuffleMode();

        if (mode == null)
        {
            if (playlist != null)
            {
                mode= playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode= audioService.getShuffleMode();
            }
            else
            {
                mode= Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences preferences= getPrefs();

        return (preferences != null) ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences preferences= getPrefs();

        return (preferences != null) ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Reads the position saved by saveListPosition from the activity-private preferences; with no
     * saved value it scrolls to position 0.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs= getPreferences(0);

        if (prefs != null)
        {
            int listIndex= prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (-1), together with
     * the playlist's player state name and current index, and commits synchronously. It is called
     * from onPause and before a refresh.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1)
            {
                listIndex = 0;
            }

            SharedPreferences preferences= getPreferences(0);

            if (preferences != null)
            {
                SharedPreferences.Editor editor= preferences.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Resets the seek bar and the current time to zero, looking the seek bar up if needed.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar= (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * The gate used by the seek bar, the play/pause buttons, prev and next and the service
     * receiver. It is true only when both the service and the playlist exist and the service's
     * list matches this one.
     */
    private boolean isPlayingThisPlaylist()
    {
        return ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())));
    }

    /**
     * Runtime write-settings access exists from API 23 (M); earlier versions always count as
     * allowed.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Only a device without a voice radio (PHONE_TYPE_NONE) answers false.
     * A missing TelephonyManager counts as having phone service.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager phoneMgr= (TelephonyManager)getSystemService("phone");
        return ((phoneMgr == null) || (phoneMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Environment reports mounted only when external storage is present with read and write
     * access.
     */
    private static boolean isStorageMounted()
    {
        return ("mounted".equals(Environment.getExternalStorageState()));
    }

    /**
     * Starts the refresh animation by expanding the refresh item's action view. If there is no
     * item, because the menu does not exist yet or the item was removed, refreshAnimating records
     * the request so onCreateOptionsMenu can replay it.
     */
    private void startRefreshAnimation()
    {
        boolean needAnimate;

        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            needAnimate= false;
        }
        else
        {
            needAnimate= true;
        }

        refreshAnimating= needAnimate;
    }

    /**
     * Collapses the action view when present and clears the pending flag either way.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshAnimating= false;
    }

    /**
     * Redraws the controls from the service. The seek bar is looked up afresh each time, and
     * without one in the layout nothing happens. When the service plays this list, the bar is
     * enabled and, if a track is loaded, sized to the duration, positioned, labelled and polled.
     * Otherwise everything resets to 0:00, the title becomes no_track, blinking stops and the list
     * is redrawn.
     */
    private void updatePlayerControls()
    {
        seekBar= (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if ((audioService != null) && (isPlayingThisPlaylist()))
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    
                    // The title is replaced only when the view is missing, no title is known or it
                    // reads no_track, so text set by the broadcasts is not overwritten on every
                    // refresh.
                    if ((trackTitleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track))))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int i= audioService.getPosition();
                    String timeString;

                    if (i != -1)
                    {
                        seekBar.setProgress(i);
                        timeString= TimeFormatter.format(i);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeString= "0:00";
                    }

                    setCurrentTimeText(timeString);

                    int duration= audioService.getDuration();

                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // Polling starts here only while playing, and each call posts the updater
                    // again.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every refresh. Drags seek the service only while it
                // plays this list, and the time label follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                                       @Override
                                                       public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                                                       {
                                                           if ((fromUser) && (audioService != null))
                                                           {
                                                               if (isPlayingThisPlaylist())
                                                               {
                                                                   audioService.seekTo(progress);
                                                               }

                                                               setCurrentTimeText(TimeFormatter.format(progress));
                                                           }
                                                       }

                                                       @Override
                                                       public final void onStartTrackingTouch(SeekBar bar)
                                                       {
                                                       }

                                                       @Override
                                                       public final void onStopTrackingTouch(SeekBar bar)
                                                       {
                                                       }
                                                   }
                );

                updatePlayButtons(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter= recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Saves the current list to the JSON file. The playlist itself travels through the manager's
     * static slot, which is filled before the intent is sent; the intent carries only the file
     * name.
     */
    private void savePlaylist()
    {
        Intent localIntent= new Intent("com.seltatix.indiafmradios.Audio100935.PlaylistManager.action.SAVE", null, this, Audio100935_PlaylistManager.class);

        localIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", "Audio100935_playlist.json");
        Audio100935_PlaylistManager.setCurrentPlaylist(playlist);
        startService(localIntent);
    }

    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Stops only when the time view is known, and forces it visible so a stop during an off phase
     * does not leave the time hidden.
     */
    private void stopBlinking()
    {
        if ((blinker != null) && (currentTimeView != null))
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onItemClick(int paramInt)
    {
        if (paramInt < 0) return;

        playTrackAt(paramInt);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio100935");
    }

    /**
     * The group id carries the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
     * and the item id carries the track index; onContextItemSelected reads both back. An invalid
     * index gives no menu. The ringtone entry also needs a voice radio, matching the check in
     * setTrackAsSound.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu paramContextMenu, int paramInt)
    {
        AudioItem localAudioItem;

        if ((playlist == null) || (!playlist.isValidIndex(paramInt))) return;

        localAudioItem= playlist.getItem(paramInt);

        if (localAudioItem != null)
        {
            paramContextMenu.setHeaderTitle(localAudioItem.title);
            paramContextMenu.add(6, paramInt, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            paramContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if ((ringtoneAllowed) && (hasPhoneService()))
        {
            paramContextMenu.add(1, paramInt, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed)
        {
            paramContextMenu.add(2, paramInt, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed)
        {
            paramContextMenu.add(3, paramInt, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed)
        {
            paramContextMenu.add(4, paramInt, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio100935_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Parent screen class names come from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
     * result code is ignored and access is checked again directly. If access was granted, the
     * stored request continues with requestStoragePermission; otherwise it is dropped. The
     * superclass always sees the result too.
     */
    @Override
    public void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent) {
        if (paramInt1 == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode= -1;
                pendingTrackIndex= -1;
            }
        }

        super.onActivityResult(paramInt1, paramInt2, paramIntent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Transport and mode buttons. Play hands this list to the service and plays the list's current
     * index, or 0 without a list. Pause and stop go to the service whatever it plays. Prev and
     * next drive the service when it plays this list; otherwise they only move the list's
     * selection and redraw it. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
     * back to OFF, with a toast for each.
     */
    @Override
    public void onClick(View paramView)
    {
        if (paramView == null)
        {
            return;
        }

        switch (paramView.getId())
        {
            default:
            {
                break;
            }

            case R.id.play:
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex= 0;

                    Intent localIntent1= new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    localIntent1.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    localIntent1.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
                    startService(localIntent1);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio100935");
                }

                break;
            }

            case R.id.pause:
            {
                if (audioService != null)
                {
                    Intent localIntent2= new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(localIntent2);
                }

                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent localIntent3= new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(localIntent3);
                }

                break;
            }

            case R.id.prev:
            {
                if (isPlayingThisPlaylist())
                {
                    Intent localIntent4= new Intent(audioService.getPrevAction(), null, this, audioService.getClass());

                    startService(localIntent4);

                    break;
                }

                if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter localAdapter1= recyclerView.getAdapter();

                    if (localAdapter1 != null)
                    {
                        localAdapter1.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                break;
            }

            case R.id.next:
            {
                if (isPlayingThisPlaylist())
                {
                    Intent localIntent5= new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(localIntent5);

                    break;
                }

                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter localAdapter2= recyclerView.getAdapter();

                    if (localAdapter2 != null)
                    {
                        localAdapter2.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                break;
            }

            case R.id.indicator_shuffle:
            {
                Playlist.ShuffleMode localShuffleMode= getShuffleMode();

                if (localShuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

                break;
            }

            case R.id.indicator_repeat:
            {
                Playlist.RepeatMode localRepeatMode= getRepeatMode();

                switch (localRepeatMode)
                {
                    default:
                    {
                        break;
                    }

                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));

                        break;
                    }

                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));

                        break;
                    }

                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));

                        break;
                    }
                }
            }
        }
    }

    /**
     * Context menu actions. The item id is the track index, and -1 goes to the superclass. Groups
     * 1 to 3 run the set-as-sound chain: write-settings access first where needed, then storage
     * permission, then setTrackAsSound. Share sends text built by describeTrack, group 6 starts
     * the track info lookup, and groups 11 to 19 handle download, playback and reset for one
     * track.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        if (index == -1) return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
        case 1: /* Set ringtone */
            if (ringtoneAllowed) {
                if (canWriteSettings()) {
                    requestStoragePermission(1, index);
                } else {
                    requestWriteSettingsPermission(1, index);
                }
            }
            break;
        case 2: /* Set notification sound */
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    requestStoragePermission(2, index);
                } else {
                    requestWriteSettingsPermission(2, index);
                }
            }
            break;
        case 3: /* Set alarm sound */
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    requestStoragePermission(3, index);
                } else {
                    requestWriteSettingsPermission(3, index);
                }
            }
            break;
        case 4: /* Share */
            if (shareAllowed) {
                Intent shareIntent = null;

                if (playlist != null) {
                    AudioItem sharedItem = playlist.getItem(index);

                    if (sharedItem != null) {
                        String msg = describeTrack(sharedItem);
                        String title = msg.length() == 0
                                ? getString(R.string.listening_to, AppInfo.getAppName(this, fallbackTitleId)) : msg;

                        shareIntent = new Intent("android.intent.action.SEND");
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.TEXT", title);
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
        // pendingItem must be set before showDialog(3), because onPrepareDialog reads it to choose
        // and start the lookup.
        case 6: /* Track info */
            if (playlist != null) {
                AudioItem infoItem = playlist.getItem(index);
                if (infoItem != null) {
                    pendingItem = infoItem;
                    showDialog(3);
                }
            }
            break;
        default:
            boolean tracked = false;
            AudioItem selItem;
            switch (item.getGroupId()) {
            case 11: /* Download and play */
                if (playlist == null) break;
                selItem = playlist.getItem(index);
                if (selItem == null || !selItem.isDownloadable() || selItem.type.isLiveStream()) break;

                // Both PendingIntents use fresh request codes from IdGenerator, so the system does
                // not reuse an earlier PendingIntent for an equal intent with its old extras. The
                // play intent names this playlist, the manager's action prefix and the title, and
                // carries a PendingIntent for the manager's load intent on the JSON file; it is
                // handed to the cache service as the autoplay intent.
                int nextID = IdGenerator.next();
                Playlist curPlaylist = playlist;
                String title = selItem.title;
                Intent playIntent = new Intent("com.seltatix.indiafmradios.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
                if (curPlaylist != null) {
                    playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_ID", curPlaylist.id);
                }
                playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_MANAGER_PREFIX", Audio100935_PlaylistManager.getActionPrefix());
                if ((title != null) && (!title.isEmpty())) {
                    playIntent.putExtra("com.seltatix.indiafmradios.extra.TITLE", title);
                }
                Intent loadIntent = Audio100935_PlaylistManager.createLoadIntent(this, "Audio100935_playlist.json");
                playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                PendingIntent pendingPlay = PendingIntent.getService(this, nextID, playIntent, 0);
                if (pendingPlay == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                }
                // With a bound cache service, the download is requested directly; otherwise an
                // intent starts the cache service with the same uri, autoplay flag and play
                // intent.
                if (audioCacheService != null) {
                    audioCacheService.download(selItem.uri, false, true, pendingPlay);
                } else {
                    Intent downloadIntent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", selItem.uri);
                    downloadIntent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY_INTENT", pendingPlay);
                    startService(downloadIntent);
                }
                tracked = true;
                break;
            case 12: /* Download only */
                if (playlist == null) break;
                selItem = playlist.getItem(index);
                if (selItem == null || !selItem.isDownloadable() || selItem.type.isLiveStream()) break;

                // Download-only falls back to an intent with autoplay off when the cache service
                // is not bound.
                if (audioCacheService == null) {
                    Intent downloadIntent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", selItem.uri);
                    downloadIntent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                    break;
                }

                audioCacheService.requestDownload(selItem.uri);
                break;
            case 13: /* Cancel download */
                if (playlist == null || audioCacheService == null) break;
                selItem = playlist.getItem(index);
                if (selItem != null) {
                    audioCacheService.cancelDownload(selItem.uri);
                }
                break;
            case 14:
            case 15: /* Play track */
                playTrackAt(index);
                tracked = true;
                break;
            case 16: /* Pause */
                // Pause and stop act only when the service plays this list and the index is its
                // current track.
                if ((audioService == null) || (playlist == null) || (!playlist.matches(audioService.getPlaylist())) || (!playlist.isCurrentIndex(index))) break;
                audioService.startIndex= 0;
                audioService.setPlayOnStart(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                break;
            case 17: /* Stop */
                if ((audioService == null) || (playlist == null) || (!playlist.matches(audioService.getPlaylist())) || (!playlist.isCurrentIndex(index))) break;
                audioService.startIndex= 0;
                audioService.setPlayOnStart(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;
            case 18: /* Reset */
                // Reset rewinds the track. When it is the service's current track of this list,
                // the player seeks to 0 and the stored progress is zeroed. Otherwise only the
                // stored progress in the cache is zeroed, which needs the cache service. The list
                // is redrawn only when something changed.
                if ((audioService != null) && (playlist != null))
                {
                    boolean update= false;

                    if ((playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(index)))
                    {
                        audioService.startIndex= 0;
                        audioService.setPlayOnStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        update= true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        update= true;
                    }

                    if (update)
                    {
                        RecyclerView.Adapter adapter= recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: /* Delete download */
                if (playlist == null) break;
                selItem = playlist.getItem(index);
                if (selItem == null) break;

                if (audioCacheService == null) {
                    Intent deleteIntent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", selItem.uri);
                    startService(deleteIntent);
                    break;
                }

                audioCacheService.deleteCached(selItem.uri);
                break;
            default:
                return super.onContextItemSelected(item);
            }

            // Only play-type actions are counted for analytics.
            if (tracked) {
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio100935");
            }

            break;
        }

        return true;
    }

    /**
     * Builds the screen, and the order matters. The controls stub is inflated before its buttons
     * are looked up, the list view is set up before any refreshPlaylistView call, and saved state
     * is restored before the playlist source is chosen, because the track info flags change the
     * requested load age. Intent extras are read only on a fresh start, so a recreation does not
     * autoplay again.
     */
    @Override
    public void onCreate(Bundle paramBundle)
    {
        super.onCreate(paramBundle);
        mBroadcastManager= LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio100935_activity_title);

        ViewStub controlsStub= (ViewStub)findViewById(R.id.music_controls);

        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID makes the inflated layout keep its own root id instead of taking one
            // from the stub.
            controlsStub.setInflatedId(View.NO_ID);

            if (controlsStub.inflate() == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton= (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton= (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton= (ImageButton)findViewById(R.id.prev);

        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton= (ImageButton)findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton= (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton= (ImageButton)findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // setHasFixedSize lets RecyclerView skip measuring itself again when the adapter contents
        // change.
        recyclerView= (RecyclerView)findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager= new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (fallbackTitleId == -1)
        {
            fallbackTitleId= AppInfo.getAppNameId(this);
        }

        boolean gettingInfo;

        // A saved pendingItem means a lookup was interrupted, which counts as getting info.
        if (paramBundle != null)
        {
            gettingInfo= paramBundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo= gettingInfo;
            lastBadHtml= paramBundle.getString("LastBad7Html");

            pendingItem= paramBundle.getParcelable("GettingTrackInfo");

            if (pendingItem != null)
            {
                gettingInfo= true;
            }

            trackInfoTitle= paramBundle.getString("TrackInfoTitle");
            trackInfoAlbum= paramBundle.getString("TrackInfoAlbum");
            trackInfoArtist= paramBundle.getString("TrackInfoArtist");
            trackInfoYear= paramBundle.getString("TrackInfoYear");
            trackInfoShoutcast= paramBundle.getString("TrackInfoShoutcast");
            trackInfoDescription= paramBundle.getString("TrackInfoDescription");
            trackInfoScrollY= paramBundle.getInt("TrackInfoScrollY", 0);
            this.statusText= paramBundle.getString("StatusText");

            if (this.statusText != null)
            {
                setTrackTitle(this.statusText);
            }

            // The refresh flags and expandability are restored so the menu and onStop behave as
            // they did before recreation.
            refreshAnimating= paramBundle.getBoolean("StartProgressWhenActionReady");
            refreshPending= paramBundle.getBoolean("NeedRefreshAction");
            playlistExpandable= paramBundle.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            gettingInfo= false;
        }

        Intent localIntent1= getIntent();
        boolean fromNotification;

        if ((localIntent1 != null) && (paramBundle == null))
        {
            autoPlayTrack= localIntent1.getIntExtra("AutoPlayTrack", -1);
            fromNotification= localIntent1.getBooleanExtra("fromNotification", false);
        }
        else
        {
            fromNotification= false;
        }

        // A relaunch from a notification, or a recreation, never autoplays track 0.
        autoPlayPending= ((paramBundle == null) && (!fromNotification));

        // If the manager is already loading, nothing new is requested here. Otherwise an
        // expandable list is loaded from the JSON file with a 24 hour (86400000 ms) maximum age,
        // or age 0 when the track info dialog was showing or being fetched. A non-expandable list
        // is built directly from the resource arrays and shown at once.
        if (!Audio100935_PlaylistManager.isLoading(this))
        {
            playlistExpandable= Playlist.isExpandable(this, R.array.Audio100935_track_types, R.array.Audio100935_track_files);

            if (playlistExpandable)
            {
                refreshPending= true;

                loadPlaylist((!showingTrackInfo) && (!gettingInfo) ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistExpander localPlaylistExpander= new Playlist.PlaylistExpander(this);

                localPlaylistExpander.id= "Audio100935/playlist_45";
                Playlist.PlaylistExpander filledExpander= localPlaylistExpander.addTracks(this, R.array.Audio100935_track_files, R.array.Audio100935_track_titles, R.array.Audio100935_track_descriptions, R.array.Audio100935_track_types);
                filledExpander.loadMode= Playlist.LoadMode.AUTOMATIC;
                filledExpander.shuffleMode= getShuffleMode();
                filledExpander.repeatMode= getRepeatMode();
                filledExpander.ownerClassName= getClass().getName();
                playlist= filledExpander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // The manager is busy on a fresh start: expandability is recomputed for the menu, and
            // the animation shows while the manager expands.
            if (paramBundle == null)
            {
                refreshPending= playlistExpandable= Playlist.isExpandable(this, R.array.Audio100935_track_types, R.array.Audio100935_track_files);
            }

            if (Audio100935_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // STREAM_MUSIC makes the volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The window service is the WindowManager; the rotation is only recorded.
        Display localDisplay= ((WindowManager)getSystemService("window")).getDefaultDisplay();

        if (localDisplay != null)
        {
            displayRotation= localDisplay.getRotation();
        }

        // -1 makes applyThemeColors derive the tints from the toolbar theme until
        // onToolbarSwatchReady supplies a color.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info in an inflated view kept in trackInfoView, and OK or cancel ends
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog; cancelling it cancels the
     * running lookup and removes the dialog, so a later showDialog(3) creates and prepares a fresh
     * one. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int paramInt)
    {
        Dialog localDialog;
        switch (paramInt)
        {
        default:
            localDialog = super.onCreateDialog(paramInt);
            break;
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            localDialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }

            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }

            }).create();

            break;
        case 3:
            ProgressDialog localProgressDialog = new ProgressDialog(this); localDialog = localProgressDialog;

            localProgressDialog.setMessage(getString(R.string.getting_track_info));
            localProgressDialog.setIndeterminate(true);

            localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface paramDialogInterface) {
                    // Does nothing when the lookup has already finished and cleared loadTask.
                    if (loadTask != null) {
                        loadTask.cancel(true);
                        loadTask = null;
                        pendingItem = null;
                        Audio100935.this.removeDialog(3);
                    }
                }

            });
            break;
        }

        return localDialog;
    }

    /**
     * Share is pinned as an action with its own icon when shareMenuShown is set, and removed
     * otherwise. The refresh item exists only while refreshPending is set, and an animation
     * requested before the menu existed is replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu paramMenu)
    {
        MenuInflater localMenuInflater= getMenuInflater();
        MenuItem localMenuItem1;

        localMenuInflater.inflate(R.menu.audio_list_options_menu, paramMenu);

        if (shareMenuShown)
        {
            localMenuItem1= paramMenu.findItem(R.id.share);
            if (localMenuItem1 != null)
            {
                localMenuItem1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                
                if (localMenuItem1 != null)
                {
                    localMenuItem1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    localMenuItem1.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            paramMenu.removeItem(R.id.share);
        }

        if (refreshPending)
        {
            refreshItem= paramMenu.findItem(R.id.refresh);

            if (refreshAnimating)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem= null;

            paramMenu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(localMenuInflater, paramMenu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Once the delayed ad load fires, ads load again into the same content layout.
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the item and service references before the superclass
     * tears down.
     */
    @Override
    public void onDestroy()
    {
        if (loadTask != null)
        {
            loadTask.cancel(true);
            loadTask= null;
        }

        pendingItem= null;

        audioService= null;

        super.onDestroy();
    }

    /**
     * Options menu. goto_current_track only toasts. Refresh saves the list position and expands
     * the list again. The repeat items need a playlist. Share prefers the service's now-playing
     * text and shareable uri, then the playlist's current item, then the app name. The shuffle
     * items leave success false, so the superclass also sees them after the mode is set. Stop
     * sends the stop action whatever list the service plays.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem paramMenuItem)
    {
        boolean success;
        switch (paramMenuItem.getItemId())
        {
        default:
            success= false;
            break;

        case R.id.goto_current_track:
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

            success= true;
            break;
        }

        case R.id.refresh:
            saveListPosition();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Refresh", "Audio100935");

            success= true;
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                success= true;
                break;
            }

            success= false;
            break;

        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                success= true;
                break;
            }

            success= false;
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                success= true;
                break;
            }

            success= false;
            break;

        case R.id.share: 
        {
            String str1= "";

            if ((audioService != null) && (audioService.hasTrack()))
            {
                String str2= audioService.getNowPlayingText();

                // The no_track text is not shared.
                if ((str2 != null) && (str2.length() > 0) && (!str2.equals(getString(R.string.no_track))))
                {
                    str1= getString(R.string.listening_to, str2);
                }

                AudioItem localAudioItem= audioService.getCurrentItem();

                if ((localAudioItem != null) && (localAudioItem.isShareable()))
                {
                    if (str1.length() > 0)
                    {
                        str1+= " ";
                    }

                    str1+= localAudioItem.uri;
                }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
            {
                str1= describeTrack(playlist.getCurrentItem());
            }

            if (str1.length() == 0)
            {
                str1= getString(R.string.listening_to, AppInfo.getAppName(this, fallbackTitleId));
            }

            Intent localIntent= new Intent("android.intent.action.SEND");
            localIntent.setType("text/plain");
            localIntent.putExtra("android.intent.extra.TEXT", str1);

            startActivity(localIntent);

            success= true;
            break;
        }

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

            success= false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

            success= false;
            break;

        case R.id.stop:
        {
            if (audioService != null)
            {
                Intent localIntent8= new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                startService(localIntent8);
            }

            success= true;
            break;
        }
        }
        
        return ((success) || (super.onOptionsItemSelected(paramMenuItem)));
    }

    /**
     * The list position is saved on every pause, so restoreListPosition finds it after the list is
     * rebuilt.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();

        retainingInstance= false;
    }

    /**
     * For dialog 2, the five optional sections (artist, album, year, the trackInfoShoutcast status
     * and description) each show heading, divider and text only for non-empty text, and the title
     * falls back to track_has_no_title. Nothing is filled unless showingTrackInfo is true. For
     * dialog 3, it starts the lookup for pendingItem, or removes the progress dialog when there is
     * no item.
     */
    @Override
    protected void onPrepareDialog(int paramInt, Dialog paramDialog)
    {
        super.onPrepareDialog(paramInt, paramDialog);

        if (paramInt == 2)
        {
            if ((this.showingTrackInfo) && (this.trackInfoView != null))
            {
                TextView t0= (TextView)trackInfoView.findViewById(R.id.title_text);

                if (t0 != null)
                {
                    t0.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                
                View artistHeading= trackInfoView.findViewById(R.id.artist_heading);
                View artistLine= trackInfoView.findViewById(R.id.artist_line);
                TextView artistText= (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }
                
                View albumHeading= trackInfoView.findViewById(R.id.album_heading);
                View albumLine= trackInfoView.findViewById(R.id.album_line);
                TextView albumText= (TextView)this.trackInfoView.findViewById(R.id.album_text);
                
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }
                
                View yearHeading= trackInfoView.findViewById(R.id.year_heading);
                View yearLine= trackInfoView.findViewById(R.id.year_line);
                TextView yearText= (TextView)this.trackInfoView.findViewById(R.id.year_text);
                
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading= trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine= trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText= (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading= trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine= trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText= (TextView)this.trackInfoView.findViewById(R.id.description_text);
                
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        
                        // The scroll position is restored in a posted runnable so it runs after
                        // the new text has been laid out; this happens only when the description
                        // text is shown.
                        final ScrollView scrollView= (ScrollView)trackInfoView.findViewById(R.id.scrollview);
    
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable() {
                                                @Override
                                                public final void run()
                                                {
                                                    scrollView.scrollTo(0, trackInfoScrollY);
                                                }
                                            }
                            );
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (paramInt == 3)
        {
            // The lookup depends on the item. A live stream with a new uri gets a StreamInfoTask2
            // status query, and a live stream equal to lastBadHtml shows empty info at once. An
            // asset gets an AssetInfoTask on the opened asset file, and anything else gets a
            // StreamInfoTask. Each task reports to a listener built for this activity and item.
            final AudioItem item= pendingItem;

            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    if (isNewBadHtml(item.uri))
                    {
                        pendingItem= item;

                        StreamInfoTask2.ResultListener streamCallback= new Audio100935StreamResultListener(this, item);

                        StreamInfoTask2 statusTask= new StreamInfoTask2(streamCallback);
                        loadTask= statusTask;
                        statusTask.execute(new String[] { item.uri });
                        return;
                    }

                    showTrackInfo(item, TrackInfo.empty());
                    return;
                }

                pendingItem= item;

                TrackInfoListener trackCallback= new Audio100935TrackMetadataListener(this, item);

                if (item.isAsset())
                {
                    AssetInfoTask assetTask= new AssetInfoTask(trackCallback);
                    loadTask= assetTask;

                    try
                    {
                        // The asset path joins the playlist folder and the uri with a slash, or is
                        // the uri alone when there is no folder: folder audio and uri a.mp3 give
                        // audio/a.mp3.
                        String name= item.uri;
                        String folder= (playlist != null) ? playlist.folder : null;
                        String path= ((folder != null) && (!"".equals(folder))) ? folder + "/" + name : name;

                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException e)
                    {
                        // An asset that cannot be opened ends the lookup quietly: the state is
                        // cleared and the progress dialog is removed on the handler.
                        e.printStackTrace();
                        loadTask = null;
                        pendingItem = null;

                        if (handler != null)
                        {
                            handler.post(new Runnable() {
                                                           @Override
                                                           public final void run()
                                                           {
                                                               Audio100935.this.removeDialog(3);
                                                           }
                                                       }
                            );
                        }

                        return;
                    }
                }

                StreamInfoTask streamTask= new StreamInfoTask(trackCallback);
                loadTask= streamTask;
                streamTask.execute(new String[] { item.uri });
                return;
            }

            // There is no pending item, so only the progress dialog is removed.
            if (handler != null)
            {
                handler.post(new Runnable() {
                                               @Override
                                               public final void run()
                                               {
                                                   Audio100935.this.removeDialog(3);
                                               }
                                           }
                );
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes; the repeat check
     * goes to the off entry for OFF and for any other unlisted mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu paramMenu)
    {
        MenuItem localMenuItem1= paramMenu.findItem(R.id.shuffle_mode);

        if (localMenuItem1 != null)
        {
            SubMenu localSubMenu1= localMenuItem1.getSubMenu();

            if (localSubMenu1 != null)
            {
                int i2= getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem localMenuItem2= localSubMenu1.findItem(i2);

                if (localMenuItem2 != null)
                {
                    localMenuItem2.setChecked(true);
                }
            }
        }

        MenuItem localMenuItem3= paramMenu.findItem(R.id.repeat_mode);

        if (localMenuItem3 != null)
        {
            SubMenu localSubMenu2= localMenuItem3.getSubMenu();

            if (localSubMenu2 != null)
            {
                int i2= R.id.repeat_mode_off;
                Playlist.RepeatMode mode1 = getRepeatMode();

                switch (mode1)
                {
                default:
                {
                    break;
                }

                case ONE_TRACK:
                {
                    i2= R.id.repeat_mode_single;
                    break;
                }

                case ALL_TRACKS:
                {
                    i2= R.id.repeat_mode_all;
                    break;
                }
                }

                MenuItem localMenuItem4= localSubMenu2.findItem(i2);

                if (localMenuItem4 != null)
                {
                    localMenuItem4.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(paramMenu);
    }

    /**
     * Request codes 1 to 3 are those sent by requestStoragePermission. A grant sets the sound for
     * pendingTrackIndex; a denial or an empty result does nothing. Other codes go to the
     * superclass, and the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int paramInt, String[] permissions, int[] grantResults) {
        switch (paramInt) {
        case 1:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(paramInt, permissions, grantResults);
            break;
        }

        pendingRequestCode= -1;
        pendingTrackIndex= -1;
    }

    /**
     * Coming back to an expandable list: a list the manager reports as EXPANDED is expanded again,
     * and a SAVED one is reloaded with a 24 hour maximum age; other states do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.reset();

            PlaylistStatus status= Audio100935_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle paramBundle)
    {
        super.onRestoreInstanceState(paramBundle);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys here must match those read in onCreate. The scroll offset is read from the live
     * dialog view only while the dialog shows; otherwise it is not written, and onCreate defaults
     * to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle paramBundle)
    {
        super.onSaveInstanceState(paramBundle);

        if (pendingItem != null)
        {
            paramBundle.putParcelable("GettingTrackInfo", pendingItem);
        }

        paramBundle.putString("LastBad7Html", lastBadHtml);
        paramBundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        if ((this.showingTrackInfo) && (this.trackInfoView != null))
        {
            View localView= this.trackInfoView.findViewById(R.id.scrollview);
            
            if (localView != null)
            {
                this.trackInfoScrollY= localView.getScrollY();

                paramBundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        paramBundle.putString("TrackInfoTitle", trackInfoTitle);
        paramBundle.putString("TrackInfoAlbum", trackInfoAlbum);
        paramBundle.putString("TrackInfoArtist", trackInfoArtist);
        paramBundle.putString("TrackInfoYear", trackInfoYear);
        paramBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        paramBundle.putString("TrackInfoDescription", trackInfoDescription);
        paramBundle.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        paramBundle.putBoolean("NeedRefreshAction", refreshPending);
        paramBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        paramBundle.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the receivers for this visible period. The playback
     * service is bound with the START action and BIND_AUTO_CREATE, so binding creates it if
     * needed, and binding is skipped while already bound or binding. Controls are redrawn at the
     * end with whatever service reference is known; onServiceConnected redraws them again when the
     * connection arrives.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType= PodcastPreferences.getPlayerType(this);

        if ((!serviceBound) && (!serviceBinding))
        {
            serviceBinding= true;

            Intent localIntent= new Intent("com.seltatix.indiafmradios.audio.action.START", null, this, AudioService.class);

            localIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
            bindService(localIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter intentFilter;
        if (audioServiceReceiver == null)
        {
            intentFilter= new IntentFilter("com.seltatix.indiafmradios.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.seltatix.indiafmradios.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.seltatix.indiafmradios.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.seltatix.indiafmradios.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                mBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            intentFilter= new IntentFilter("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.seltatix.indiafmradios.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                mBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null)
        {
            intentFilter= new IntentFilter("com.seltatix.indiafmradios.Audio100935.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.seltatix.indiafmradios.Audio100935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.seltatix.indiafmradios.Audio100935.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.seltatix.indiafmradios.Audio100935.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.seltatix.indiafmradios.Audio100935.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            playlistReceiver= new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                mBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updatePlayerControls();
    }

    /**
     * Undoes onStart. An expandable list is saved unless the manager is already saving, the cache
     * task is cancelled and both services are unbound. The three receivers are unregistered, the
     * cached title view and seek bar are dropped, and the refresh animation stops.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if ((playlistExpandable) && (!Audio100935_PlaylistManager.isSaving(this)))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound)
        {
            unbindService(playbackConnection);

            serviceBound= false;
            serviceBinding= false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound= false;
        }

        if (audioServiceReceiver != null)
        {
            mBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver= null;
        }

        if (ringtoneReceiver != null)
        {
            mBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver= null;
        }

        if (playlistReceiver != null)
        {
            mBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver= null;
        }

        trackTitleView= null;
        seekBar= null;

        stopRefreshAnimation();
    }

    /**
     * paramInt1 is the swatch background for the controls bar, -1 for none; paramInt2 goes to
     * applyThemeColors, where -1 means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int paramInt1, int paramInt2)
    {
        if (paramInt1 != -1)
        {
            toolbarColor= paramInt1;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(paramInt2);
    }

    @Override
    protected void onUserLeaveHint() { }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context paramContext, Intent paramIntent)
        {
            String str1= paramIntent.getAction();

            if (!"com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET".equals(str1))
            {
                "com.seltatix.indiafmradios.SetRingtoneService.ERROR".equals(str1);
            }
        }
    }

    /**
     * Replies from the playlist manager. LOADED and EXPANDED adopt the manager's list with the
     * stored modes, reconcile it with the service and show it. NOT_LOADED falls back to expanding
     * from resources, an ERROR whose status is ERROR_EXPANDING stops the refresh animation, and
     * SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context paramContext, Intent paramIntent)
        {
            String str1;

            str1= paramIntent.getAction();
            
            if ("com.seltatix.indiafmradios.Audio100935.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(str1))
            {
                // playNow is computed before the list is replaced: it is true when the service
                // exists and has either no list or a list matching the old one. Example: a service
                // on another list is non-null, its list is non-null and does not match, so the
                // inner test is true and playNow is false, and that service is not given this
                // list.
                boolean playNow = !((audioService == null) || (audioService.getPlaylist() != null) && (!audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode= getRepeatMode();
                Playlist.ShuffleMode shuffleMode= getShuffleMode();
                Playlist localPlaylist= Audio100935_PlaylistManager.getCurrentPlaylist();

                if (localPlaylist != null)
                {
                    playlist= localPlaylist;
                    playlist.repeatMode= repeatMode;
                    playlist.shuffleMode= shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // The loaded list is saved straight back to the file.
                    savePlaylist();

                    if (playNow)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex= 0;
                    }

                    updatePlayerControls();

                    if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        startBlinking();
                    }
                }

                return;
            }

            if ("com.seltatix.indiafmradios.Audio100935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(str1))
            {
                expandPlaylist();
                return;
            }

            if ("com.seltatix.indiafmradios.Audio100935.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(str1))
            {
                boolean playNow = !((audioService == null) || (audioService.getPlaylist() != null) && (!audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode= getRepeatMode();
                Playlist.ShuffleMode shuffleMode= getShuffleMode();
                Playlist localPlaylist= Audio100935_PlaylistManager.getCurrentPlaylist();

                if (localPlaylist != null)
                {
                    playlist= localPlaylist;
                    playlist.repeatMode= repeatMode;
                    playlist.shuffleMode= shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();

                    if (playNow)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex= 0;
                    }
                }

                // The expansion has finished, so the refresh animation stops whether or not a list
                // arrived.
                stopRefreshAnimation();
                return;
            }

            // Only ERROR passes this test; its status extra names a PlaylistStatus constant, and
            // valueOf throws for any other text.
            if (!"com.seltatix.indiafmradios.Audio100935.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(str1)
                    && "com.seltatix.indiafmradios.Audio100935.PlaylistManager.broadcast.ERROR".equals(str1)) {
                String str2;

                str2= paramIntent.getStringExtra("com.seltatix.indiafmradios.PlaylistManager.extra.STATUS");

                if (str2 != null)
                {
                    PlaylistStatus status= PlaylistStatus.valueOf(str2);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context paramContext, Intent paramIntent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context paramContext, Intent paramIntent)
        {
            String str1= paramIntent.getAction();

            // Service broadcasts are ignored unless the service plays this screen's list.
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.seltatix.indiafmradios.broadcast.STATE_CHANGED".equals(str1))
            {
                String stateName= paramIntent.getStringExtra("com.seltatix.indiafmradios.extra.STATE");
                paramIntent.getIntExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);

                // Preparing shows pause at once and resets the time. Stopped resets progress and
                // blanks the title unless it reads no_track or is unknown. Playing runs a full
                // refresh, which restarts polling, and Paused shows play and starts blinking.
                // After any state the list is redrawn so the rows follow.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                case Preparing:
                {
                    if (audioService != null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayButtons(true);
                    stopBlinking();

                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");
                    break;
                }

                case Stopped:
                {
                    resetProgress();
                    updatePlayButtons(false);
                    stopBlinking();

                    if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                    {
                        setTrackTitle("");
                    }

                    break;
                }

                case Playing:
                {
                    updatePlayerControls();

                    updatePlayButtons(true);
                    stopBlinking();
                    break;
                }

                case Paused:
                {
                    updatePlayButtons(false);
                    startBlinking();
                    break;
                }

                default:
                {
                    break;
                }
                }

                RecyclerView.Adapter adapter1= recyclerView.getAdapter();

                if (adapter1 != null)
                {
                    adapter1.notifyDataSetChanged();
                }

                return;
            }

            if ("com.seltatix.indiafmradios.broadcast.POSITION_CHANGED".equals(str1))
            {
                if (seekBar != null)
                {
                    // The position is in the same units as the seek bar's maximum, the service
                    // duration; a missing extra counts as 0.
                    int progress= paramIntent.getIntExtra("com.seltatix.indiafmradios.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }

                return;
            }

            if ("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(str1))
            {
                // An empty or missing text becomes no_track. Text arriving while the service is
                // stopped is blanked unless the title already reads no_track, so a stopped player
                // does not keep showing a track name.
                String trackTitle= paramIntent.getStringExtra("com.seltatix.indiafmradios.extra.NOW_PLAYING_TEXT");

                if ((trackTitle != null) && (trackTitle.length() != 0))
                {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                    {
                        trackTitle= "";
                    }
                }
                else
                {
                    trackTitle= getString(R.string.no_track);
                }

                setTrackTitle(trackTitle);
                return;
            }

            // TRACK_CHANGED changes nothing here; an ERROR shows its message in the title line.
            if (!"com.seltatix.indiafmradios.broadcast.TRACK_CHANGED".equals(str1)
                    && "com.seltatix.indiafmradios.broadcast.ERROR".equals(str1))
            {
                String error= paramIntent.getStringExtra("com.seltatix.indiafmradios.extra.ERROR_MESSAGE");

                if (error != null)
                {
                    setTrackTitle(error);
                }
            }
        }
    }

    // Reconciles the cache state of every playlist item with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; doInBackground reads the activity's fields from the
         * background thread.
         */
        Audio100935 activity;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            Playlist currentPlaylist= activity.playlist;
            boolean hasChanged= false;

            if ((currentPlaylist != null) && (activity.audioCacheService != null))
            {
                // Network and download-allowed state are read once per run.
                boolean networkAvailable= NetworkState.isConnected();
                boolean unmetered= NetworkState.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    // Items of another list are compared with AudioItem.empty(), so no item counts
                    // as current then.
                    boolean isSameList= activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem= isSameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount= activity.playlist.size();

                    // The loop checks isCancelled for each item, so the cancel in onStop ends it
                    // between items.
                    for (int i= 0; i < itemCount && !isCancelled(); i++)
                    {
                        AudioItem mediaItem= activity.playlist.getItem(i);

                        if (mediaItem != null)
                        {
                            String uri= mediaItem.uri;
                            boolean isCurrentItem= mediaItem.isSameAs(currentItem);

                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem= activity.audioCacheService.getCacheItem(uri);

                                // A downloaded flag survives only while the network is connected
                                // and the cached file exists; otherwise it is cleared. An item in
                                // state DOWNLOADED without the flag gets the flag under the same
                                // two conditions, and is reset to NONE otherwise.
                                if (cacheItem.downloaded)
                                {
                                    if (!(networkAvailable && activity.cachedFileExists(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        hasChanged= true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (networkAvailable && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    hasChanged= true;
                                }

                                CacheItem.CacheState state= cacheItem.state;

                                // Queued items are requested when downloads are allowed, except
                                // live streams and non-downloadable items. An item marked playing
                                // or streaming that is not the service's current track of this
                                // list is set back to STOPPED.
                                if (unmetered && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (mediaItem.isDownloadable() && !mediaItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.requestDownload(mediaItem.uri);
                                    }
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!isSameList || !isCurrentItem))
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    hasChanged= true;
                                }
                            }

                            // The service's current track of this list is marked STREAMING,
                            // PLAYING or PAUSED from the player state; a stopped player leaves its
                            // state alone.
                            if (isSameList && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    hasChanged= true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    hasChanged= true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file checks run, and no play state is touched.
                    int itemCount= activity.playlist.size();

                    for (int i= 0; i < itemCount && !isCancelled(); i++)
                    {
                        AudioItem mediaItem= activity.playlist.getItem(i);

                        if (mediaItem != null)
                        {
                            String uri= mediaItem.uri;

                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem= activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.downloaded)
                                {
                                    if (networkAvailable && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }

                                    activity.audioCacheService.setItemFlag(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (networkAvailable && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                hasChanged= true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService localAudioCacheService= activity.audioCacheService;
            }

            return hasChanged;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The list is redrawn on the main thread only when something changed and the task was
            // not cancelled.
            Boolean hasChanged= (Boolean)result;

            if ((!isCancelled()) && (hasChanged) && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter= activity.recyclerView.getAdapter();
            
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
