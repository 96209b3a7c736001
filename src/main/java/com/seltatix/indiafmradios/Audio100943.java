/*
 * Runs an audio playlist screen. It builds or loads a track list, shows it in a RecyclerView and
 * sends play, pause, stop, previous and next requests to AudioService as start intents, while
 * reading that service's state through a binding. onStart binds AudioService and AudioCacheService
 * and registers local broadcast receivers for playback, ringtone and playlist-manager events, and
 * onStop undoes all of them, so the service and receiver fields hold live objects only between
 * those two calls. Loading, expanding and saving the playlist go through
 * Audio100943_PlaylistManager: intents start the work, and PlaylistManagerReceiver then picks up
 * the result from the manager's static current-playlist slot. Most player UI only reacts when the
 * service is playing a list that matches this activity's own, and the shuffle and repeat modes
 * persist in shared preferences.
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
 * Serves as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so taps and long presses on PlaylistAdapter rows call back into
 * onItemClick and onCreateItemContextMenu in this class.
 */
public class Audio100943 extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio100943_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Category string for analytics. It is the same literal passed as the first argument of every
     * Analytics.logEvent call in this class.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Set up in onCreate from R.id.recycler. Several methods call getAdapter on it without a null
     * check, so they can only run after onCreate has assigned it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 marks the id as unset; onCreate fills it from AppInfo.getAppNameId the first time.
     */
    int appNameId = -1; // not initialized yet
    /**
     * Together with permissionRequestItem, this remembers which sound request (context menu group
     * 1, 2 or 3) and which playlist index are in flight across the rationale dialog, the system
     * permission prompt and the write-settings screen. The value -1 in either field means there is
     * no request. The dialog, cancel and result paths set both back to -1.
     */
    private int permissionRequestCode = -1; // not requested
    private int permissionRequestItem = -1; // not specified

    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created once by showToast and then reused, so each shuffle or repeat message calls setText
     * and show on the same Toast object rather than making a new one.
     */
    private Toast toast = null;

    /**
     * Icon and text tints for the player bar. activeColor is used for play, pause, prev, next, the
     * time labels and indicators that are switched on. inactiveColor is used for the shuffle and
     * repeat indicators when they are off. applyToolbarColors recomputes both from the toolbar
     * theme or swatch.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * True while the track info dialog is meant to be open. It is saved and restored with the
     * instance state, checked by onPrepareDialog before filling the view, and cleared by the
     * dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    private static boolean initialized = true;
    /**
     * Static, so it is shared by all instances of this screen. It is used only by
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();
    /**
     * Background color that onToolbarSwatchReady gives to the music controls when the swatch
     * supplies a primary color.
     */
    private int toolbarColor;
    /**
     * Assigned from the binder in the matching ServiceConnection callback. onStop unbinds without
     * clearing it, and only onDestroy sets audioService to null, so many methods check it for null
     * rather than relying on the bound flags.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Obtained in onCreate. onStart and onStop register and unregister the three receivers on it,
     * so it must exist before the first onStart.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null exactly while that receiver is registered. onStart creates
     * and registers a receiver only when its field is null, and onStop unregisters it and sets the
     * field back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The activity's working copy of the track list. It can be replaced by the service's own
     * instance when the two match (onServiceConnected), or by a list that the playlist manager has
     * loaded or expanded (PlaylistManagerReceiver).
     */
    private Playlist playlist;
    /**
     * Cancelled and cleared in onStop so that no sync keeps running while the screen is stopped.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Set true by the connection callbacks and set false in onStop after unbinding. onStart binds
     * each service only while its flag is false.
     */
    private boolean serviceBound = false, cacheBound;
    /**
     * Prevents a second bindService between the bind call and onServiceConnected. onStart and
     * playTrack set it before binding, and onStop clears it together with serviceBound.
     */
    private boolean serviceBindRequested = false;

    /**
     * The inflated body of the track info dialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset while the dialog is showing.
     */
    private View trackInfoView;
    /**
     * The item whose info lookup is pending. The track-info context menu entry sets it before
     * showing the progress dialog, onPrepareDialog starts the lookup for it, and
     * onSaveInstanceState stores it as a Parcelable so that a restored activity still knows the
     * item.
     */
    AudioItem pendingItem;
    /**
     * Texts and scroll position for the track info dialog. They are kept in fields rather than
     * read back from the views so that onSaveInstanceState can store them and onPrepareDialog can
     * refill a recreated dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist;
    String trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    /**
     * Feature switches for the context and options menus. Nothing in this class sets
     * ringtoneEnabled, notificationEnabled or alarmEnabled to true, so with these starting values
     * only the share entries are offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * True when the track resources need expanding through the playlist manager. It decides
     * between loading a saved playlist and building one inline in onCreate, and whether onRestart
     * reloads and onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh launch that did not come from a notification. refreshAdapter or
     * onServiceConnected, whichever first has both a playlist and the service, consumes it and may
     * start track 0.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * The refresh menu item whose expanded action view serves as the spinner. It is null until
     * onCreateOptionsMenu finds it, or when the menu has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed. onCreateOptionsMenu replays it, and
     * the flag is saved in the instance state so the request survives recreation.
     */
    private boolean startProgressPending;
    /**
     * Whether the options menu keeps its refresh item. It is true only for expandable playlists,
     * and is saved and restored with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Visibility state of the current-time label, flipped on each blinker tick while playback is
     * paused.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Views looked up lazily and cached. onStop clears titleView and seekBar, and playTrack also
     * clears titleView, so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it can
     * safely touch dialogs and views.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Index from the launching intent's AutoPlayTrack extra, or -1 for none. Like autoPlayPending,
     * it is consumed only once.
     */
    private int autoPlayTrack = -1;
    private TrackInfoTask trackInfoLoader;
    /**
     * The running info lookup. The progress dialog's cancel handler and onDestroy cancel it, and
     * showTrackInfo and endTrackInfoLookup clear it when the lookup ends.
     */
    TrackInfoTask infoLoadTask;
    /**
     * Uri of the last live stream whose info lookup failed. isNewHtml compares against it so the
     * same stream is not queried twice. It is saved in the instance state, and being volatile, a
     * write made on another thread is seen by the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Builds the share text for one item. Example: title "Song", album "A", no artist and year
     * "1999" on a local item give listening_to with "Song (A, 1999)". A remote item also gets " "
     * plus its uri appended. A null item yields listening_to with an empty argument.
     */
    private String describeItem(AudioItem item)
    {
        String text = "";

        if (item != null) {
            String itemName = item.title;

            // Without a title, the uri alone is used. Album, artist and year are ignored in that
            // case, and no remote uri suffix is added because the uri is already the text.
            if (itemName == null || itemName.length() <= 0) {
                itemName = item.uri;
                if (itemName != null && itemName.length() > 0)
                    text = item.uri;
            }
            else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The details in parentheses list whichever of album, artist and year are present,
                // separated by commas. Example: artist "B" and year "2001" with no album append "
                // (B, 2001)", and year alone appends " (1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    itemName += " (";

                    if (hasAlbum) {
                        itemName += album;
                        if (hasArtist) {
                            itemName += ", ";
                            itemName += artist;
                        }

                        if (hasYear)
                            itemName += ", " + year;
                    }
                    else if (hasArtist) {
                        itemName += artist;
                        if (hasYear)
                            itemName += ", " + year;
                    }
                    else if (hasYear)
                        itemName += year;

                    itemName += ")";
                }

                text = itemName;

                // For remote items the stream or file uri is part of what is shared, after a
                // space.
                if (item.isRemote()) {
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    // requestCode is the context menu group: 1 ringtone, 2 notification, 3 alarm
    private void setSoundWithPermission(int requestCode, int itemIndex)
    {
        // Works in three ways. If storage permission is already granted, the sound is set at once.
        // If the platform wants a rationale, a confirm dialog asks first, and its OK button raises
        // the system prompt. Otherwise the system prompt is raised directly. The two prompt paths
        // finish in onRequestPermissionsResult, under the same requestCode.
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = -1;
                permissionRequestItem = -1;
            }
        };

        // Stored before any dialog is shown, because the anonymous listeners below and
        // onRequestPermissionsResult read the fields rather than the parameters.
        permissionRequestCode = requestCode;
        permissionRequestItem = itemIndex;

        String title = null;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                title = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClick = new
                    DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: // grant permission
                                ActivityCompat.requestPermissions(
                                        Audio100943.this,
                                        new String[]{Manifest.permission
                                                .WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE: // don't grant permission
                            default:
                                permissionRequestCode = -1;
                                permissionRequestItem = -1;
                                break;
                        }
                    }
                };

                showConfirmDialog(title, onClick, onCancel);
            }
            else { // request permission immediately
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else { // already have permission
            // Group ids 1, 2 and 3 map to the RingtoneManager types RINGTONE, NOTIFICATION and
            // ALARM. Any other code does nothing, but the request is still cleared below.
            switch (requestCode) {
                case 1:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            permissionRequestItem = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist, passing maxAge as the
     * extra named for a maximum age in milliseconds. onCreate passes a day, or 0 while track info
     * is being shown or restored, and onRestart passes a day. The answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.seltatix.indiafmradios.Audio100943.PlaylistManager.action.LOAD", null, this,
                Audio100943_PlaylistManager.class);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", "Audio100943_playlist.json");
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Ends the pending lookup, then on the main thread closes the progress dialog, fills the track
     * info fields and shows DIALOG_TRACK_INFO. Album, artist and year are always blanked here, so
     * the dialog can show only the title, the listener statistics and the item's description.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info)
    {
        infoLoadTask = null;
        pendingItem = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_AUDIO_INFO_PROGRESS);

                    String text = "";

                    // TrackInfo.empty() is compared by reference and marks a lookup that produced
                    // nothing. In that case only the item's own title is used, and the statistics
                    // text stays empty so onPrepareDialog hides that section.
                    if (info != null && info != TrackInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        // Example: item title "Radio X" and song title "Track" give "Radio X", two
                        // line separators, then "Track". An empty song title leaves just "Radio
                        // X".
                        trackInfoTitle =
                                (info.getSongTitle().length() > 0)
                                ? item.title + newline + newline + info.getSongTitle()
                                : item.title;
                        // A status of 0 reads as offline and any other value as online. The four
                        // lines that follow each end with a separator, and the bitrate line does
                        // not.
                        text += getString(info.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + newline;
                        text += getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + newline;
                        text += getString(R.string.metadata_peak_listeners, info.peakListeners) + newline;
                        text += getString(R.string.metadata_max_listeners, info.maxListeners) + newline;
                        text += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else { // failed to retrieve info
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = text;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
    }

    /**
     * Only the shuffle mode switches the tint to activeColor. SEQUENTIAL and any other mode reset
     * the plain shuffle drawable and use inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIndicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies one mode to both the activity's playlist and the service's playlist, shuffling each
     * when the mode is SHUFFLE. It then updates the indicator, stores the mode under
     * SHUFFLE_PLAYLIST_PREF and shows the message if one is given. The menu path passes a null
     * message, so no toast appears there.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {

        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = (audioService != null)
                ? audioService.getPlaylist()
                : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // The service's list is shuffled only when its order differs from the activity's
            // freshly shuffled one, or when the activity has no list. When both fields hold the
            // same list, it was already shuffled a few lines above.
            if (mode == Playlist.ShuffleMode.SHUFFLE) { // turning shuffle on
                // check if the service is sharing the activity's playlist
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored so that loadShufflePref can turn it back with valueOf.
                // commit writes synchronously before returning.
                editor.putString(SHUFFLE_PLAYLIST_PREF, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * ONE_TRACK is the only mode that swaps to the repeat-one drawable. OFF and ALL_TRACKS both
     * use the plain repeat drawable and differ only by tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatIndicator =
                (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the service receives the mode through its own setRepeatMode method rather
     * than a field write on its playlist. The value stored under REPEAT_PLAYLIST_PREF is what
     * getRepeatMode returns from then on.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_PLAYLIST_PREF, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Back or a touch outside the dialog goes to onCancel
     * instead.
     */
    private void showConfirmDialog(String query,
                                   DialogInterface.OnClickListener onClick,
                                   DialogInterface.OnCancelListener onCancel)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(query)
            .setPositiveButton(android.R.string.ok, onClick)
            .setNegativeButton(android.R.string.cancel, onClick)
            .setOnCancelListener(onCancel)
            .create()
            .show();
    }

    /**
     * Shows exactly one of the play and pause buttons. A playing service counts as not playing
     * here when its playlist is not this activity's, so the play button stays visible while
     * another screen's list is playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        if (isPlaying && !isPlayingCurrentPlaylist())
            isPlaying = false;

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True for a non-null uri that differs from the last failed one. Example: after a failed
     * lookup for uri U, isNewHtml(U) is false, so onPrepareDialog opens the dialog with empty info
     * instead of querying U again.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The per-app write-settings check through Settings.System.canWrite exists from Android 6.0
     * (API 23). Earlier versions are treated as already allowed.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Records the pending request, then asks the user before opening the system screen that grants
     * this package write-settings access. The return comes to onActivityResult under
     * WRITE_SETTINGS_REQUEST_CODE, which resumes at setSoundWithPermission. The package uri is
     * built from a fixed name, so it must equal the application id.
     */
    private void requestWriteSettingsForItem(int type, int index)
    {
        DialogInterface.OnCancelListener onCancel =
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    permissionRequestCode = -1;
                    permissionRequestItem = -1;
                }
            };

        permissionRequestCode = type;
        permissionRequestItem = index;

        String title = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClick = new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.seltatix.indiafmradios"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE: // don't grant permission
                            default:
                                permissionRequestCode = -1;
                                permissionRequestItem = -1;
                                break;
                        }
                    }
                };

        showConfirmDialog(title, onClick, onCancel);
    }

    /**
     * For the write-settings screen, only the permission's current state is checked and resultCode
     * is not used.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST_CODE:
                if (canWriteSettings()) {
                    // Both fields must still hold the request, meaning no dialog cancel has
                    // cleared them. The flow then moves on to the storage-permission step with the
                    // same group and index.
                    if (permissionRequestCode != -1 && permissionRequestItem != -1) {
                        // we were in the process of setting a sound for an item
                        // so return to that point
                        setSoundWithPermission(permissionRequestCode, permissionRequestItem);
                    }
                }
                else {
                    permissionRequestCode = -1; // reset request state
                    permissionRequestItem = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * requestCode is the context menu group stored earlier. Only the first grant result is
     * checked, since each request asks for the single storage permission. A denial drops the
     * request without a message.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode) {
            case 1: // ringtone
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(permissionRequestItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // notification sound
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(permissionRequestItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // alarm sound
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(permissionRequestItem, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // end of request
        permissionRequestCode = -1;
        permissionRequestItem = -1;
    }

    /**
     * Hands a freshly loaded playlist to the service. If the service holds another list that is
     * not the same as the new one, it returns without touching the service, so unrelated playback
     * is not replaced. Otherwise the current index is
     * carried over and the service gets the new list with its error count reset.
     */
    private void applyPlaylist(Playlist playlist)
    {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();

                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }

                    int trackIndex = servicePlaylist.getCurrentIndex();

                    // The service's own index is trusted only if it points at the item the service
                    // reports as current. Otherwise the current item is searched for in the new
                    // list, first by item and then by uri. Example: the service plays uri U at
                    // index 3, and the reloaded list holds U at index 5, so the new list's current
                    // index becomes 5.
                    if (trackIndex == -1
                        || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem()))
                    {
                        // look up the item the service is playing
                        AudioItem ai = audioService.getCurrentItem();

                        if (ai != null) {
                            trackIndex = playlist.indexOf(ai);
                            if (trackIndex == -1)
                                trackIndex = playlist.indexOfUrl(ai.uri);
                        }
                        else {
                            trackIndex = -1;
                        }
                    }

                    // An index of -1, from an empty current item or a failed search, fails
                    // isValidIndex and leaves the new list's own current index unchanged.
                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }

                // The player state is carried over only when the service already had a list. A
                // first hand-over keeps whatever state the new list came with.
                playlist.playerState = audioService.getState();
            }

            // Runs whether or not the service had a list, unless the match check above returned
            // early.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Returns null only when no preferences object is available. Otherwise it returns the stored
     * name or OFF. A stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatPref()
    {
        SharedPreferences prefs = getPrefs();
        return (prefs != null)
            ? Playlist.RepeatMode.valueOf(
                prefs.getString(REPEAT_PLAYLIST_PREF, Playlist.RepeatMode.OFF.name()))
            : null;
    }

    private Playlist.ShuffleMode loadShufflePref()
    {
        SharedPreferences prefs = getPrefs();
        return (prefs != null)
            ? Playlist.ShuffleMode.valueOf(
                prefs.getString(SHUFFLE_PLAYLIST_PREF, Playlist.ShuffleMode.SEQUENTIAL.name()))
            : null;
    }

    /**
     * Null and empty messages are ignored, so callers can pass null to mean no toast.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means take the toolbar theme's text color. If the theme attribute cannot be
     * resolved either, activeColor keeps its previous value. inactiveColor is the theme's
     * secondary shade of activeColor, or equal to activeColor when there is no theme.
     */
    private void applyToolbarColors(int color)
    {
        if (color == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, resId));
                activeColor = color;
            }
        }
        else
            activeColor = color;

        // Computed from the final activeColor, so an explicit swatch color and a theme-derived
        // color both get a matching dimmer tone.
        inactiveColor = activeColor;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0)
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, resId),
                    activeColor);

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(activeColor);

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(activeColor);

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null)
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null)
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat always start with inactiveColor here. updateShuffleIndicator and
        // updateRepeatIndicator later retint them by mode, so this must not run after those calls
        // without them being repeated.
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(activeColor);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones only, the device has a phone radio. Only then
     * does it start SetRingtoneService with the item, the playlist's folder and the
     * RingtoneManager type. Each failed check shows a long toast instead.
     */
    private void setAsSound(int itemIndex, int type)
    {
        if (isExternalStorageMounted()) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex))
                    item = playlist.getItem(itemIndex);
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            if (item != null) {
                // Live streams are refused with a message naming the sound type, such as ringtone
                // or alarm sound.
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(
                            R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                }
                else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                    // A ringtone needs a phone radio. Notification and alarm sounds are allowed on
                    // devices without one.
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else { // external storage (aka SDCARD) not mounted
            Toast.makeText(this, getString(
                R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String formattedTime)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(formattedTime);
        }
    }

    /**
     * Marks the index as current in the activity's playlist, hands that playlist to the service,
     * and sends the play action with the index. If the adapter has no row for the index, the
     * method returns after setCurrentIndex has already run. Nothing is sent while audioService is
     * null.
     */
    private void playTrack(int index)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // check that the item exists
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null)
            ? adapter.getItem(index)
            : null;

        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPlayOnStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", index);

            // The service is started as well as bound, so it keeps running after onStop unbinds.
            startService(intent);

            titleView = null;

            // Before the first connection, binding with the same intent lets onServiceConnected
            // refresh the UI. When already bound, the UI is refreshed at once.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else {
                refreshPlayerUi();
            }
        }
    }

    private void setCurrentTime(String formattedTime)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(formattedTime);
        }
    }

    /**
     * Lower-cases the type literal, giving "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    // no-op hooks; each only returns a fixed value
    private static boolean shouldRefreshPlayerUi()
    {
        return true;
    }

    private static boolean reportSeekBarState()
    {
        return false;
    }

    private static boolean acceptNowPlayingText()
    {
        return true;
    }

    private static boolean syncCacheState()
    {
        return false;
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored. Any other tap
     * plays that row and logs a Play event.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio100943");
    }

    /**
     * Turns a RingtoneManager type into its display name for messages. Any other type throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getSoundTypeName(int type)
    {
        int resId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    private void setTrackTitle(String title)
    {
        // statusText keeps the shown title even when the view cannot be found, so that
        // onSaveInstanceState can store it and the receivers can compare it against no_track.
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Each entry's group id names the action, and its item id carries the row index, which
     * onContextItemSelected reads back with getItemId. An invalid position adds nothing. Track
     * info is offered only when the item exists, and ringtone also needs a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                final int GROUP_TRACK_INFO = 6;
                menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhone()) {
                final int GROUP_RINGTONE = 1;
                menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                final int GROUP_NOTIFICATION = 2;
                menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                final int GROUP_ALARM = 3;
                menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                final int GROUP_SHARE = 4;
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the group id as the action and the item id as the playlist index, the reverse of
     * onCreateItemContextMenu. An item id of -1 marks a menu item that did not come from that
     * method, and such items go to the base class. Groups 11 to 19 act on the cache and the
     * service: download then play, download only, cancel, pause, stop, rewind and delete the
     * cached file.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();

        if (index == -1)
            return super.onContextItemSelected(item);

        final int GROUP_RINGTONE = 1;
        final int GROUP_NOTIFICATION = 2;
        final int GROUP_ALARM = 3;
        final int GROUP_SHARE = 4;
        final int GROUP_TRACK_INFO = 6;
        final int GROUP_PLAY_PAUSED = 11;
        final int GROUP_CACHE_PLAY_PAUSED = 12;
        final int GROUP_CACHE_STOP_PLAY = 13;
        final int GROUP_CACHE_PLAY = 14;
        final int GROUP_CACHE_PLAY_PUASED_SAVE = 15;
        final int GROUP_CACHE_PLAY_PAUSED_NOWPLAYING =  16;
        final int GROUP_CACHE_STOP_PLAY_NOWPLAYING =  17;
        final int GROUP_CACHE_PLAY_NOWPLAYING =  18;
        final int GROUP_PLAY_PAUSED_DIRECT = 19;

        switch (item.getGroupId()) {
            // Each sound group goes through the write-settings check first, because setting a
            // default system sound needs that access. setSoundWithPermission then handles the
            // storage permission.
            case GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(GROUP_RINGTONE, index);
                    }
                    else {
                        requestWriteSettingsForItem(GROUP_RINGTONE, index);
                    }
                }
                break;

            case GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(GROUP_NOTIFICATION, index);
                    }
                    else {
                        requestWriteSettingsForItem(GROUP_NOTIFICATION, index);
                    }
                }
                break;

            case GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(GROUP_ALARM, index);
                    }
                    else {
                        requestWriteSettingsForItem(GROUP_ALARM, index);
                    }
                }
                break;

            // Shares a plain-text description of the chosen row through the system chooser. When
            // the description is empty, the text names the app instead.
            case GROUP_SHARE:
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(index);

                        if (ai != null) {
                            String listeningTo = describeItem(ai);

                            if (listeningTo.length() == 0)
                                listeningTo = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameId));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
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

            // Only records the item and opens the progress dialog. onPrepareDialog starts the
            // actual lookup for pendingItem.
            case GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(index);

                    if (ai != null) {
                        pendingItem = ai;
                        showDialog(DIALOG_AUDIO_INFO_PROGRESS);
                    }
                }
                break;

            // Downloads a cacheable, non-live item and plays it when the download is done. A play
            // intent for AudioService is wrapped in a PendingIntent and given to the cache
            // service, together with a second PendingIntent that reloads this screen's playlist
            // file.
            case GROUP_PLAY_PAUSED:
                if (playlist != null) {
                    AudioItem playNow = playlist.getItem(index);
                    if (playNow != null && playNow.isCacheable()) {
                        if (!playNow.type.isLiveStream()) {
                            // A fresh request code for each PendingIntent keeps it separate from
                            // earlier ones, because with flags 0 an equal intent with the same
                            // request code would return the existing PendingIntent and keep its
                            // old extras.
                            int newNowPlaying = IdGenerator.next();

                            Playlist playlist = this.playlist;
                            String playNowTitle = playNow.title;
                            Intent playIntent = new Intent("com.seltatix.indiafmradios.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
                            if (playlist != null)
                                playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_ID", playlist.id);
                            playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio100943_PlaylistManager.getActionPrefix());

                            if (playNowTitle != null && !playNowTitle.isEmpty())
                                playIntent.putExtra("com.seltatix.indiafmradios.extra.TITLE", playNowTitle);

                            Intent loadIntent = Audio100943_PlaylistManager.createLoadIntent(this, "Audio100943_playlist.json");
                            PendingIntent resumeIntent = PendingIntent.getService(this,
                                    IdGenerator.next(), loadIntent, 0);
                            playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_LOAD_INTENT",
                                    resumeIntent);

                            PendingIntent ios = PendingIntent.getService(this,
                                    newNowPlaying, playIntent, 0);

                            if (ios != null) {
                                // With the cache service bound, the download is requested
                                // directly. Otherwise a DOWNLOAD intent that carries the same uri
                                // and autoplay PendingIntent starts the service.
                                if (audioCacheService != null) {
                                    audioCacheService.download(playNow.uri, false, true, ios);
                                }
                                else {
                                    Intent intent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", playNow.uri);
                                    intent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY", true);
                                    intent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY_INTENT", ios);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio100943");
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            // Groups 14 and 15 both play the row like a normal tap.
            case GROUP_CACHE_PLAY:
            case GROUP_CACHE_PLAY_PUASED_SAVE:
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio100943");
                break;

            // Queues a download only, with AUTOPLAY set to false. It goes through the bound cache
            // service when there is one, or a DOWNLOAD intent when there is not.
            case GROUP_CACHE_PLAY_PAUSED:
                if (playlist != null) {
                    AudioItem playNow = playlist.getItem(index);
                    if (playNow != null && playNow.isCacheable()) {
                        if (!playNow.type.isLiveStream()) {

                            Intent intent = null;

                            if (audioCacheService == null) {
                                intent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", playNow.uri);
                                intent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else {
                                audioCacheService.requestDownload(playNow.uri);
                            }
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service. Without one the choice does nothing.
            case GROUP_CACHE_STOP_PLAY:
                if (playlist != null && audioCacheService != null) {
                    AudioItem stopNow = playlist.getItem(index);
                    if (stopNow != null) {
                        audioCacheService.cancelDownload(stopNow.uri);
                    }
                }
                break;

            // Pause and stop act only when the service is playing this playlist and the row is its
            // current track. Any other row leaves playback alone.
            case GROUP_CACHE_PLAY_PAUSED_NOWPLAYING:
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setPlayOnStart(false);

                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;

            case GROUP_CACHE_STOP_PLAY_NOWPLAYING:
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setPlayOnStart(false);

                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;

            // Rewinds a row. For the current track of a matching service it also seeks to 0. In
            // both branches the cached progress for the uri is reset to 0 when the cache service
            // is bound, and the list redraws so the rows pick up the change.
            case GROUP_CACHE_PLAY_NOWPLAYING:
                if (audioService != null && playlist != null) {
                    boolean didSetItemProgress = false;

                    if (playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setPlayOnStart(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        didSetItemProgress = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        didSetItemProgress = true;
                    }

                    if (didSetItemProgress) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the row's cached file, through the bound cache service or else a DELETE
            // intent.
            case GROUP_PLAY_PAUSED_DIRECT:
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(index);

                    if (deleteItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", deleteItem.uri);
                            startService(intent);
                        }
                        else { // cache service currently connected
                            audioCacheService.deleteCached(deleteItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled above reports the event as consumed, even when its checks made it do
        // nothing.
        return true;
    }

    /**
     * Puts a playlist built without tracks, which carries the id, the current modes and the owner
     * class, into the manager's static slot. It then asks the manager service to fill that
     * playlist from the four track resource arrays and save it as JSON. The spinner starts now and
     * stops on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.seltatix.indiafmradios.Audio100943.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio100943_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio100943/playlist_50";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio100943_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio100943_track_files);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio100943_track_titles);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio100943_track_descriptions);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio100943_track_types);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", "Audio100943_playlist.json");
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and otherwise gives it the current playlist. It then
     * restores the saved scroll row and consumes any pending auto-play once both the playlist and
     * the service exist.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                playlist, R.layout.audio_list_row_audio100943));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListScroll();

        // Example: the service is paused on another screen's list, so shouldPlay is true, and the
        // intent's track (or track 0 for a plain launch) starts. If the service is playing
        // anything, nothing starts and the flags are still cleared.
        if (playlist != null && audioService != null) {
            // if we need to play a specific track (like when launched from a notification)
            if (autoPlayTrack >= 0) {
                boolean shouldPlay = audioService.isStopped()
                    || (audioService.isPaused()
                        && !playlist.matches(audioService.getPlaylist())
                        );

                if (shouldPlay) {
                    playTrack(autoPlayTrack);
                }

                // Cleared whether or not playback started, so auto-play is tried only once per
                // launch.
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean shouldPlay = audioService.isStopped()
                    || (audioService.isPaused()
                        && !playlist.matches(audioService.getPlaylist()));

                if (shouldPlay) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * A file shared under a fixed name that holds the shuffle and repeat modes. The list scroll
     * instead goes to getPreferences, which is private to this activity class.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.seltatix.indiafmradios.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * The stored preference, or OFF when none is stored, is what is normally returned. The
     * playlist, the service and OFF serve as fallbacks only when no preferences object is
     * available at all, since only then does loadRepeatPref return null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadRepeatPref();

        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadShufflePref();

        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private void restoreListScroll()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            // Defaults to row 0 when no scroll position has been saved yet.
            int index = prefs.getInt(LIST_INDEX_PREF, 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Saves the first fully visible row and, when a playlist exists, its player state name and
     * current index.
     */
    private void saveListScroll()
    {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 (NO_POSITION) when no row is fully
            // shown, and that is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0; // no views; so view first will be zero

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_PREF, index);

                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_PREF, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_PREF, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The gate used throughout this class. The service counts only when its playlist matches this
     * activity's according to Playlist.matches, which can hold for two different instances.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null
            && playlist != null
            && playlist.matches(audioService.getPlaylist());
    }

    /**
     * PHONE_TYPE_NONE marks a device without a voice radio, such as a Wi-Fi-only tablet. When no
     * TelephonyManager is returned, the device is assumed to have a phone.
     */
    private boolean hasPhone()
    {
        TelephonyManager manager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return manager != null ? manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE : true;
    }

    /**
     * True only when external storage is mounted for reading and writing.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view. Before the options menu exists, the request is kept
     * in startProgressPending for onCreateOptionsMenu.
     */
    private void startRefreshSpinner()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        }
        else {
            startProgressPending = true;
        }
    }

    /**
     * Clearing startProgressPending here also cancels a spinner that was requested but not yet
     * shown.
     */
    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressPending = false;
    }

    /**
     * Rebuilds the player bar from the service. It returns early when the layout has no seek bar.
     * When the service is playing this list, the seek bar maximum is set to the duration, the
     * progress and time labels come from the position, and the title is taken from the service
     * when none is shown yet. Otherwise every control resets to 0:00 and no_track, and the list
     * redraws.
     */
    private void refreshPlayerUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        boolean serviceIsHandlingCurrentPlaylist = audioService != null && isPlayingCurrentPlaylist();

        if (serviceIsHandlingCurrentPlaylist) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The title is overwritten only when nothing meaningful is shown, so a now-playing
                // text or error message already on screen stays.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // A position of -1 is shown as progress 0 and "0:00". The duration below is
                // treated the same way.
                int seekPos = audioService.getPosition();

                String formattedCurrentTime;
                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);
                    formattedCurrentTime = TimeFormatter.format(seekPos);
                }
                else {
                    seekBar.setProgress(0);
                    formattedCurrentTime = "0:00";
                }

                setCurrentTime(formattedCurrentTime);

                int trackTime = audioService.getDuration();
                String formattedTrackTime;

                if (trackTime != -1) {
                    formattedTrackTime = TimeFormatter.format(trackTime);
                }
                else {
                    formattedTrackTime = "0:00";
                }

                setTotalTime(formattedTrackTime);

                if (audioService.isPlaying()) {
                    // Starts the one-second progress loop. progressUpdater then reschedules itself
                    // until isPlaying turns false.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            // A drag by the user seeks the service only when it is playing this list. The time
            // label follows the drag either way, as long as audioService is set.
            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                        {
                            if (fromUser) {
                                if (audioService != null) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }

                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar)
                        {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar)
                        {

                        }
                    });

            updatePlayPauseButtons(audioService.isPlaying());
        }
        else {
            // No matching playback, so the whole bar goes back to its idle state and a blinking
            // time label is stopped.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Passes the list through the manager's static current-playlist slot, because only the file
     * name travels in the intent. The slot must be set before startService, so the manager finds
     * the list when it handles the SAVE action.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.seltatix.indiafmradios.Audio100943.PlaylistManager.action.SAVE", null, this,
                Audio100943_PlaylistManager.class);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", "Audio100943_playlist.json");

        Audio100943_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private String statusText;

    /**
     * Sends control clicks by view id. Play always hands the activity's playlist to the service
     * and starts at its current index (0 when there is no playlist), taking over from whatever the
     * service was playing. Prev and next go to the service only when it is playing this list.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(
                            audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

                    intent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio100943");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else {
                    // With no matching playback, prev and next only move the activity's own
                    // current index and redraw the list, without starting audio.
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, and any mode other than
                // SEQUENTIAL turns it off.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast at each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Flips the current-time label between visible and invisible on each tick, which makes the
     * time blink while paused. stopTimeBlink stops it and leaves the label visible.
     */
    private Blinker blinker = new Blinker(new Runnable()
        {
            @Override
            public void run()
            {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(timeBlinkVisible
                            ? View.VISIBLE : View.INVISIBLE);
                    timeBlinkVisible = !timeBlinkVisible;
                }
            }
        });

    private void stopTimeBlink()
    {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Polls the service position and reschedules itself every 1000 ms while the service plays.
     * Once onStop clears seekBar, a pending run no longer updates or reschedules.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();

                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    }
                    else {
                        seekBar.setProgress(seekPos);
                        setCurrentTime("0:00");
                    }

                    // Rescheduling depends only on isPlaying, so a pause ends the loop, and the
                    // next Playing broadcast starts it again through refreshPlayerUi.
                    if (audioService.isPlaying()) {
                        // reschedule
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    return;
                }

                reportSeekBarState();
            }
        }
    };

    /**
     * Brings the cache service's records back in line with the files and the player, and reports
     * whether anything changed so that onPostExecute can redraw the list. It reads everything
     * through the activity field, which has to be set before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio100943 activity;

        /**
         * True only with a bound cache service, a non-empty name, and an existing file at the path
         * that the cache service gives for that name.
         */
        private boolean isFileCached(String audioCacheUri)
        {
            return activity.audioCacheService != null
                && audioCacheUri != null && audioCacheUri.length() > 0
                && new File(activity.audioCacheService.getCachedPath(audioCacheUri))
                .exists();
        }

        /**
         * For each playlist item the cache knows: a record marked downloaded loses the mark unless
         * its file is confirmed, and a DOWNLOADED record without the mark gets it back if the file
         * exists or drops to NONE if it does not. Files are checked only while online, so offline
         * both cases count as missing.
         */
        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean didSetSomeFlag = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean isOnline = NetworkState.isConnected();
                boolean onWifi = NetworkState.isWifi();

                if (activity.audioService != null) {
                    boolean playingCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

                    AudioItem nowPlaying = playingCurrentPlaylist
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();

                    int N = activity.playlist.size();

                    // The loop checks isCancelled before each item, so cancel from onStop ends it
                    // between items.
                    for (int i=0; i < N && !isCancelled(); ++i) {
                        AudioItem ai = activity.playlist.getItem(i);

                        if (ai != null) {
                            String key = ai.uri;
                            boolean isNowPlaying = ai.isSameAs(nowPlaying);

                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);

                                if (cacheItem.downloaded) {
                                    boolean shouldHaveFile = false;

                                    if (isOnline) {
                                        shouldHaveFile = isFileCached(cacheItem.fileName);
                                    }

                                    if (!shouldHaveFile) {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        didSetSomeFlag = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean shouldHaveFile = false;

                                    if (isOnline) {
                                        shouldHaveFile = isFileCached(cacheItem.fileName);
                                    }

                                    if (shouldHaveFile) {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }

                                    didSetSomeFlag = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // On Wi-Fi, queued records for cacheable, non-live items are
                                // handed to requestDownload.
                                if (onWifi && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (ai.isCacheable() && !ai.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(ai.uri);
                                    }
                                }

                                else if (cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING mark left on anything other than the
                                    // service's current track of this playlist becomes STOPPED.
                                    if (!playingCurrentPlaylist || !isNowPlaying) {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                        didSetSomeFlag = true;
                                    }
                                }
                            }

                            // Example: the service is streaming this item, so its record becomes
                            // STREAMING. If the service is neither playing nor paused, the record
                            // is left unchanged.
                            if (playingCurrentPlaylist && isNowPlaying) {
                                boolean canSetCacheItemState = false;
                                CacheItem.CacheState cacheState = CacheItem.CacheState.PAUSED;

                                if (activity.audioService.isPlaying()) {
                                    canSetCacheItemState = true;
                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    canSetCacheItemState = true;
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }

                                if (canSetCacheItemState) {
                                    activity.audioCacheService.setItemStatus(key, cacheState);
                                    didSetSomeFlag = true;
                                }
                            }
                        }
                    }
                }
                else { // not yet connected to audio service
                    // Without the player service, only the downloaded-mark checks run, and play
                    // states are left alone.
                    int N = activity.playlist.size();

                    for (int i=0; i < N && !isCancelled(); ++i) {
                        AudioItem ai = activity.playlist.getItem(i);

                        if (ai == null)
                            continue;

                        String key = ai.uri;

                        if (activity.audioCacheService.hasItem(key)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);

                            if (cacheItem.downloaded) {
                                boolean shouldHaveFile = false;

                                if (isOnline) {
                                    shouldHaveFile = isFileCached(cacheItem.fileName);
                                }

                                if (!shouldHaveFile) {
                                    activity.audioCacheService.setItemFlag(key, false);
                                    didSetSomeFlag = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean shouldHaveFile = false;

                                if (isOnline) {
                                    shouldHaveFile = isFileCached(cacheItem.fileName);
                                }

                                if (shouldHaveFile) {
                                    activity.audioCacheService.setItemFlag(key, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                }

                                didSetSomeFlag = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) { // audio cache service not available
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return didSetSomeFlag;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean didSetSomeFlag = (Boolean) result;

            // Redraws only when something changed and the task was not cancelled. The result is
            // the Boolean returned by doInBackground.
            if (!isCancelled() && didSetSomeFlag && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Turns AudioService's local broadcasts for state, position, now-playing text and errors into
     * player bar updates. TRACK_CHANGED is received but changes nothing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // ignore broadcasts unless the service is playing this activity's playlist
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.seltatix.indiafmradios.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.seltatix.indiafmradios.extra.STATE");
                intent.getIntExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);

                // The state extra is parsed with PlaybackState.valueOf, so it must be a constant
                // name. Preparing shows pause early and resets the time, Stopped resets and clears
                // the title, Playing rebuilds the whole bar, and Paused shows play and starts the
                // blinking time.
                switch (AudioService.PlaybackState.valueOf(playbackState)) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // A stopped player blanks the title but keeps no_track if that is what is
                        // shown.
                        if (statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        shouldRefreshPlayerUi();
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                }

                // Runs after any state change so the rows reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged(); // make sure correct item is shown
            }
            else if ("com.seltatix.indiafmradios.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates from the service come in addition to the one-second polling
                // while playing. They only apply when the seek bar is cached.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.seltatix.indiafmradios.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    reportSeekBarState();
                }
            }
            else if ("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                action))
            {
                acceptNowPlayingText();
                String title = intent.getStringExtra("com.seltatix.indiafmradios.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track. A non-empty text is still blanked when the service
                // reports Stopped and the shown title is not no_track, which matches the Stopped
                // case above.
                if (title == null || title.length() == 0)
                {
                    title = getString(R.string.no_track);
                }
                else {
                    // the player is stopped; clear the text shown
                    if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                        {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            }
            else if ("com.seltatix.indiafmradios.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.seltatix.indiafmradios.broadcast.ERROR".equals(action)) {
                // An error message replaces the title. A broadcast without a message changes
                // nothing.
                String errorMessage = intent.getStringExtra(
                        "com.seltatix.indiafmradios.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            syncCacheState();
        }
    }

    /**
     * Keeps share as an always-shown toolbar action when enabled, and keeps the refresh item only
     * for expandable playlists. When refresh stays, a spinner requested before the menu existed
     * starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
            MenuItem share_item = menu.findItem(R.id.share);
            if (share_item != null) {
                share_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share_item != null) {
                    share_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share_item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressPending) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * processed stays false for the two shuffle items, and for repeat items when there is no
     * playlist, so those also reach super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            // The scroll is saved before expanding, so refreshAdapter can restore it when
            // PLAYLIST_EXPANDED arrives with the rebuilt list.
            case R.id.refresh:
                saveListScroll();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio100943");
                processed = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;

            // Prefers the service's now-playing text plus the remote uri. Example: text "Song" on
            // a remote item with uri U gives listening_to("Song"), a space, then U. Without a
            // service track it describes the activity's current item, and with neither it names
            // the app.
            case R.id.share: {
                String description = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                        && !nowPlayingText.equals(getString(R.string.no_track)))
                    {
                        description = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if (nowPlaying != null) {
                        if (nowPlaying.isRemote()) {
                            if (description.length() > 0)
                                description += " ";
                            description += nowPlaying.uri;
                        }
                    }
                }
                else { // service not active
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        description = describeItem(playlist.getCurrentItem());
                    }
                }

                if (description.length() == 0)
                    description = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);

                processed = true;
                break;
            }

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

        }

        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Runs each time the menu opens and checks the submenu entries that match the stored modes.
     * Any shuffle mode other than SEQUENTIAL checks shuffle_mode_on, and any repeat mode other
     * than ONE_TRACK and ALL_TRACKS checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                item = subMenu.findItem(
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                            ? R.id.shuffle_mode_off
                            : R.id.shuffle_mode_on);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int checkedId;

                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;

                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }

                item = subMenu.findItem(checkedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Binding callback for AudioService. The binder is cast to ServiceBinder and the service
     * object is taken from it directly, which works only for a service in the same process.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName cn, IBinder service)
        {
            audioService =
                (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The bar is refreshed against the activity's current list before the sync below. The
            // receivers and later calls refresh it again.
            refreshPlayerUi();
            reportSeekBarState();

            // start blinker if we are paused
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null)
                        blinker.start();
                }
            }

            // sync up with service

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with a non-empty list that matches this one wins: the activity takes
                // the service's instance, so both share one current index and one set of modes. A
                // non-empty list that does not match is left alone. An empty or missing list is
                // replaced by the activity's.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // service has an active playlist
                    // see if we need to replace
                    // playlist with service playlist

                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setPlayOnStart(false);
                        syncCacheState();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else {
                    // service's playlist is invalid
                    // or empty; just replace it and
                    // reset

                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayOnStart(false);
                }

                syncCacheState();

                // As in refreshAdapter, auto-play starts only when the service is stopped, or
                // paused on another playlist.
                boolean shouldPlay = audioService.isStopped()
                    || (audioService.isPaused()
                        && !playlist.matches(audioService.getPlaylist()));
                // An explicit track from the intent takes priority over the plain launch
                // auto-play, and both flags are cleared whether or not playback starts.
                if (autoPlayTrack >= 0) {
                    if (shouldPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (shouldPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Indicators follow the stored preferences, not the service's list.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    /**
     * Binding callback for AudioCacheService. It sets the cache service's file to audio_cache.dat
     * and calls loadAndMerge with this screen's cache file before syncing.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName cn, IBinder service)
        {
            audioCacheService =
                    (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio100943_cache.dat");

            syncCacheState();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            trackInfoLoader = null;
            syncCacheState();
        }
    };

    /**
     * After a stop, an expandable list is refreshed according to the manager's stored status.
     * EXPANDED expands again from resources, SAVED reloads the JSON with a one-day maximum age,
     * and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio100943_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }

    }

    /**
     * Binds both services and registers the three receivers. Each step is guarded, so repeated
     * starts neither bind twice nor register twice. BIND_AUTO_CREATE creates a service that is not
     * yet running.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent(
                    "com.seltatix.indiafmradios.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Registered on the LocalBroadcastManager, so only broadcasts sent through the same
        // manager inside this process arrive.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.seltatix.indiafmradios.broadcast.STATE_CHANGED");
            intentFilter.addAction(
                    "com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction(
                    "com.seltatix.indiafmradios.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.seltatix.indiafmradios.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.seltatix.indiafmradios.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.seltatix.indiafmradios.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.seltatix.indiafmradios.Audio100943.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.seltatix.indiafmradios.Audio100943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.seltatix.indiafmradios.Audio100943.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.seltatix.indiafmradios.Audio100943.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.seltatix.indiafmradios.Audio100943.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Refreshes with whatever service reference is held now. onServiceConnected refreshes
        // again once the binding completes.
        refreshPlayerUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding it, cancels the
     * cache sync, unbinds both services and unregisters the receivers. The cached title view and
     * seek bar are dropped, so progressUpdater stops updating.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable
            && !Audio100943_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true); // cancel rather than interrupt
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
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

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * Cancelling the info task keeps its result from reaching a finished activity. Clearing
     * audioService ends any use of the old service object through this instance.
     */
    @Override
    public void onDestroy()
    {
        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * The list scroll and current track are saved on every pause, so they are up to date even when
     * the process is later killed.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveListScroll();
        retainingInstance = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending lookup item, the last failed uri and the track info texts, so that
     * onCreate can restore them. The scroll offset is read from the live dialog view only while
     * the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_PREF, pendingItem);
        }

        outState.putString(LAST_BAD_7_HTML_PREF, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_PREF, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_PREF, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_PREF, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_PREF, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_PREF, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_PREF, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_PREF, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_PREF, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_PREF, startProgressPending);
        outState.putBoolean(NEED_REFRESH_ACTION_PREF, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_PREF, playlistExpandable);
        outState.putString(STATUS_TEXT_PREF, statusText);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Builds managed dialogs, which are created once per id and reused until removeDialog. The
     * progress dialog is removed after each lookup, so the next one is built fresh and
     * onPrepareDialog starts a new lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        android.support.v7.app.AlertDialog.Builder builder;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);

                builder = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // OK and cancel both clear the flag, so onSaveInstanceState stops
                            // recording the dialog as showing.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    });
                dialog = builder.create();
                break;

            case DIALOG_AUDIO_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Backing out of the progress dialog cancels the lookup and removes the dialog.
                // When no task is set, nothing is cleared.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (infoLoadTask != null) {
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_AUDIO_INFO_PROGRESS);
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
     * Runs before every show. For track info it fills the title, or track_has_no_title, and for
     * artist, album, year, statistics and description it shows the heading, line and text views
     * when the text is non-empty and hides all three otherwise. For the progress dialog it starts
     * the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        TextView textView;

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            textView.setText(
                                trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                        }

                    View artistViews[] = new View[3];
                    artistViews[0] = trackInfoView.findViewById(R.id.artist_heading);
                    artistViews[1] = trackInfoView.findViewById(R.id.artist_line);
                    artistViews[2] = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        for (View view : artistViews) {
                            if (view != null)
                                view.setVisibility(View.VISIBLE);
                        }

                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        for (View view : artistViews) {
                            if (view != null)
                                view.setVisibility(View.GONE);
                        }
                    }

                    View albumViews[] = new View[3];
                    albumViews[0] = trackInfoView.findViewById(R.id.album_heading);
                    albumViews[1] = trackInfoView.findViewById(R.id.album_line);
                    albumViews[2] = trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        for (View view : albumViews) {
                            if (view != null)
                                view.setVisibility(View.VISIBLE);
                        }

                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        for (View view : albumViews) {
                            if (view != null)
                                view.setVisibility(View.GONE);
                        }
                    }

                    View yearViews[] = new View[3];
                    yearViews[0] = trackInfoView.findViewById(R.id.year_heading);
                    yearViews[1] = trackInfoView.findViewById(R.id.year_line);
                    yearViews[2] = trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        for (View view : yearViews) {
                            if (view != null)
                                view.setVisibility(View.VISIBLE);
                        }

                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        for (View view : yearViews) {
                            if (view != null)
                                view.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastViews[] = new View[3];
                    shoutcastViews[0] = trackInfoView.findViewById(R.id.shoutcast_heading);
                    shoutcastViews[1] = trackInfoView.findViewById(R.id.shoutcast_line);
                    shoutcastViews[2] = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        for (View view : shoutcastViews) {
                            if (view != null)
                                view.setVisibility(View.VISIBLE);
                        }

                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        for (View view : shoutcastViews) {
                            if (view != null)
                                view.setVisibility(View.GONE);
                        }
                    }

                    View descriptionViews[] = new View[3];
                    descriptionViews[0] = trackInfoView.findViewById(R.id.description_heading);
                    descriptionViews[1] = trackInfoView.findViewById(R.id.description_line);
                    descriptionViews[2] = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        for (View view : descriptionViews) {
                            if (view != null)
                                view.setVisibility(View.VISIBLE);
                        }

                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // restore the scroll position once the views are laid out
                                scrollView.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                                );
                            }
                        }
                    }
                    else {
                        for (View view : descriptionViews) {
                            if (view != null)
                                view.setVisibility(View.GONE);
                        }
                    }
                }

                break;

            // Live streams are queried with StreamInfoTask2 unless the uri failed last time, in
            // which case the info dialog opens straight away with empty info. Other items read
            // metadata from an asset file descriptor, or from a stream task for non-asset uris.
            // The running task is kept in infoLoadTask so it can be cancelled.
            case DIALOG_AUDIO_INFO_PROGRESS:
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;

                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {

                            pendingItem = item;

                            // The listener keeps a failed uri in lastBadHtml (codes -3 and -1).
                            StreamInfoTask2.ResultListener sink = new Audio100943StreamResultListener(this, item);

                            StreamInfoTask2 streamInfoTask =
                                    new StreamInfoTask2(sink);
                            infoLoadTask = streamInfoTask;
                            streamInfoTask.execute(new String[] { item.uri });
                        }
                        else {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        TrackInfoListener sink = new Audio100943TrackMetadataListener(this, item);

                        if (item.isAsset()) { // use asset manager to get the shoutcast metadata
                            AssetInfoTask assetsTask = new AssetInfoTask(sink);
                            infoLoadTask = assetsTask;

                            try {
                                String uri = item.uri;
                                // Asset path: the uri alone when the playlist has no folder,
                                // otherwise folder, "/" and uri. Example: folder "music" and uri
                                // "a.mp3" give "music/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                String filename =
                                    (folder == null || "".equals(folder))
                                        ? uri
                                        : folder + "/" + uri;
                                AssetFileDescriptor afd =
                                        getAssets().openFd(filename);
                                assetsTask.execute(new AssetFileDescriptor[] { afd });
                            }
                            catch (IOException e) {
                                // openFd throws, for example, for a missing asset or one stored
                                // compressed. The lookup then ends, and the dialog is removed in a
                                // posted runnable rather than while it is being prepared.
                                e.printStackTrace();
                                infoLoadTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_AUDIO_INFO_PROGRESS);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            StreamInfoTask streamInfoTask =
                                    new StreamInfoTask(sink);
                            infoLoadTask = streamInfoTask;
                            streamInfoTask.execute(new String[] { item.uri });
                        }
                    }
                }
                else { // no pending item
                    // No item to look up, for example a progress dialog restored after its lookup
                    // ended, so it is closed on the next pass of the message loop.
                    if (handler != null) {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_AUDIO_INFO_PROGRESS);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * A primary color of -1 leaves the controls' background untouched. The secondary color goes to
     * applyToolbarColors, where -1 again means take the color from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int secondary)
    {
        if (primary != -1) {

            toolbarColor = primary;

            LinearLayout musicControls =
                (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(secondary);
    }

    /**
     * Wires the control buttons and the list, restores the track info and status state, decides on
     * auto-play, and either builds the playlist inline from the resource arrays or asks the
     * manager to load it. It ends by applying theme colors, which onToolbarSwatchReady may later
     * override.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio100943_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own root id instead of giving it the stub's id.
            musicControls.setInflatedId(View.NO_ID);
            View v = musicControls.inflate();
            if (v == null)
                musicControls.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton btn;

        btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null)
            btn.setOnClickListener(this);

        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null)
            btn.setOnClickListener(this);

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null)
            btn.setOnClickListener(this);

        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null)
            btn.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up only once, while the field still holds its -1 marker.
        if (appNameId == -1)
            appNameId = AppInfo.getAppNameId(this);

        // If the activity is being restored, restore state that may not be saved
        // explicitly, like the state of views that the user changed.
        boolean hasTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(
                    SHOWING_TRACK_INFO_PREF);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_PREF);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_PREF);

            // A restored pending item makes loadPlaylist use a maximum age of 0 below.
            if (pendingItem != null)
                hasTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_PREF);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_PREF);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_PREF);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_PREF);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_PREF);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_PREF);

            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_PREF, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_PREF);

            // Puts back the title that was shown before recreation, so the receivers' no_track
            // comparisons still see it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_PREF);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_PREF);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_PREF);
        }

        // the intent calling the activity can override the saved auto-play
        // behavior

        boolean fromAudioNotification = false;
        Intent intent = getIntent();

        // Intent extras are read only on a fresh launch, so recreation does not start auto-play
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_EXTRA, -1);
            fromAudioNotification = intent.getBooleanExtra(FROM_NOTIFICATION_EXTRA, false);
        }

        // Example: a launch from the launcher sets autoPlayPending. A launch from a notification,
        // or a recreation, leaves it false, so only autoPlayTrack (default -1) can start playback.
        autoPlayPending = savedInstanceState == null
                && !fromAudioNotification;

        // When the manager is already loading or expanding, this activity waits for its broadcast
        // instead of starting another job. After recreation, the restored playlistExpandable value
        // is kept.
        if (!Audio100943_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio100943_track_types,
                    R.array.Audio100943_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A day's maximum age normally, or 0 when track info is showing or a lookup item
                // was restored.
                loadPlaylist(!showingTrackInfo && !hasTrackInfo
                        ? DateUtils.DAY_IN_MILLIS : 0);
            }
            else {
                // A list that needs no expansion is built synchronously, so refreshAdapter runs
                // before any service connection and the auto-play flags wait for
                // onServiceConnected.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio100943/playlist_50";
                expander = expander.addTracks(this,
                        R.array.Audio100943_track_files,
                        R.array.Audio100943_track_titles,
                        R.array.Audio100943_track_descriptions,
                        R.array.Audio100943_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();
                refreshAdapter();
            }
        }
        else { // playlist loading handled in PlaylistManager service
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio100943_track_types,
                        R.array.Audio100943_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the spinner again when a recreation lands in the middle of an expansion.
            if (Audio100943_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // Theme-derived tints are applied first, with -1 meaning no swatch color yet.
        applyToolbarColors(-1);
    }

    /**
     * Intent extras read in onCreate. AutoPlayTrack gives an index to start, and fromNotification
     * suppresses the launch auto-play.
     */
    private static final String AUTO_PLAY_TRACK_EXTRA = "AutoPlayTrack";
    /**
     * Keys in the getPrefs file. Their values are enum names read back with valueOf.
     */
    private static final String SHUFFLE_PLAYLIST_PREF = "PLAYLIST_MODE";
    private static final String REPEAT_PLAYLIST_PREF = "REPEAT_MODE";
    /**
     * Keys in the activity's getPreferences file, written by saveListScroll.
     */
    private static final String LIST_INDEX_PREF = "listIndex";
    private static final String FROM_NOTIFICATION_EXTRA = "fromNotification";
    private static final String PLAYER_STATE_PREF = "playerState";
    private static final String CURRENT_TRACK_PREF = "currentTrack";

    // bundle keys for activity instance state

    private static final String TRACK_INFO_SCROLL_Y_PREF = "TrackInfoScrollY";
    private static final String GETTING_TRACK_INFO_PREF = "GettingTrackInfo";
    private static final String LAST_BAD_7_HTML_PREF = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_PREF = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_PREF = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_PREF = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_PREF = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_PREF = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_PREF = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_PREF = "TrackInfoDescription";
    private static final String STATUS_TEXT_PREF = "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_READY_PREF = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_PREF = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_PREF = "PlaylistIsExpandable";

    /**
     * Ids passed to showDialog and removeDialog. Any other id falls through to the base activity
     * in onCreateDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_AUDIO_INFO_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.seltatix.indiafmradios.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Takes up playlists that the manager publishes in its static current-playlist slot, and
     * drives the refresh spinner from the manager's status broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.seltatix.indiafmradios.Audio100943.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced. The service is synced
                // when it had no list or was following the list being replaced, and left alone
                // when it is playing something else.
                boolean mustSyncService = audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().matches(playlist));

                // use the modes from the preferences rather than
                // those of the loaded playlist

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio100943_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {

                    // The loaded list replaces the activity's list, with the stored modes applied.
                    // applyPlaylist carries the service's current track over before refreshAdapter
                    // redraws.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A freshly loaded list is saved straight back through the manager.
                    savePlaylist();

                    if (mustSyncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    shouldRefreshPlayerUi();
                    refreshPlayerUi();
                    reportSeekBarState();

                    // Restarts the blinking time when the adopted list is paused in the service.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null)
                                blinker.start();
                        }
                    }

                    syncCacheState();
                }

            }
            else if ("com.seltatix.indiafmradios.Audio100943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // load failed; expand the playlist instead
                expandPlaylist();
            }
            else if ("com.seltatix.indiafmradios.Audio100943.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same service-sync rule as for a load, but the list is not saved here, because
                // the expand request already asked the manager to save after expanding.
                boolean mustSyncService = audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().matches(playlist));

                // use the modes from the preferences rather than
                // those of the loaded playlist

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio100943_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (mustSyncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    syncCacheState();
                }

                // Stops the spinner even when no expanded list was published.
                stopRefreshSpinner();
            }

            else if ("com.seltatix.indiafmradios.Audio100943.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.seltatix.indiafmradios.Audio100943.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is parsed with PlaylistStatus.valueOf, so an unknown name
                // throws. ERROR_EXPANDING is the only status acted on, and it stops the spinner.
                String statusString =
                        intent.getStringExtra("com.seltatix.indiafmradios.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    // The split-out track info helpers (Audio100943StreamResultListener,
    // Audio100943TrackMetadataListener, Audio100943ShowTrackInfoRunnable) reach the activity's
    // private steps through these.
    static void onTrackInfoResult(Audio100943 activity, AudioItem item, TrackInfo info)
    {
        // No status could be had at all: the failure toast instead of the dialog.
        if (info == null) {
            endTrackInfoLookup(activity);
            new Audio100943TrackInfoErrorRunnable(activity).run();
        }
        else
            activity.showTrackInfo(item, info);
    }

    // Ends the lookup.
    static void endTrackInfoLookup(Audio100943 activity)
    {
        activity.infoLoadTask = null;
        activity.pendingItem = null;
    }

    // The filled dialog starts at its top.
    static void resetTrackInfoScroll(Audio100943 activity)
    {
        activity.trackInfoScrollY = 0;
    }

    // Nothing is left to prepare before showDialog: onPrepareDialog fills the dialog from the fields.
    static void beforeShowingTrackInfo(Audio100943 activity)
    {
    }
}
